/*
 * When its effect leaves composition or restarts, dispose stops the given PairServer.
 */
package shop.mashhad.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import shop.mashhad.tv.core.pair.PairServer

private class LoginPairingDisposer(
    private val pairing: PairServer,
) : DisposableEffectResult {

    override fun dispose() {
        pairing.stop()
    }
}

package shop.mashhad.tv.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

// Hand orientation back to the user's rotation setting when the player leaves
internal class OrientationRestore(private val activity: Activity?) : DisposableEffectResult {
    /**
     * A null activity makes this a no-op. FULL_USER still honours the user's rotation lock.
     */
    override fun dispose() {
        activity?.requestedOrientation =
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }
}

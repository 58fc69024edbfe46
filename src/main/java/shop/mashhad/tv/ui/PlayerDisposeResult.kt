/*
 * Runs as the cleanup step of a Compose disposable effect around an ExoPlayer. The resume save
 * runs on the IO dispatcher, but the player is released at once, without waiting for it.
 */
package shop.mashhad.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.PlayRequest

// Saves the resume point when the player is disposed (everything except live),
// then releases the player.
class PlayerDisposeResult(
    private val request: PlayRequest?,
    private val player: ExoPlayer,
    private val graph: AppGraph,
) : DisposableEffectResult {
    override fun dispose() {
        val req = request
        if (req != null && req.kind != "live") {
            // Position and duration are read here, before release below, because the launched save
            // runs later and must not touch the player.
            val position = player.currentPosition
            val duration = player.duration
            // The progress is saved only after the first 10 s and with more than 30 s left. For
            // example, on a 60 min title, 20 min is saved, while 5 s and 59:40 are skipped. A
            // duration that is not positive, such as an unknown length, is also skipped.
            if (duration > 0 && position > 10_000L && duration - position > 30_000L) {
                CoroutineScope(Dispatchers.IO).launch {
                    savePlayerProgress(graph, req, position, duration)
                }
            }
        }
        player.release()
    }
}

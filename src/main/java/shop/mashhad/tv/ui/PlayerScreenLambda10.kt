package shop.mashhad.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.PlayRequest

/**
 * Holds the player screen state so a no-argument callback can run lambda10 later with the same
 * objects it was created with.
 */
class PlayerScreenLambda10(
    val request: PlayRequest,
    val graph: AppGraph,
    val localContext: IntArray,
    val dynamicText: BooleanArray,
    val seekPreview: MutableState<*>,
    val selectedTrackTab: MutableState<*>,
    val showMiniplayerPanel: MutableState<*>,
    val showKeyHelp: MutableState<*>,
    val exactSeekMenuOpen: MutableState<*>,
    val exoPlayer: ExoPlayer,
    val playbackError: MutableState<*>,
    val hasRequestedPlayback: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The arguments follow lambda10's parameter order. Swapping two MutableState arguments
        // would still compile but would pass the wrong state.
        return lambda10(request, graph, localContext, dynamicText, seekPreview, selectedTrackTab, showMiniplayerPanel, showKeyHelp, exactSeekMenuOpen, exoPlayer, playbackError, hasRequestedPlayback)
    }
}

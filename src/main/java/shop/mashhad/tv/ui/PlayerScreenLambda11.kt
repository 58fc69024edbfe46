package shop.mashhad.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.PlayRequest

/**
 * Holds the same captured set as PlayerScreenLambda10, but invoke runs lambda11 instead.
 */
class PlayerScreenLambda11(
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
        // Keep this order matched to lambda11. Several arguments share the MutableState type, so a
        // swap compiles without error.
        return lambda11(request, graph, localContext, dynamicText, seekPreview, selectedTrackTab, showMiniplayerPanel, showKeyHelp, exactSeekMenuOpen, exoPlayer, playbackError, hasRequestedPlayback)
    }
}

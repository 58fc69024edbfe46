package shop.mashhad.tv.ui

import androidx.compose.runtime.MutableState

/**
 * Deferred call to lambda12. durationRef is only passed along, not invoked here.
 */
class PlayerScreenLambda12(
    val dynamicText: LongArray,
    val savedTrackProfile: Boolean,
    val durationRef: Function0<Any?>,
    val seekPreview: MutableState<*>,
    val playbackError: MutableState<*>,
    val playerContextOverride: MutableState<*>,
    val hasRequestedPlayback: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // The argument order must match lambda12's parameters.
        return lambda12(dynamicText, savedTrackProfile, durationRef, seekPreview, playbackError, playerContextOverride, hasRequestedPlayback)
    }
}

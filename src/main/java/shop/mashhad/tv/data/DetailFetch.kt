package shop.mashhad.tv.data

import shop.mashhad.tv.core.VodFacts

/**
 * Result of a media-detail fetch.
 */
sealed interface DetailFetch {
    /** The fetch completed; [facts] may be null. */
    data class Answered(val facts: VodFacts?, val tookMs: Long) : DetailFetch

    /** The provider refused the request, optionally with a retry delay. */
    data class Refused(val retryAfterMs: Long?) : DetailFetch

    /** No active session. */
    data object NoSession : DetailFetch
}

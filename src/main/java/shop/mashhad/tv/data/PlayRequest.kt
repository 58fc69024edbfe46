package shop.mashhad.tv.data

/**
 * What the player is asked to play. For an episode, subtitle is the series title and seriesId
 * the series it belongs to.
 */
data class PlayRequest(
    val kind: String,
    val id: String,
    val title: String,
    val poster: String?,
    val extension: String?,
    val directSource: String?,
    val resumeMs: Long = 0L,
    val subtitle: String? = null,
    val seriesId: String? = null,
)

/** One provider base and the stream URL built on it. */
data class PlaybackTarget(val base: String, val url: String)

package shop.mashhad.tv.core

/** One stream of a provider listing: a live channel, a movie or a series. */
data class MediaItem(
    val kind: String,
    val id: String,
    val categoryId: String,
    val title: String,
    val poster: String?,
    val extension: String?,
    val plot: String?,
    val added: Long,
    val directSource: String?,
    val number: Int,
    val facts: VodFacts?,
)

/** A provider category of one kind. */
data class MediaCategory(val id: String, val name: String, val kind: String)

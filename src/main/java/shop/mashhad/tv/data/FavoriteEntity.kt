package shop.mashhad.tv.data

/**
 * Two favorites with identical fields, including addedAt, compare equal.
 */
data class FavoriteEntity(
    val key: String,
    val kind: String,
    val refId: String,
    val title: String,
    val poster: String?,
    val extension: String?,
    val addedAt: Long
)

package shop.mashhad.tv.data

/** A titled catalog entry with optional descriptive metadata. */
data class EmbedSource(
    val key: String,
    val kind: String,
    val title: String,
    val categoryId: String,
    val genre: String?,
    val plot: String?,
    val cast: String?,
    val director: String?
)

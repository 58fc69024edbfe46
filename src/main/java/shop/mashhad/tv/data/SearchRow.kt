package shop.mashhad.tv.data

/** Lightweight projection for the fuzzy index (no metadata bloat). */
data class SearchRow(
    val key: String,
    val kind: String,
    val title: String,
    val categoryId: String,
    val added: Long,
)

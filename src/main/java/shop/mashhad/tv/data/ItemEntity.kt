package shop.mashhad.tv.data

/** A cached catalog item. */
data class ItemEntity(
    val key: String,
    val kind: String,
    val refId: String,
    val categoryId: String,
    val title: String,
    val poster: String?,
    val extension: String?,
    val plot: String?,
    val added: Long,
    val number: Int = 0,
    /** Text used for searching. */
    val searchKey: String = "",
)

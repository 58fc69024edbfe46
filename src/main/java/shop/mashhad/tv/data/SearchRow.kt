package shop.mashhad.tv.data

import androidx.room.ColumnInfo

/** Lightweight projection for the fuzzy index (no metadata bloat). */
data class SearchRow(
    val key: String,
    val kind: String,
    @ColumnInfo(name = "name")
    val title: String,
    val categoryId: String,
    val added: Long,
)

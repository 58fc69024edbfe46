package shop.mashhad.tv.data

import androidx.room.ColumnInfo

/** A titled catalog entry with optional descriptive metadata. */
data class EmbedSource(
    val key: String,
    val kind: String,
    @ColumnInfo(name = "name")
    val title: String,
    val categoryId: String,
    val genre: String?,
    val plot: String?,
    val cast: String?,
    val director: String?
)

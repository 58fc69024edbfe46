package shop.mashhad.tv.data

import androidx.room.Entity

/** A provider grouping: VOD category, live category, or a series shelf. */
@Entity(tableName = "categories", primaryKeys = ["kind", "categoryId"])
data class CategoryEntity(
    val key: String,
    val kind: String,
    val categoryId: String,
    val name: String,
)

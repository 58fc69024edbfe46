package shop.mashhad.tv.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.PrimaryKey

/** A cached catalog item. */
@Entity(tableName = "items")
data class ItemEntity(
    @PrimaryKey
    val key: String,
    val kind: String,
    @ColumnInfo(name = "id")
    val refId: String,
    val categoryId: String,
    @ColumnInfo(name = "name")
    val title: String,
    val poster: String?,
    val extension: String?,
    val plot: String?,
    val added: Long,
    val number: Int = 0,
    /** Text used for searching. */
    val searchKey: String = "",
    /** Position in the source's listing. */
    val orderIndex: Int = 0,
    val pinned: Boolean = false,
    val hidden: Boolean = false,
    /** Set for every synced row; the search and assistant queries skip rows without it. */
    val openUrl: String? = null,
)

/** Full-text index over [ItemEntity.searchKey], kept in step with items by Room. */
@Fts4(contentEntity = ItemEntity::class)
@Entity(tableName = "items_fts")
data class ItemFts(val searchKey: String)

/*
 * Defines the Room table row that records one favorited catalog entry along with its display
 * fields.
 */
package shop.mashhad.tv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key column is the primary key, so the table holds at most one favorite row per key.
 */
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey
    val key: String,
    val kind: String,
    val refId: String,
    val title: String,
    val poster: String?,
    val extension: String?,
    val addedAt: Long
)

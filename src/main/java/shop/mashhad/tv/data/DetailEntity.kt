package shop.mashhad.tv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Info fetched per film beyond the category listing — genre, plot, cast and
 * the like. Every column but [key] may be empty.
 */
@Entity(tableName = "details")
data class DetailEntity(
    @PrimaryKey val key: String,
    val genre: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val year: String?,
    val rating: String?,
    val fetchedAt: Long,
)

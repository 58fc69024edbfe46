package shop.mashhad.tv.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored embedding: a byte vector plus its scale. */
@Entity("vectors")
data class VectorEntity(
    @PrimaryKey val key: String,            // composite "<kind>:<sourceId>" — same as ItemEntity.key
    val kind: String,
    @ColumnInfo(name = "vector")
    val vec: ByteArray,
    val scale: Float,
    val model: Int,
    val withDetails: Int,
)

package shop.mashhad.tv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored embedding: a byte vector plus its scale. */
@Entity("item_vectors")
data class VectorEntity(
    @PrimaryKey val key: String,            // composite "<kind>:<sourceId>" — same as ItemEntity.key
    val kind: String,
    val vec: ByteArray,
    val scale: Float,
    val model: Int,
    val withDetails: Int,
)

package shop.mashhad.tv.data

import androidx.room.ColumnInfo

/** Lightweight projection for the in-memory semantic matrix (no model/flag columns needed). */
data class VectorRow(
    val key: String,
    @ColumnInfo(name = "vector")
    val vec: ByteArray,
    val scale: Float,
)

package shop.mashhad.tv.data

/** Lightweight projection for the in-memory semantic matrix (no model/flag columns needed). */
data class VectorRow(
    val key: String,
    val vec: ByteArray,
    val scale: Float,
)

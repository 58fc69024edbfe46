package shop.mashhad.tv.core.ai

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * One L2-normalised embedding quantised to int8 (dim bytes + a
 * single float scale) instead of dim floats: 4x smaller, and
 * good enough for brute-force top-k over many title vectors.
 *
 * Pure (no Android, no ONNX).
 */
class PackedVector(
    val bytes: ByteArray,
    /** value ≈ byte * scale (abs-max quantisation). */
    val scale: Float,
) {
    /**
     * Cosine-ish similarity against another packed vector:
     * dot product of the int8s times both scales. Both inputs
     * are expected unit-length, so this ranks about like cosine.
     */
    fun dot(other: PackedVector): Float {
        var acc = 0
        val a = bytes
        val b = other.bytes
        // other must be at least as long as this vector; any extra bytes in other are ignored.
        for (i in a.indices) acc += a[i] * b[i] // -127..127 each, no overflow in Int
        return acc * scale * other.scale
    }

    companion object {
        /** Quantise an L2-normalised f32 embedding. */
        fun pack(vector: FloatArray): PackedVector {
            var absMax = 0f
            for (x in vector) absMax = max(absMax, abs(x))
            // All-zero input gives zero bytes and scale 0, so dot against it is always 0.
            if (absMax == 0f) {
                return PackedVector(ByteArray(vector.size), 0f)
            }
            // Example: with absMax 0.5, an element of 0.25 maps to 63.5, rounds to 64, and scale
            // is 0.5/127. coerceIn keeps float rounding from reaching 128.
            val bytes = ByteArray(vector.size) { i ->
                // 127, not 128: symmetric around zero.
                (vector[i] / absMax * 127f).roundToInt()
                    .coerceIn(-127, 127).toByte()
            }
            return PackedVector(bytes, absMax / 127f)
        }
    }
}

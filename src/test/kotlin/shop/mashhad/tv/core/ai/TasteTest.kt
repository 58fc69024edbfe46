/*
 * Covers Taste's two steps: weight turns one viewing signal into a number, and suggest ranks
 * candidate vectors against the weighted signals and names the liked title behind each pick. vec
 * scales its arguments to unit length before packing, so dot products are cosines; vec(1f, 1f, 0f)
 * becomes about 0.707, 0.707, 0.
 */
package shop.mashhad.tv.core.ai

import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Test

class TasteTest {
    private fun vec(vararg xs: Float): PackedVector {
        val norm = sqrt(xs.sumOf { (it * it).toDouble() }).toFloat()
        return PackedVector.pack(FloatArray(xs.size) { xs[it] / norm })
    }

    @Test
    fun favoritesPullSimilarTitlesAndStaleUnwatchedOnesPushBack() {
        val signals = listOf(
            Signal(key = "movie:1", title = "A", watched = 0f, favorite = true, ageDays = 0.0),
            // Untouched for five days: a mild dislike.
            Signal(key = "movie:2", title = "D", watched = 0f, favorite = false, ageDays = 5.0),
        )
        val vectors = mapOf(
            "movie:1" to vec(1f, 0f, 0f), "movie:2" to vec(0f, 1f, 0f),
            "movie:near" to vec(1f, 0f, 0.2f), "movie:both" to vec(1f, 1f, 0f),
            // Would pass the floor (0.29 x 1.2) without the dislike.
            "movie:mostlyD" to vec(0.3f, 1f, 0f), "movie:far" to vec(0f, 0f, 1f),
        )
        val picks = Taste.suggest(signals, vectors, vectors, limit = 10)
        // near and both stay close to favorite A, far shares nothing with A, and mostlyD leans
        // toward the untouched D.
        assertEquals(listOf("movie:near", "movie:both"), picks.map { it.key })
        assertEquals(listOf("A", "A"), picks.map { it.because })
    }

    @Test
    fun weightsFollowWhatWasWatched() {
        fun w(watched: Float = 0f, favorite: Boolean = false, age: Double = 0.0, episodes: Int = 0) =
            Taste.weight(Signal("k", "t", watched, favorite, age, episodes))
        // The cases cover a favorite barely started, a nearly finished series with episodes, a
        // barely started title, a recent untouched one and a finished title over a year old.
        assertEquals(1.2f, w(watched = 0.1f, favorite = true), 1e-4f)
        assertEquals(0.85f, w(watched = 0.95f, episodes = 3), 1e-4f)
        assertEquals(0.2f, w(watched = 0.1f), 1e-4f)
        assertEquals(0f, w(age = 2.0), 1e-4f)
        assertEquals(0.25f, w(watched = 1f, age = 400.0), 1e-4f)
    }
}

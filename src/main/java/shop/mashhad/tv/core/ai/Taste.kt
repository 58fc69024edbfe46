package shop.mashhad.tv.core.ai

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Scores recommendations from a user's signals: candidates
 * similar to liked titles rank up, similarity to disliked
 * titles counts against them.
 *
 * Weighting follows "did they actually watch it": favorites
 * and near-finished titles are strong likes, barely started
 * titles are a small nudge, and a title that sat untouched for
 * days counts as a mild dislike. A series with several watched
 * episodes is graded by its episode count.
 *
 * Older interactions decay with a 60-day half-life.
 */
object Taste {
    /**
     * Branch order matters: a favorite always wins, and three or more episodes override the
     * watched fraction. For example, 3 episodes give 0.85 and 6 are capped at 1.2.
     */
    fun weight(signal: Signal): Float {
        var w = when {
            signal.favorite -> 1.2f
            // Series with several watched episodes rank by episode count.
            signal.episodes >= 3 -> min(1.2f, 0.4f + 0.15f * signal.episodes)
            signal.watched >= 0.9f -> 1.0f
            signal.watched >= 0.3f -> 0.6f
            signal.watched >= 0.1f -> 0.2f
            // Around for days, never watched: mild dislike.
            signal.ageDays >= 3 -> -0.4f
            else -> 0f
        }
        // 60-day half-life, never below a quarter.
        val decay = 0.5.pow(signal.ageDays / 60.0).toFloat().coerceAtLeast(0.25f)
        // At 60 days the weight halves, at 120 days it reaches 0.25 and stays there. A fully
        // watched title from 30 days ago weighs about 0.71.
        return w * decay
    }

    fun suggest(
        signals: List<Signal>,
        vectors: Map<String, PackedVector>,
        candidates: Map<String, PackedVector>,
        limit: Int,
        maxAnchors: Int = 20,
    ): List<Suggestion> {
        data class Anchor(val title: String, val vec: PackedVector, val w: Float)
        // Only signals that have a vector can anchor. Likes are the
        // strongest-weighted first; dislikes keep their list order.
        val weighted = signals
            .mapNotNull { s -> vectors[s.key]?.let { Anchor(s.title, it, weight(s)) } }
            .filter { it.w != 0f }
        // Only the heaviest maxAnchors likes are kept.
        val likes = weighted.filter { it.w > 0 }.sortedByDescending { it.w }.take(maxAnchors)
        // With no likes there are no suggestions, even when dislikes exist.
        if (likes.isEmpty()) return emptyList()
        val dislikes = weighted.filter { it.w < 0 }.take(maxAnchors)
        // Every signalled key is excluded, including keys without a vector.
        val seen = signals.map { it.key }.toHashSet()
        val scored = ArrayList<Suggestion>()
        for ((key, vec) in candidates) {
            if (key in seen) continue
            // Score starts at 0, so negative matches never count. Any kept suggestion has a
            // non-null because, since final clears 0.30 only after some like contributed.
            var score = 0f
            var because: String? = null
            // Best single match among the likes.
            for (a in likes) {
                val contribution = vec.dot(a.vec) * a.w
                if (contribution > score) {
                    score = contribution
                    because = a.title
                }
            }
            var dislike = 0f
            // -a.w is positive, so the penalty grows with similarity to a disliked title.
            for (a in dislikes) dislike = max(dislike, vec.dot(a.vec) * -a.w)
            // Must resemble something liked more than something
            // disliked (counted at half), and clear a floor.
            val final = score - dislike * 0.5f
            // Example: 0.8 similarity to a 1.0 like scores 0.8; 0.6 similarity to a -0.4 dislike
            // costs 0.12; the final 0.68 is kept.
            if (final > 0.30f) scored.add(Suggestion(key, final, because))
        }
        // The sort is stable, so equal scores keep candidate map order.
        if (scored.size > 1) scored.sortByDescending { it.score }
        return scored.take(limit)
    }

    /**
     * Plain nearest neighbours to a query vector. The floor
     * drops unrelated titles.
     */
    fun nearest(
        query: PackedVector,
        candidates: Map<String, PackedVector>,
        limit: Int,
        minimum: Float = 0.38f,
    ): List<Pair<String, Float>> {
        val scored = ArrayList<Pair<String, Float>>()
        for ((key, vec) in candidates) {
            val s = vec.dot(query)
            // The floor is inclusive.
            if (s >= minimum) scored.add(key to s)
        }
        if (scored.size > 1) scored.sortByDescending { it.second }
        return scored.take(limit)
    }
}

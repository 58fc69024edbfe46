package shop.mashhad.tv.core.ai

/** A thing the user did with a title. */
class Signal(
    val key: String,
    val title: String,
    /** 0..1 fraction actually watched. */
    val watched: Float,
    val favorite: Boolean,
    /** Days since the last activity on this title. */
    val ageDays: Double,
    /** How many distinct episodes were watched. */
    val episodes: Int = 0,
)

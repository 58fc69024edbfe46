package shop.mashhad.tv.core.ai

/** A scored recommendation. */
class Suggestion(
    val key: String,
    val score: Float,
    /** Title of the liked item that pulled this one in. */
    val because: String?,
)

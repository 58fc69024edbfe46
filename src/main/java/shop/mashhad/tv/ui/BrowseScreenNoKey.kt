package shop.mashhad.tv.ui

/**
 * Returns null for every item, whatever its value or type.
 */
object BrowseScreenNoKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

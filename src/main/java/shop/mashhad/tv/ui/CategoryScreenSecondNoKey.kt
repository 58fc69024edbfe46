package shop.mashhad.tv.ui

object CategoryScreenSecondNoKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, whatever its value or type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

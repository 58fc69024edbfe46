/*
 * A function that ignores its argument and always returns null.
 */
package shop.mashhad.tv.ui

private object HomeRowThreeNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Returns null for any item and ignores the argument entirely.
 */
package shop.mashhad.tv.ui

object CategoryScreenSecondNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

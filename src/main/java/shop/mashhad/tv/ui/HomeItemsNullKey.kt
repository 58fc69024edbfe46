/*
 * Key function that returns null for every item it receives.
 */
package shop.mashhad.tv.ui

private object HomeItemsNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}

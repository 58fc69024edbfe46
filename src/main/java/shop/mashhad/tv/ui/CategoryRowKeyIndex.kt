/*
 * Maps an index to the key of the item at that index in items; an out-of-range index throws.
 */
package shop.mashhad.tv.ui

class CategoryRowKeyIndex(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

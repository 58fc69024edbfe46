/*
 * Maps an index to the contentType of the item at that index in items; an out-of-range index
 * throws.
 */
package shop.mashhad.tv.ui

class CategoryScreenContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

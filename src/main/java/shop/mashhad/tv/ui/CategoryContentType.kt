/*
 * Maps an index to the content type of that list item.
 */
package shop.mashhad.tv.ui

private class CategoryContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

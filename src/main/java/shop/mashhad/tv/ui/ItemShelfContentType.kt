/*
 * Turns a per-entry content-type function into an index-based one by looking up the catalog item
 * at that position.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

internal class ItemShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

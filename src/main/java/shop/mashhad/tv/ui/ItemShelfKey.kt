/*
 * Turns a per-entry key function into an index-based one by looking up the catalog item at that
 * position.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

internal class ItemShelfKey(
    private val key: (Any) -> Any,
    private val items: List<ItemEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

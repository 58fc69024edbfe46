/*
 * Maps a lazy-list index to the key that key computes for the item at that index.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

private class HomeRowOneKey(
    private val key: (ItemEntity) -> Any,
    private val items: List<ItemEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * Maps a lazy-list index to the content type that contentType gives for the item at that index.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

private class HomeRowOneContentType(
    private val contentType: (ItemEntity) -> Any?,
    private val items: List<ItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Turns a per-entry content-type function into an index-based one by looking up the favorite
 * stored at that position.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.FavoriteEntity

internal class FavoriteShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<FavoriteEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws, so the caller's item count must equal items.size.
        return contentType(items[index])
    }
}

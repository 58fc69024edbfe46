/*
 * A suspending wrapper that passes the favorite toggle for an item straight to toggleFavoriteItem.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity

internal suspend fun toggleFavorite(graph: AppGraph, item: ItemEntity) {
    toggleFavoriteItem(graph, item)
}

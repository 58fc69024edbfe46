/*
 * Suspends while the catalog store clears favorites in the app graph's database.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.AppGraph

suspend fun clearFavoriteItems(graph: AppGraph) {
    graph.db.catalog().clearFavorites()
}

/*
 * Suspends while the catalog store clears saved progress in the app graph's database.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.AppGraph

suspend fun clearProgressData(graph: AppGraph) {
    graph.db.catalog().clearProgress()
}

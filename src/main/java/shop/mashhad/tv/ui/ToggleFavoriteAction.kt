/*
 * Suspends while it toggles the favorite status of the current request, and throws if that request
 * is null.
 */
package shop.mashhad.tv.ui

import androidx.compose.runtime.MutableState
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.PlayRequest

internal suspend fun toggleFavoriteCurrent(graph: AppGraph, current: MutableState<PlayRequest?>) {
    toggleFavorite(graph, current.value!!)
}

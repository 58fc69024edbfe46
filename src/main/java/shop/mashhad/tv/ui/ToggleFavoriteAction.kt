package shop.mashhad.tv.ui

import androidx.compose.runtime.MutableState
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.PlayRequest

internal suspend fun toggleFavoriteCurrent(graph: AppGraph, current: MutableState<PlayRequest?>) {
    // Requires a current request; a null value throws NullPointerException here.
    current.value!!.let { graph.db.catalog().item(it.kind, it.id) }?.let { toggleFavorite(graph, it) }
}

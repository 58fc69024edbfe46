package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

data class SearchResults(
    val movies: List<ItemEntity> = emptyList(),
    val series: List<ItemEntity> = emptyList(),
    val channels: List<ItemEntity> = emptyList(),
    val searched: Boolean = false,
    // True while the next query is still being prepared.
    val preparing: Boolean = false,
    // Titles matched by meaning rather than by name.
    val meaning: List<ItemEntity> = emptyList(),
) {
    /**
     * searched and preparing are ignored, so results before any search also read as empty.
     */
    val isEmpty: Boolean
        get() = movies.isEmpty() && series.isEmpty() && channels.isEmpty() && meaning.isEmpty()
}

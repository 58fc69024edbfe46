/*
 * Builds the movies result row under the home movies label, pairing each movie's title with its
 * poster.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import shop.mashhad.tv.R
import shop.mashhad.tv.data.ItemEntity

class SearchScreenMoviesSection(
    private val onOpen: (ItemEntity) -> Unit,
    private val resultsDelegate: State<SearchResults>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A click's index is resolved against movies read at click time, so it relies on the list
        // order matching the one that was drawn.
        ResultRow(
            stringResource(R.string.home_movies),
            resultsDelegate.value.movies.map { it.title to it.poster },
        ) { onOpen(resultsDelegate.value.movies[it]) }
    }
}

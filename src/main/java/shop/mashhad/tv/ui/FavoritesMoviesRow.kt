/*
 * Shows the favourite movies as one titled result row, pairing each entry's title with its poster.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import shop.mashhad.tv.R
import shop.mashhad.tv.data.FavoriteEntity

private class FavoritesMoviesRow(
    private val movies: List<FavoriteEntity>,
    private val onOpen: (FavoriteEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        ResultRow(
            stringResource(R.string.home_movies),
            movies.map { it.title to it.poster },
        ) {
            // The clicked position indexes movies directly, because map keeps the list's order and
            // length.
            onOpen(movies[it])
        }
}

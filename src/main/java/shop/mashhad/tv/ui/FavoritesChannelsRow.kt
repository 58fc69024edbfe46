/*
 * Shows the favourite channels as one titled result row, pairing each entry's title with its
 * poster.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import shop.mashhad.tv.R
import shop.mashhad.tv.data.FavoriteEntity

private class FavoritesChannelsRow(
    private val channels: List<FavoriteEntity>,
    private val onOpen: (FavoriteEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        ResultRow(
            stringResource(R.string.channels),
            channels.map { it.title to it.poster },
        ) {
            // The clicked position indexes channels directly, because map keeps the list's order
            // and length.
            onOpen(channels[it])
        }
}

/*
 * Builds the channels result row by turning each channel in the current results into a title and
 * poster pair.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import shop.mashhad.tv.R
import shop.mashhad.tv.data.ItemEntity

class SearchScreenChannelsSection(
    private val onOpen: (ItemEntity) -> Unit,
    private val resultsDelegate: State<SearchResults>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A clicked index is looked up in the channels list as it stands when the click happens,
        // not as it was when the row was drawn.
        ResultRow(
            stringResource(R.string.channels),
            resultsDelegate.value.channels.map { it.title to it.poster },
        ) { onOpen(resultsDelegate.value.channels[it]) }
    }
}

/*
 * Builds the series result row under the home series label, pairing each series title with its
 * poster.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import shop.mashhad.tv.R
import shop.mashhad.tv.data.ItemEntity

class SearchScreenSeriesSection(
    private val onOpen: (ItemEntity) -> Unit,
    private val resultsDelegate: State<SearchResults>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A clicked index is looked up again in the current series list, so the list must still
        // hold that position when the click arrives.
        ResultRow(
            stringResource(R.string.home_series),
            resultsDelegate.value.series.map { it.title to it.poster },
        ) { onOpen(resultsDelegate.value.series[it]) }
    }
}

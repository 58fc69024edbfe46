package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import shop.mashhad.tv.R
import shop.mashhad.tv.data.ItemEntity

/** Search result row listing the items matched by meaning; a click opens the item at that position. */
private fun searchMeaningItem(
    results: State<SearchResults>,
    onOpen: (ItemEntity) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    ResultRow(
        stringResource(R.string.search_by_meaning),
        results.value.meaning.map { it.title to it.poster },
    ) { onOpen(results.value.meaning[it]) }
}

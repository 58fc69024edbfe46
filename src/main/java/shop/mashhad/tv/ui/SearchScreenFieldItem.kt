/*
 * Draws the search text field with its keyboard action set to search, attached to a focus
 * requester so the caller can move focus into it.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import shop.mashhad.tv.R

// Search field; every edit is written straight into the view model's query.
class SearchScreenFieldItem(
    private val fieldFocus: FocusRequester,
    private val vm: SearchViewModel,
    private val queryDelegate: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The shown text comes from queryDelegate and not from vm.query, so an edit appears only
        // once that change reaches queryDelegate.
        TvField(
            value = queryDelegate.value,
            hint = stringResource(R.string.search_hint),
            imeAction = ImeAction.Search,
            modifier = Modifier.focusRequester(fieldFocus),
        ) { vm.query.value = it }
    }
}

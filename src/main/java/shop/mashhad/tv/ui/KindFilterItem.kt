/*
 * Draws one (value, label) option as a TvButton that shows as selected when its value equals
 * active, and a click passes that value to onPick.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class KindFilterItem(
    private val options: List<Pair<String, String>>,
    private val active: String,
    private val onPick: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (value, label) = options[index]
        TvButton(label, value == active) { onPick(value) }
    }
}

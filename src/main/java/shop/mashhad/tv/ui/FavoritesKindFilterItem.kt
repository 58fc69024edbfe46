/*
 * Shows the kind filter for the selection held in active and stores each new choice back there, so
 * anything reading active recomposes.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FavoritesKindFilterItem(
    private val active: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        KindFilter(active.value) {
            active.value = it
        }
}

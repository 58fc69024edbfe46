/*
 * Shows the kind filter with the value held in activeDelegate as active, and writes each chosen
 * value into vm.filter.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class SearchScreenFilterItem(
    private val vm: SearchViewModel,
    private val activeDelegate: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KindFilter(activeDelegate.value) { vm.filter.value = it }
    }
}

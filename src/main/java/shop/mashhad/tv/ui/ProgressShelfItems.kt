/*
 * Draws the progress entry at one index as a CinemaPoster with no focus requester and the
 * do-nothing ProgressShelfNoopAction as its focus callback. Selecting the poster runs a
 * ProgressShelfOpenAction that records the entry's place and then opens it.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import shop.mashhad.tv.data.ProgressEntity

internal class ProgressShelfItems(
    private val items: List<ProgressEntity>,
    private val phone: Boolean,
    private val kind: String,
    private val onOpen: (ProgressEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CinemaPoster(
            item.title,
            item.poster,
            isPhone = phone,
            focusRequester = null,
            onFocus = remember { ProgressShelfNoopAction },
            onSelect = remember(kind, item, onOpen, {
                ProgressShelfOpenAction(kind, item, onOpen)
            }),
        )
    }
}

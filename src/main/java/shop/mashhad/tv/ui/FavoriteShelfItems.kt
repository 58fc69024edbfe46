/*
 * Draws the favorite at one index as a CinemaPoster with no focus requester and
 * FavoriteShelfEmptyAction as its focus callback. Selecting the poster runs a FavoriteOpenAction
 * built for that favorite.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import shop.mashhad.tv.data.FavoriteEntity

internal class FavoriteShelfItems(
    private val items: List<FavoriteEntity>,
    private val phone: Boolean,
    private val kind: String,
    private val onOpen: (FavoriteEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CinemaPoster(
            item.title,
            item.poster,
            isPhone = phone,
            focusRequester = null,
            onFocus = remember { FavoriteShelfEmptyAction },
            onSelect = remember(kind, item, onOpen, {
                FavoriteOpenAction(kind, item, onOpen)
            }),
        )
    }
}

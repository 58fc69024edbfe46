/*
 * Draws a side dock of categories and channels entirely from values the caller passes in, holding
 * no selection of its own beyond scroll state. The JVM annotations place these functions in the
 * shared AppScreensKt multi-file class. Focus, opened category and visible pane arrive as plain
 * indices. The dock marks rows from them and scrolls each list through reveal, inside effects
 * keyed on the index and the list size.
 */
@file:JvmName("AppScreensKt")
@file:JvmMultifileClass

package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import shop.mashhad.tv.data.CategoryEntity
import shop.mashhad.tv.data.ItemEntity

/**
 * Side dock with a channel column (shown only when [pane] is 1) next to a category column,
 * always laid out left to right. Each column scrolls to keep its focused index visible.
 */
@Composable
fun TvChannelDock(categories: List<CategoryEntity>, channels: List<ItemEntity>, categoryIndex: Int, channelIndex: Int, pane: Int, playingId: String?, favoriteIds: Set<String>, openedIndex: Int) {
    // Remembered across recompositions, so the category list keeps its scroll offset between
    // frames.
    val categoryState = rememberLazyListState()
    // Held outside the pane check, so the channel list keeps its scroll position while hidden and
    // reshown.
    val channelState = rememberLazyListState()
    // Keying on size as well as index reruns the reveal when a list is loaded or replaced while
    // the index stays the same.
    LaunchedEffect(categoryIndex, categories.size) { reveal(categoryState, categoryIndex, categories.size) }
    // When a key changes, LaunchedEffect cancels the running reveal and starts a new one, so
    // during rapid focus moves only the latest reveal finishes.
    LaunchedEffect(channelIndex, channels.size) { reveal(channelState, channelIndex, channels.size) }

    // Under a right-to-left locale the Row would otherwise put the channel column on the right of
    // the categories.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The dock spans the full height and 42% of the width over a fixed background colour, with
        // 6 dp of inner padding.
        Column(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.42f)
                .background(Color(0x990B1530))
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With weight 1, the row takes all the column height left after padding.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (pane == 1) {
                    // With both columns shown, channels get 1.35 / 2.35 ≈ 57% of the row;
                    // otherwise categories take the full width.
                    LazyColumn(Modifier.weight(1.35f).fillMaxHeight(), state = channelState) {
                        // No keys are given, so rows are identified by position, and each row's
                        // marks are worked out afresh from the arguments on every composition.
                        items(channels.size) { index ->
                            val item = channels[index]
                            // Playing and favourite are matched by refId rather than by position,
                            // so they stay on the right item when the list order changes.
                            ChannelRow(
                                item = item,
                                focused = index == channelIndex,
                                playing = item.refId == playingId,
                                favorite = item.refId in favoriteIds,
                            )
                        }
                    }
                }
                // Categories always show. The opened mark and the focus mark are separate, so a
                // category stays marked as opened while focus is in the channel column.
                LazyColumn(Modifier.weight(1f).fillMaxHeight(), state = categoryState) {
                    items(categories.size) { index ->
                        CategoryRow(
                            item = categories[index],
                            selected = index == openedIndex,
                            focused = pane == 0 && index == categoryIndex,
                        )
                    }
                }
            }
        }
    }
}

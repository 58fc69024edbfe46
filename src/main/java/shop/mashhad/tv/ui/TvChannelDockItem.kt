package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import shop.mashhad.tv.data.ItemEntity

/** One numbered channel line in the TV dock. */
private fun tvChannelDockItem(
    channels: List<ItemEntity>,
    channelIndex: Int,
    playingId: String,
    favoriteIds: Set<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel = channels[index]
    DockLine(channel.title, index + 1, index == channelIndex, channel.refId == playingId, channel.refId in favoriteIds)
}

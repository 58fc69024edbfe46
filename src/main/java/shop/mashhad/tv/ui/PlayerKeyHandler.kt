/*
 * Translates remote key events into player actions for the TV layout, and returns true when it
 * consumes a key so the key goes no further. For any request kind other than "live", it handles
 * only key down: Enter, ↑ and ↓ reveal the transport bar or move focus across the scrubber, the
 * episode buttons and play/pause, and ←→ seek. For "live", it handles back, volume, zapping and
 * the guide's two panes (0 for categories, 1 for channels). It shares state with the screen
 * through the MutableState fields and the one-element arrays lastMove and lastBack, which keep
 * timestamps between calls. Playback, seeking, volume and banners go through playEpisode, play,
 * zap, seekBy, volume, showBanner and onRemoteBack.
 */
package shop.mashhad.tv.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.CategoryEntity
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest

// Remote key handling for PlayerScreen on TV; on phone no key is consumed here.
internal class PlayerKeyHandler(
    private val phone: Boolean,
    private val player: ExoPlayer,
    private val orderedChannels: List<ItemEntity>,
    private val lastMove: LongArray,
    private val orderedCategories: List<CategoryEntity>,
    private val current: MutableState<PlayRequest?>,
    private val chrome: MutableState<Boolean>,
    private val scrub: MutableState<Boolean>,
    private val episodePick: MutableState<Int>,
    private val nextEpisode: MutableState<PlayRequest?>,
    private val prevEpisode: MutableState<PlayRequest?>,
    private val graph: AppGraph,
    private val slot: IntArray,
    private val retried: BooleanArray,
    private val chromeTick: MutableState<Int>,
    private val failed: MutableState<Boolean>,
    private val connecting: MutableState<Boolean>,
    private val positionMs: MutableState<Long>,
    private val lastBack: LongArray,
    private val onBack: () -> Unit,
    private val guide: MutableState<Boolean>,
    private val banner: MutableState<Pair<String, String?>?>,
    private val bannerTick: MutableState<Int>,
    private val context: Context,
    private val pane: MutableState<Int>,
    private val categoryIndex: MutableState<Int>,
    private val openedIndex: MutableState<Int>,
    private val channelIndex: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    /**
     * Returns false, leaving the key unhandled, on phone, when nothing is playing, and for any
     * non-live key event it does not match, which includes every non-live key up.
     */
    override operator fun invoke(event: KeyEvent): Boolean {
        if (phone) return false
        val request = current.value ?: return false
        if (request.kind != "live") {
            val key = event.key
            // Transport keys, handled on key down only: Enter/↑/↓ reveal the
            // bar or move through its buttons, ←→ seek.
            if (event.type == KeyEventType.KeyDown) {
                if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter ||
                    key == Key.DirectionUp || key == Key.DirectionDown
                ) {
                    // The bar's visibility is read before any change, so the press that reveals it
                    // does nothing else.
                    val wasHidden = !chrome.value
                    if (wasHidden) {
                        // First press only reveals the bar — no action, so
                        // revealing never toggles playback
                        chrome.value = true
                        scrub.value = false
                        // An episodePick of 0 means no episode button is focused, so Enter falls
                        // through to play/pause.
                        episodePick.value = 0
                    } else if (key == Key.DirectionUp) {
                        // ↑ moves focus to the scrubber
                        scrub.value = true
                        episodePick.value = 0
                    } else if (key == Key.DirectionDown) {
                        // ↓ leaves the scrubber, then steps through
                        // next → prev → play/pause (skipping nulls)
                        if (scrub.value) {
                            scrub.value = false
                            episodePick.value = 0
                        } else if (current.value?.kind == "episode") {
                            // Cycles focus: with both neighbours present, 0 → 1 (next) → -1 (prev)
                            // → 0. With only prev it goes 0 → -1 → 0, and with only next it goes 0
                            // → 1 → 0.
                            episodePick.value = when (episodePick.value) {
                                0 -> when {
                                    nextEpisode.value != null -> 1
                                    prevEpisode.value != null -> -1
                                    else -> 0
                                }
                                1 -> if (prevEpisode.value != null) -1 else 0
                                else -> 0
                            }
                        }
                    } else {
                        // Enter — activate the focused button (or play/pause
                        // when none is focused). Revealing is always separate,
                        // so Enter never both shows and acts at once.
                        when (episodePick.value) {
                            -1 -> prevEpisode.value?.let {
                                // Does nothing if the focused neighbour has become null since it
                                // was focused.
                                playEpisode(
                                    graph, slot, retried, current, episodePick, scrub,
                                    chrome, chromeTick, player, failed, connecting, it,
                                )
                            }
                            1 -> nextEpisode.value?.let {
                                playEpisode(
                                    graph, slot, retried, current, episodePick, scrub,
                                    chrome, chromeTick, player, failed, connecting, it,
                                )
                            }
                            else -> if (player.isPlaying) player.pause() else player.play()
                        }
                    }
                    // Bumped after every handled Enter/↑/↓, including the press that only reveals
                    // the bar.
                    chromeTick.value++
                    return true
                }
                if (key == Key.DirectionLeft || key == Key.DirectionRight) {
                    // On the scrub row, ←→ jump a full minute at a time
                    val step = if (chrome.value && scrub.value) 60_000L else 10_000L
                    seekBy(player, positionMs, if (key == Key.DirectionRight) step else -step)
                    // A seek always reveals the bar, even when it was hidden.
                    chrome.value = true
                    chromeTick.value++
                    return true
                }
            }
        }
        if (request.kind == "live") {
            val key = event.key
            // The native key code is checked as well, so back is also caught from the codes
            // KEYCODE_BACK and KEYCODE_BUTTON_B.
            val keyCode = event.nativeKeyEvent.keyCode
            val isBack = key == Key.Back || key == Key.Escape ||
                keyCode == android.view.KeyEvent.KEYCODE_BACK ||
                keyCode == android.view.KeyEvent.KEYCODE_BUTTON_B
            // Any key outside back, the D-pad, the Enter keys and volume passes through
            // unconsumed.
            if (!isBack && key != Key.DirectionUp && key != Key.DirectionDown &&
                key != Key.DirectionLeft && key != Key.DirectionRight &&
                key != Key.DirectionCenter && key != Key.Enter && key != Key.NumPadEnter &&
                key != Key.VolumeUp && key != Key.VolumeDown
            ) {
                return false
            }
            if (isBack) {
                // Back acts once on key down, but its key up is still consumed.
                if (event.type == KeyEventType.KeyDown) {
                    onRemoteBack(lastBack, phone, onBack, current, guide, banner, bannerTick)
                }
                return true
            }
            // Handled keys are consumed on key up as well, but act only on key down
            if (event.type != KeyEventType.KeyDown) return true
            // Read once per event and compared against lastMove[0] to throttle guide movement.
            val now = SystemClock.uptimeMillis()
            when {
                key == Key.VolumeUp -> volume(context, true)
                key == Key.VolumeDown -> volume(context, false)
                key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                    // With the guide closed, Enter opens it directly on the channel pane (1) and
                    // leaves the indexes as they are.
                    if (!guide.value) {
                        // Open the guide on the channel pane
                        guide.value = true
                        pane.value = 1
                    } else if (pane.value == 0) {
                        // Open the focused category
                        openedIndex.value = categoryIndex.value
                        // The channel cursor restarts at the top of the newly opened category.
                        channelIndex.value = 0
                        pane.value = 1
                    } else {
                        val item = orderedChannels.getOrNull(channelIndex.value)
                        // Starts a new channel only when the focused one differs from the one
                        // already playing. A missing item (index out of range) is treated like the
                        // current one and closes the guide.
                        if (item != null && item.refId != current.value?.id) {
                            play(
                                graph, context, slot, retried, current, player, failed,
                                connecting, guide, banner, bannerTick, item,
                            )
                            // Returns at once, so the guide is not closed here and no banner is
                            // shown for the old channel.
                            return true
                        }
                        // Picking the channel already playing just closes the guide
                        guide.value = false
                        // Uses an empty title when the request has none.
                        showBanner(banner, bannerTick, current.value?.title ?: "", current.value?.subtitle)
                    }
                }
                key == Key.DirectionUp || key == Key.DirectionDown -> {
                    val step = if (key == Key.DirectionDown) 1 else -1
                    if (!guide.value) {
                        // With the guide closed, ↑/↓ zap to the previous or next channel, and zap
                        // is given lastMove as well.
                        zap(
                            orderedChannels, lastMove, current, channelIndex, graph, context, slot,
                            retried, player, failed, connecting, guide, banner, bannerTick, step,
                        )
                    } else if (now - lastMove[0] > 120L) {
                        // Throttle list movement while a key is held
                        lastMove[0] = now
                        if (pane.value == 0 && orderedCategories.isNotEmpty()) {
                            // Wraps around: index 0 with step -1 and 5 categories gives 4.
                            categoryIndex.value =
                                Math.floorMod(categoryIndex.value + step, orderedCategories.size)
                        } else if (orderedChannels.isNotEmpty()) {
                            channelIndex.value =
                                Math.floorMod(channelIndex.value + step, orderedChannels.size)
                        }
                    }
                }
                key == Key.DirectionLeft || key == Key.DirectionRight -> {
                    if (!guide.value) {
                        // With the guide closed, → raises the volume and ← lowers it.
                        volume(context, key == Key.DirectionRight)
                    } else if (pane.value == 1 && key == Key.DirectionRight) {
                        // → moves from the channel pane to the category pane. ← is consumed but
                        // does nothing while the guide is open.
                        pane.value = 0
                    }
                }
            }
            // Every live key that reaches here is consumed, whether or not it changed anything.
            return true
        }
        return false
    }
}

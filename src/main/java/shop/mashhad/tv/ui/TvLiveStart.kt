/*
 * Acts as a one-shot launcher for live TV rather than a browsing screen: it shows a loading
 * message while it picks a channel, then hands that channel to onPlay exactly once. Three effects
 * work together through the ready, saved and started flags. The first reads the stored channel id.
 * The second waits for that read, then plays the saved channel or the first channel of the
 * top-ordered category. The third pulls key focus into the Box so its preview handler sees back
 * presses. Channels come from database flows, first the categories and then the items of the first
 * category, collected as Compose state.
 */
package shop.mashhad.tv.ui

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity

// Live-TV start screen: loads the live categories and channels, restores the
// last channel (or the first one), moves focus into the screen and handles the back keys.
@Composable
internal fun TvLiveStart(
    graph: AppGraph,
    onBack: () -> Unit,
    onPlay: (ItemEntity) -> Unit,
) {
    // Collected with an empty initial list, so in the first frames firstCategory is null until the
    // flow emits.
    val categories by remember { graph.db.catalog().categories("live") }.collectAsState(initial = emptyList())
    val pinnedIds by PinnedPackages.ids.collectAsState()
    // Re-sorts whenever the categories or pinned ids change.
    val orderedCategories = remember(categories, pinnedIds) { categories.sortedWith(catalogOrder("live", { it.name }, { 0 }, true, { it.categoryId }, pinnedIds)) }
    val firstCategory = orderedCategories.firstOrNull()
    val categoryId = firstCategory?.categoryId.orEmpty()
    // Keyed on categoryId: when the first category changes, a new query flow is built and
    // collection starts again from the empty initial list.
    val items by remember(categoryId) { graph.db.catalog().itemsInSourceOrder("live", categoryId) }.collectAsState(initial = emptyList())
    val focusRequester = remember { FocusRequester() }
    val context = LocalContext.current
    // ready turns true only after the preference read and the item lookup finish, whether or not a
    // channel was found.
    var ready by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf<ItemEntity?>(null) }
    var started by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val preferences = context.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE)
        // A blank stored id counts as no saved channel.
        saved = preferences.getString("last_live_id", null)
            ?.takeIf { it.isNotBlank() }
            ?.let { graph.db.catalog().item("live", it) }
        ready = true
    }

    // Waits for the saved-id lookup before choosing, so the first item cannot win while the lookup
    // is still running; keying on the first item's key re-runs this once channels arrive.
    LaunchedEffect(ready, saved?.key, items.firstOrNull()?.key) {
        if (!ready || started) return@LaunchedEffect
        // Example: with no saved id and no items yet, this returns without setting started, so the
        // effect runs again when the first item's key appears.
        val target = saved ?: items.firstOrNull() ?: return@LaunchedEffect
        // Set before onPlay so that later re-runs, when the saved item or first item changes,
        // never start playback a second time.
        started = true
        rememberLive(context, target)
        onPlay(target)
    }

    // The node may not be attached yet, so focus is retried a few times.
    LaunchedEffect(Unit) {
        repeat(6) {
            // A throw from requestFocus counts as a failure; six tries 80 ms apart wait about 480
            // ms in all.
            if (runCatching { focusRequester.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
            delay(80)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent {
                val nativeKey = it.nativeKeyEvent.keyCode
                // Escape and the native back code are checked as well as Key.Back, so both a
                // remote's back button and a keyboard's Escape reach onBack.
                if (it.key == Key.Back || it.key == Key.Escape || nativeKey == AndroidKeyEvent.KEYCODE_BACK) {
                    // Both down and up are consumed, but onBack fires only on key up, so one press
                    // triggers it once.
                    if (it.type == KeyEventType.KeyUp) onBack()
                    true
                } else {
                    // Returning false lets every other key, such as D-pad moves, go on to normal
                    // handling.
                    false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Centered(stringResource(R.string.loading), items.isEmpty())
    }
}

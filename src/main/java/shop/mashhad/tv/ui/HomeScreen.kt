/*
 * Renders the home page as one vertically scrolling column whose rows come from HomeViewModel
 * flows: saved playback progress, suggestion groups, recent movies, recent series and a refreshing
 * flag. The three show flags decide which section cards appear and which card gets the initial
 * focus, and they also gate the recent movie and series rows. User actions leave through the
 * callbacks: section cards call onSectionSelected, posters call onPlay or onItemClick, and the
 * bottom buttons call onSearch, onFavorites and onSettings. Forgetting a continue-watching entry
 * is the only action handled in the view model itself, through forget.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest

// Home page: brand header, section menu, continue-watching row, suggestion groups,
// recent rows and the bottom action buttons.
@Composable
internal fun HomeScreen(
    graph: AppGraph,
    showLive: Boolean,
    showMovies: Boolean,
    showSeries: Boolean,
    onNavigate: (String, String) -> Unit,
    onSectionSelected: (String) -> Unit,
    onPlay: (PlayRequest) -> Unit,
    onItemClick: (ItemEntity) -> Unit,
    onSearch: () -> Unit,
    onFavorites: () -> Unit,
    onSettings: () -> Unit
) {
    // viewModel() calls the factory only when the owner has no HomeViewModel yet. Later
    // recompositions reuse the same instance and its flows.
    val model: HomeViewModel = viewModel(factory = factory { HomeViewModel(graph) })
    // Each collectAsState subscribes to one view model flow, so any new emission recomposes this
    // screen and redraws every row that depends on it.
    val progress by model.progress.collectAsState()
    val recent by model.recentMovies.collectAsState()
    val seriesRecent by model.recentSeries.collectAsState()
    val forYou by model.suggestions.collectAsState()
    val refreshing by model.refreshing.collectAsState()

    // Every spacing, padding and arrangement choice below branches on this one flag, so phone and
    // wide layouts differ only where isWide is tested.
    val isWide = !isPhoneLayout()
    // The priority is movie, then series, then live, matching the card order. This falls back to
    // "live" even when showLive is false, and then no card takes initialFocus.
    val initialKey = when {
        // For example, with showMovies false and showSeries true the key is "series", so the
        // series card receives initialFocus.
        showMovies -> "movie"
        showSeries -> "series"
        else -> "live"
    }
    // Remembered so the requester handed to the card and the one the effect below asks to focus
    // are the same object across recompositions.
    val initialFocus = remember { FocusRequester() }

    // Only the card of the initially selected section takes the initial focus.
    fun focusFor(key: String): FocusRequester =
        if (key == initialKey) initialFocus else FocusRequester()

    // Focus is moved only on wide layouts. The short delay lets the menu row be composed and laid
    // out before the request. runCatching absorbs the failure that requestFocus raises when no
    // card holds initialFocus. This happens when the fallback key "live" is chosen but showLive is
    // false.
    LaunchedEffect(initialKey, isWide) {
        // On phones nothing is focused programmatically, and the delay never starts.
        if (!isWide) return@LaunchedEffect
        // The delay is in milliseconds.
        delay(80)
        runCatching { initialFocus.requestFocus() }
    }

    // Only the page scrolls vertically, and every LazyRow inside scrolls horizontally, so no lazy
    // list is nested in a parent that scrolls in the same direction.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (isWide) 48.dp else 16.dp, vertical = if (isWide) 28.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header title and brand sit side by side on wide layouts and are stacked otherwise.
        if (isWide) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.brand_latin), color = Gold, fontFamily = MashhadFont)
            }
        } else {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
            Text(stringResource(R.string.brand_latin), color = Gold, fontFamily = MashhadFont)
        }
        // The gap below the header is larger on wide layouts: 28dp against 20dp.
        Spacer(Modifier.height(if (isWide) 28.dp else 20.dp))

        // Menu cards run horizontally and centered on wide layouts, and in a start-aligned compact
        // column otherwise. In both, cards appear only for enabled sections and in the same order
        // as initialKey's priority.
        if (isWide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // Each card is emitted only when its flag is set, so a disabled section leaves no
                // empty slot in the spaced row.
                if (showMovies) {
                    MenuCard(
                        label = stringResource(R.string.home_movies),
                        requester = focusFor("movie")
                    ) { onSectionSelected("movie") }
                }
                if (showSeries) {
                    MenuCard(
                        label = stringResource(R.string.home_series),
                        requester = focusFor("series")
                    ) { onSectionSelected("series") }
                }
                if (showLive) {
                    MenuCard(
                        label = stringResource(R.string.home_live),
                        requester = focusFor("live")
                    ) { onSectionSelected("live") }
                }
            }
        } else {
            // The phone column passes compact = true to every card, and that is the only other
            // difference from the wide row.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (showMovies) {
                    MenuCard(
                        label = stringResource(R.string.home_movies),
                        compact = true,
                        requester = focusFor("movie")
                    ) { onSectionSelected("movie") }
                }
                if (showSeries) {
                    MenuCard(
                        label = stringResource(R.string.home_series),
                        compact = true,
                        requester = focusFor("series")
                    ) { onSectionSelected("series") }
                }
                if (showLive) {
                    MenuCard(
                        label = stringResource(R.string.home_live),
                        compact = true,
                        requester = focusFor("live")
                    ) { onSectionSelected("live") }
                }
            }
        }

        // The whole block, header included, is skipped while progress is empty. With 12 saved
        // entries, the row shows the first 8 in the order the flow gives.
        if (progress.isNotEmpty()) {
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            Text(stringResource(R.string.home_continue), style = MaterialTheme.typography.titleLarge, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The continue-watching row shows at most 8 entries. Keys must be unique within
                // the row, because LazyRow rejects duplicate keys.
                items(progress.take(8), key = { it.key }) { entry ->
                    var showForgetConfirm by remember(entry.key) { mutableStateOf(false) }
                    // The fixed-size Box lets the close button overlay the card's top-start
                    // corner. The Box takes the fixed size of the landscape card.
                    Box {
                        // The PlayRequest is built from the entry only when the card is clicked,
                        // using graph, so no request exists for entries that are never played.
                        PosterCard(
                            title = entry.title,
                            imageUrl = entry.poster,
                            large = true,
                            onClick = {
                                onPlay(
                                    entry.toRequest(graph)
                                )
                            },
                            onLongPress = { showForgetConfirm = true }
                        )
                        // The close button forgets the entry at once, with no confirmation; long
                        // press goes through the dialog instead. The work runs in the view model, so
                        // it is not tied to this item, which leaves composition once the entry is
                        // gone.
                        IconButton(
                            onClick = { model.forget(entry.key) },
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(8.dp)
                                .size(34.dp)
                        ) {
                            // The half-transparent black background behind the white icon keeps
                            // the close mark readable over any poster image.
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "حذف از ادامه تماشا",
                                tint = Color.White,
                                modifier = Modifier.background(Color.Black.copy(alpha = 0.5f)).padding(6.dp)
                            )
                        }
                    }
                    // The dialog is hidden before forget is launched, so it does not linger over
                    // an entry that is about to disappear.
                    if (showForgetConfirm) {
                        // Cancelling or dismissing only clears the flag, and nothing is forgotten.
                        // Because the flag is remembered per entry.key, the dialog belongs to that
                        // one entry.
                        TvDialog(
                            onDismiss = { showForgetConfirm = false },
                            title = "حذف از ادامه تماشا؟",
                            body = {
                                Text(
                                    text = "نقطهٔ پخشِ ذخیره‌شدهٔ «${entry.title}» پاک می‌شود.",
                                    color = Muted
                                )
                            },
                            actions = {
                                TextButton(onClick = { showForgetConfirm = false }) { Text("انصراف", color = Muted) }
                                TextButton(onClick = {
                                    showForgetConfirm = false
                                    model.forget(entry.key)
                                }) { Text("حذف", color = Gold) }
                            }
                        )
                    }
                }
            }
        }

        // Each group adds its own header and row in the list's order. An empty suggestions list
        // adds nothing, not even a spacer.
        forYou.forEach { group ->
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            // A group with no "because" title gets the generic label.
            val label = if (group.because != null)
                // The group's because value fills the placeholder in the because_you_watched
                // format string.
                stringResource(R.string.because_you_watched, group.because)
            else
                stringResource(R.string.for_you)
            // The label can embed a title of any length, so it is kept to one ellipsized line.
            Text(label, style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()) {
                // Keys come from the items themselves, so they must be unique within each group,
                // though the same item may appear in several groups.
                items(group.items, key = { it.key }) { item ->
                    PosterCard(
                        title = item.title,
                        imageUrl = item.poster,
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }

        // Recent movies are hidden whenever the movie section is disabled, even if data exists. An
        // empty list also shows no header.
        if (showMovies && recent.isNotEmpty()) {
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            Text(stringResource(R.string.recent_movies), style = MaterialTheme.typography.titleLarge, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Clicking a recent movie goes through onItemClick, the same route as suggestions,
                // and not onPlay as continue-watching entries do.
                items(recent, key = { it.key }) { item ->
                    PosterCard(
                        title = item.title,
                        imageUrl = item.poster,
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }

        // The same rule applies to series: the row needs both the section flag and at least one
        // item.
        if (showSeries && seriesRecent.isNotEmpty()) {
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            Text(stringResource(R.string.recent_series), style = MaterialTheme.typography.titleLarge, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                items(seriesRecent, key = { it.key }) { item ->
                    PosterCard(
                        title = item.title,
                        imageUrl = item.poster,
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }

        // The loading note is appended below the existing rows, so cached content stays visible
        // during a refresh.
        if (refreshing) {
            Spacer(Modifier.height(16.dp))
            // The note appears only while the refreshing flow is true and disappears on its next
            // false emission.
            Text(stringResource(R.string.loading), color = Muted)
        }

        // The action buttons always appear last, whichever rows above are present.
        Spacer(Modifier.height(if (isWide) 28.dp else 20.dp))
        // The buttons keep a fixed order of search, favorites, then settings, and each calls its
        // callback directly.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            TvButton(stringResource(R.string.search), onSearch)
            TvButton(stringResource(R.string.favorites), onFavorites)
            TvButton(stringResource(R.string.settings), onSettings)
        }
    }
}

/*
 * Builds the search page: a text field and a kind filter at the top, then one body chosen from the
 * query and the view model's result state. Typing is written straight into vm.query and filter
 * choices into vm.filter. The screen reads query, results and activeKind back as collected state,
 * so it redraws whenever the view model publishes. The body is chosen in a fixed order:
 * short-query hint, preparing spinner, not-found message, then one section per kind. Opening an
 * item or the favourites page is handed back to the caller.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity

/**
 * Search page with a text field, a kind filter and per-kind result rows. Which body shows depends
 * on the query length and the state of the results.
 */
@Composable
internal fun SearchScreen(
    graph: AppGraph,
    initialKind: String?,
    onBack: () -> Unit,
    onFavorites: (String?) -> Unit,
    onOpen: (ItemEntity) -> Unit,
) {
    // viewModel keeps one instance per owner, so initialKind only seeds the first creation. A
    // later value passed in is ignored while that instance lives.
    val vm: SearchViewModel = viewModel(factory = factory { SearchViewModel(graph, initialKind) })
    // The field shows this collected value, so each keystroke goes into the view model and only
    // then comes back to be drawn.
    val query by vm.query.collectAsState()
    val results by vm.results.collectAsState()
    val activeKind by vm.activeKind.collectAsState()
    // Remembered so the same requester stays attached to the field across recompositions and is
    // still there when the delayed request runs.
    val focus = remember { FocusRequester() }
    // Wait briefly so the field is laid out before asking for focus.
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(120); runCatching { focus.requestFocus() } }

    // The lambda reads activeKind when it is invoked, so it passes the filter selected at that
    // moment rather than the one from first composition.
    ListPage(stringResource(R.string.search), onBack, onFavorites = { onFavorites(activeKind) }) {
        // The field, the filter and the body sit in one lazy column, so they scroll together.
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                // The field passes raw text, spaces included, to the view model. The body check
                // below trims before it measures.
                OutlinedTextField(
                    value = query,
                    onValueChange = { vm.query.value = it },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Gold) },
                    placeholder = { Text(stringResource(R.string.search_hint), color = Muted) },
                    modifier = Modifier.widthIn(max = 760.dp).focusRequester(focus),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Ivory,
                        unfocusedTextColor = Ivory,
                        cursorColor = Gold,
                        focusedBorderColor = Gold,
                        unfocusedBorderColor = Muted,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                )
            }
            // The filter row stays visible in every state, including the short-query hint, so the
            // kind can be chosen before typing.
            item { KindFilter(activeKind) { vm.filter.value = it } }

            when {
                // The length check comes first, so a query that trims to under two characters,
                // such as " a ", shows the hint even when older results or a preparing state are
                // still held.
                query.trim().length < 2 -> item {
                    // A fixed 220 dp area with the hint centred in it.
                    Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.search_hint), color = Muted, fontSize = 20.sp)
                    }
                }
                // This is checked before the empty case, so the not-found message never appears
                // while results are still being prepared.
                results.preparing -> item {
                    // A spinner with a title and body text, spaced 16 dp apart and pushed 34 dp
                    // down.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 34.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        CircularProgressIndicator(color = Gold)
                        Text(
                            text = stringResource(R.string.search_preparing),
                            color = Ivory,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = stringResource(R.string.search_preparing_body),
                            color = Muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // An empty result only shows the not-found message once a search has run. Before
                // that it falls through to the branch below, where every section is skipped and
                // nothing is drawn.
                results.searched && results.isEmpty -> item {
                    // Full width lets the centred text align to the page rather than to its own
                    // width.
                    Text(
                        text = stringResource(R.string.search_missing),
                        color = Muted,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                else -> {
                    // Each section is a single lazy item holding both its header and its row, so
                    // the two scroll as one. A section with no results is left out entirely.
                    if (results.movies.isNotEmpty()) item {
                        // The header sets the section title beside a muted note. The same note
                        // string is repeated under every section.
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.home_movies))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = Muted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Keys only need to be unique within this row. The same id can also
                            // appear in another section's row, but a repeated id inside one list
                            // makes LazyRow throw.
                            items(results.movies, key = { it.key }) { item ->
                                PosterCard(item.title, item.poster) { onOpen(item) }
                            }
                        }
                    }
                    // Same layout as the movies section, built from the series list.
                    if (results.series.isNotEmpty()) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.home_series))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = Muted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            items(results.series, key = { it.key }) { item ->
                                PosterCard(item.title, item.poster) { onOpen(item) }
                            }
                        }
                    }
                    // Channels are drawn as ChannelButton entries instead of poster cards.
                    if (results.channels.isNotEmpty()) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.channels))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = Muted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Keys come from each item's key, which must be unique within the
                            // channel list alone.
                            items(results.channels, key = { it.key }) { item ->
                                ChannelButton(item, onClick = { onOpen(item) })
                            }
                        }
                    }
                    // Related results come last, after the three kind-specific sections.
                    if (results.meaning.isNotEmpty()) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.search_related))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = Muted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // This row can mix kinds: a live item gets a channel card, any other a
                            // poster.
                            items(results.meaning, key = { it.key }) { item ->
                                when {
                                    // The series branch and the default branch draw the same
                                    // poster card, so only live items look different.
                                    item.kind == "live" -> ChannelButton(item, onClick = { onOpen(item) })
                                    item.kind == "series" -> PosterCard(item.title, item.poster) { onOpen(item) }
                                    else -> PosterCard(item.title, item.poster) { onOpen(item) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Row of buttons, one per kind. A null kind means no filter, and selected == kind highlights "all"
 * when nothing is selected.
 */
@Composable
internal fun KindFilter(
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // Labels come from string resources on every composition, so they follow the current locale.
    // With null listed first, "all" leads the row.
    val options = listOf(
        null to stringResource(R.string.filter_all),
        "movie" to stringResource(R.string.home_movies),
        "series" to stringResource(R.string.home_series),
        "live" to stringResource(R.string.channels),
    )

    // Buttons are spaced 10 dp apart and scroll sideways when they outgrow the width.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items are addressed by index without keys, which relies on the options list keeping a
        // fixed order.
        items(options.size) { index ->
            val (kind, label) = options[index]
            // A click sends its kind even when it is already selected. SearchScreen writes it into
            // vm.filter either way.
            TvButton(label, highlighted = selected == kind, onClick = { onSelect(kind) })
        }
    }
}

/*
 * Builds the detail pages for one movie and one series, and the helpers they share. Both pages
 * read progress and favorite counts from catalog DAO flows. MovieDetail loads the catalog row and
 * then the VOD facts in one effect, and shows play, resume and favorite buttons once the row is
 * there. CinematicSeries gets its detail from the caller and matches saved episode progress
 * against that detail's episodes to offer a resume. clock formats saved positions for button
 * labels, and every toggleFavorite helper goes through toggleFavoriteRow, which adds or removes a
 * favorite by key.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import shop.mashhad.tv.R
import shop.mashhad.tv.core.SeriesDetail
import shop.mashhad.tv.core.VodFacts
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.FavoriteEntity
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.toPlayRequest

/**
 * One movie: poster, title and the facts from get_vod_info, play from the start or resume from
 * the saved position, and the favorite toggle. The catalog row comes first, so title and poster
 * show while the facts are fetched.
 */
@Composable
internal fun MovieDetail(
    graph: AppGraph,
    streamId: String,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onFavorites: () -> Unit,
    onPlay: (PlayRequest) -> Unit,
) {
    val dao = graph.db.catalog()
    // Both states are keyed on streamId, so opening another movie resets them to null and the page
    // shows loading again.
    var item by remember(streamId) { mutableStateOf<ItemEntity?>(null) }
    var facts by remember(streamId) { mutableStateOf<VodFacts?>(null) }
    // The catalog row is assigned before vodFacts is awaited, so title, poster and buttons render
    // while the facts are still loading; facts stays null if the call returns null.
    LaunchedEffect(streamId) {
        item = dao.item("movie", streamId)
        facts = graph.library.vodFacts(streamId)
    }
    // Counts favorites under the "movie:id" key; any count above zero shows the filled star.
    val favorite by remember(streamId) { dao.favoriteCount("movie:$streamId") }.collectAsState(0)
    val progress by remember { dao.progress() }.collectAsState(emptyList())
    // Finds this movie's saved position under the same "movie:id" key; null hides the resume
    // button.
    val saved = progress.firstOrNull { it.key == "movie:$streamId" }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val movie = item
    ListPage(movie?.title.orEmpty(), onBack, onSearch, onFavorites) {
        if (movie == null) Centered(stringResource(R.string.loading), true)
        else Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Runs once per movie, inside the Row, so the Play button holding the requester is
            // composed when focus is asked for; a throw is ignored.
            LaunchedEffect(movie.key) { runCatching { focus.requestFocus() } }
            // The catalog poster wins, and the fetched cover is used only when the row has none.
            DetailPoster(movie.poster ?: facts?.cover)
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Play always starts from position 0, whatever has been saved.
                    TvButton(stringResource(R.string.play), true, focus) { onPlay(movie.toRequest(0L)) }
                    if (saved != null) {
                        // The label adds the saved position: 754000 ms reads "12:34".
                        TvButton("${stringResource(R.string.home_continue)} ${clock(saved.positionMs)}") { onPlay(movie.toRequest(saved.positionMs)) }
                    }
                    TvButton(favoriteLabel(favorite > 0)) { scope.launch { toggleFavorite(graph, movie) } }
                }
                facts?.let { f ->
                    Text(listOfNotNull(f.genre, f.released, f.duration, f.rating).joinToString(" · "), color = Gold, fontFamily = MashhadFont)
                    // Plot, director and cast each get their own paragraph, and each is skipped
                    // when null.
                    listOfNotNull(f.plot, f.director, f.cast).forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
                }
            }
        }
    }
}

/**
 * The series page: poster, plot, the favorite toggle and a resume button for the newest saved
 * episode, then each season's episodes with their badges. A null detail reads loading, or the
 * error once the load has failed.
 */
@Composable
internal fun CinematicSeries(
    graph: AppGraph,
    detail: SeriesDetail?,
    failed: Boolean,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onFavorites: () -> Unit,
    onPlay: (PlayRequest) -> Unit,
) {
    val dao = graph.db.catalog()
    // Holds every progress row; they are narrowed to this series' episodes further down.
    val rows by remember { dao.progress() }.collectAsState(emptyList())
    // Keyed on the detail id, so the count query switches to the real series key once the detail
    // arrives.
    val favorite by remember(detail?.id) { dao.favoriteCount("series:${detail?.id}") }.collectAsState(0)
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    ListPage(detail?.title ?: stringResource(R.string.home_series), onBack, onSearch, onFavorites) {
        // While detail is null the page reads loading, or the generic error once failed is true.
        if (detail == null) Centered(stringResource(if (failed) R.string.err_generic else R.string.loading), !failed)
        else {
            // Puts the episodes of every season in one list, used to test which progress rows
            // belong to this series and to find the episode to resume.
            val all = remember(detail) { detail.seasons.flatMap { it.second } }
            // Maps episode progress by refId for the episode rows; only rows of kind "episode" are
            // included.
            val progress = remember(rows) { rows.filter { it.kind == "episode" }.associateBy { it.refId } }
            // Progress comes newest first, so this is the episode of this series watched last.
            val resume = rows.firstOrNull { row -> row.kind == "episode" && all.any { it.id == row.refId } }
            LaunchedEffect(detail.id) { runCatching { focus.requestFocus() } }
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        DetailPoster(detail.poster)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                if (resume != null) {
                                    TvButton("${stringResource(R.string.home_continue)}: ${resume.title} ${clock(resume.positionMs)}", true, focus) {
                                        // first cannot fail here, because resume was chosen only
                                        // when some episode in all has its refId.
                                        onPlay(all.first { it.id == resume.refId }.toPlayRequest(detail.title, detail.poster, detail.id, resume.positionMs))
                                    }
                                }
                                TvButton(favoriteLabel(favorite > 0)) { scope.launch { cinematicSeriesToggle(graph, detail) } }
                            }
                            detail.plot?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                        }
                    }
                }
                // Each season adds a header item followed by its episodes, all in the same lazy
                // column.
                detail.seasons.forEach { (season, episodes) ->
                    item { CinematicSeasonHeader(season) }
                    // Episode ids are keys across the whole column, so they must be unique over
                    // all seasons; LazyColumn rejects duplicate keys.
                    items(episodes.size, key = { episodes[it].id }) { index ->
                        CinematicEpisodeContent(index, episodes, progress, resume != null, all, focus, onPlay, detail)
                    }
                }
            }
        }
    }
}

/**
 * One episode row: number, title and, when there is one, the badge. Focus swaps to gold with navy
 * text; a requester, when given, is what the page focuses first.
 */
@Composable
internal fun EpisodeLine(number: Int, title: String, badge: String?, requester: FocusRequester?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters. Clip and background come before the inner padding, so the fill
    // covers that padding, and onFocusChanged comes before clickable so it sees the focus that
    // clickable adds.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .background(if (focused) Gold else CardNavy)
            .let { if (requester != null) it.focusRequester(requester) else it }
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The number sits in a fixed 40dp column, so titles line up whatever the digit count.
        Text("$number", Modifier.width(40.dp), color = if (focused) Navy else Gold, fontFamily = MashhadFont)
        Text(title, Modifier.weight(1f), color = if (focused) Navy else Ivory, fontFamily = MashhadFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // With no badge, nothing is drawn, and the title's weight takes the freed space.
        if (badge != null) Text(badge, color = if (focused) Navy else Muted, fontFamily = MashhadFont)
    }
}

/** A position as h:mm:ss, or m:ss under an hour. */
internal fun clock(ms: Long): String {
    // Integer division drops the milliseconds: 3725000 ms is 3725 s and reads "1:02:05", and 59999
    // ms reads "0:59".
    val s = ms / 1000
    // Minutes wrap at 60 only in the hour form; under an hour they are the whole minute count.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** The poster of a detail page, cropped; a missing one leaves the navy card. */
@Composable
private fun DetailPoster(url: String?) {
    // Posters are 120dp wide on phones and 200dp otherwise, and 1.5 times that in height, the same
    // ratio as CinemaPoster.
    val width = if (isPhoneLayout()) 120.dp else 200.dp
    // The clipped navy background shows while the image loads or when url is null.
    AsyncImage(url, null, Modifier.size(width, width * 1.5f).clip(RoundedCornerShape(12.dp)).background(CardNavy), contentScale = ContentScale.Crop)
}

/** A filled star while the title is a favorite, an empty one otherwise. */
@Composable
private fun favoriteLabel(on: Boolean) = (if (on) "★ " else "☆ ") + stringResource(R.string.favorites)

/** Removes the favorite with [row]'s key when there is one, otherwise adds [row]. */
private suspend fun toggleFavoriteRow(graph: AppGraph, row: FavoriteEntity) {
    // Looks the key up first, so a second toggle on the same key removes what the first one added.
    val dao = graph.db.catalog()
    // An existing row is deleted by key whatever its other fields hold; otherwise the whole row
    // passed in is upserted, timestamp included.
    if (dao.favorite(row.key) != null) dao.deleteFavorite(row.key) else dao.upsertFavorite(row)
}

/** Favorites or unfavorites a catalog item under its own key. */
internal suspend fun toggleFavoriteItem(graph: AppGraph, item: ItemEntity) =
    toggleFavoriteRow(graph, FavoriteEntity(item.key, item.kind, item.refId, item.title, item.poster, item.extension, System.currentTimeMillis()))

/** Favorites or unfavorites a series under "series:id". */
internal suspend fun toggleFavoriteSeries(graph: AppGraph, detail: SeriesDetail) =
    toggleFavoriteRow(graph, FavoriteEntity("series:${detail.id}", "series", detail.id, detail.title, detail.poster, null, System.currentTimeMillis()))

/** Favorites or unfavorites what a play request plays, under "kind:id". */
internal suspend fun toggleFavorite(graph: AppGraph, request: PlayRequest) =
    toggleFavoriteRow(graph, FavoriteEntity("${request.kind}:${request.id}", request.kind, request.id, request.title, request.poster, request.extension, System.currentTimeMillis()))

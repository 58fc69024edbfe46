/*
 * Runs full-screen ExoPlayer playback for the request found in graph.playRequest, keeping its
 * state in remembered holders that the key handler and the helper functions below all change.
 * startPlayback resets the base index and retry flag and then calls load. A player error goes
 * through nextBase, which advances the index or ends in failure, and the first READY records the
 * working base. Changes to chromeTick and bannerTick restart the timers that hide the bar and the
 * banner, and live requests also drive the guide's category and channel lists.
 */
package shop.mashhad.tv.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.SystemClock
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.CategoryEntity
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest

/**
 * Full-screen player for [AppGraph.playRequest]. Plays the request's playback targets in order
 * (an error moves on to the next base), takes the TV keys through [PlayerKeyHandler], and shows
 * the bar (title, position, previous/next episode), the live banner and the live guide dock.
 */
@Composable
fun PlayerScreen(graph: AppGraph, onBack: () -> Unit) {
    val context = LocalContext.current
    val phone = isPhoneLayout()
    val scope = rememberCoroutineScope()
    // Built once per screen instance; the DisposableEffect keyed on it adds the listener and hands
    // the player to the dispose step when the screen leaves.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Starts from graph.playRequest as it was on first composition; later episodes and zaps
    // replace the value here, not in graph.playRequest.
    val current = remember { mutableStateOf(graph.playRequest) }
    // One-element arrays work as mutable cells that the listener and helpers write without causing
    // recomposition: slot is the index into playbackTargets, and retried marks that the single
    // extra round has begun.
    val slot = remember { IntArray(1) }
    val retried = remember { BooleanArray(1) }
    // Uptime in milliseconds of the last accepted zap or list move and of the last accepted Back,
    // used for the 120 ms and 300 ms debounces.
    val lastMove = remember { LongArray(1) }
    val lastBack = remember { LongArray(1) }
    // chrome shows the bottom bar, scrub marks the progress bar as selected, and episodePick is
    // -1, 0 or 1 for previous, play/pause and next.
    val chrome = remember { mutableStateOf(false) }
    val scrub = remember { mutableStateOf(false) }
    val episodePick = remember { mutableStateOf(0) }
    val nextEpisode = remember { mutableStateOf<PlayRequest?>(null) }
    val prevEpisode = remember { mutableStateOf<PlayRequest?>(null) }
    // Incremented to restart the 5 s hide timer; only the change matters, not the value.
    val chromeTick = remember { mutableStateOf(0) }
    // True from the start when there is no request, so the error text shows at once and no load is
    // tried.
    val failed = remember { mutableStateOf(graph.playRequest == null) }
    val connecting = remember { mutableStateOf(false) }
    val positionMs = remember { mutableStateOf(0L) }
    val guide = remember { mutableStateOf(graph.showGuide) }
    val banner = remember { mutableStateOf<Pair<String, String?>?>(null) }
    val bannerTick = remember { mutableStateOf(0) }
    // pane is passed as is to the dock and the key handler; categoryIndex is the highlighted
    // category, openedIndex the one whose channels load, and channelIndex the highlighted channel.
    val pane = remember { mutableStateOf(1) }
    val categoryIndex = remember { mutableStateOf(0) }
    val openedIndex = remember { mutableStateOf(0) }
    val channelIndex = remember { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    // Read during composition so the UI below follows current; the listener and helpers read
    // current.value directly to see changes made outside composition.
    val request = current.value

    // The guide's lists: live categories in the live start's order, the opened one's channels.
    val categories by remember { graph.db.catalog().categories("live") }.collectAsState(emptyList())
    val pinnedIds by PinnedPackages.ids.collectAsState()
    val orderedCategories = remember(categories, pinnedIds) { categories.sortedWith(catalogOrder("live", { it.name }, { 0 }, true, { it.categoryId }, pinnedIds)) }
    // An out-of-range index, including one into an empty category list, gives an empty id, which
    // the channels query receives as is.
    val openedId = orderedCategories.getOrNull(openedIndex.value)?.categoryId.orEmpty()
    // Keyed on openedId, so opening another category starts a new query; until it emits, channels
    // is empty.
    val channels by remember(openedId) { graph.db.catalog().itemsInSourceOrder("live", openedId) }.collectAsState(emptyList())
    val favorites by remember { graph.db.catalog().favorites() }.collectAsState(emptyList())
    // Only live favorites count, reduced to their refIds for the banner star, the bar toggle and
    // the dock.
    val favoriteIds = remember(favorites) { favorites.filter { it.kind == "live" }.map { it.refId }.toSet() }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // Every playback error moves to the next base, and nextBase ends in the failed state
            // once both rounds are used up.
            override fun onPlayerError(error: PlaybackException) =
                nextBase(graph, slot, retried, current, player, failed, connecting)

            override fun onPlaybackStateChanged(playbackState: Int) {
                // The first READY of a load marks its base as one that works.
                if (playbackState != Player.STATE_READY || !connecting.value) return
                connecting.value = false
                // The target is looked up again with the same slot index, so the base recorded is
                // the one that just became ready.
                current.value?.let { graph.library.playbackTargets(it).getOrNull(slot[0]) }
                    ?.let { graph.library.rememberWorkingBase(it.base) }
            }
        }
        player.addListener(listener)
        current.value?.let {
            startPlayback(graph, slot, retried, current, player, failed, connecting, it)
            if (it.kind == "live") showBanner(banner, bannerTick, it.title, it.subtitle)
        }
        // Reads the request playing at the end, so a later episode or channel is the one saved.
        onDispose { PlayerDisposeResult(current.value, player, graph).dispose() }
    }
    val activity = context as? Activity
    // Keyed on activity; when the context is not an Activity the orientation is left alone and
    // OrientationRestore receives null.
    DisposableEffect(activity) {
        // A phone turns to landscape while the player shows.
        if (phone) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        OrientationRestore(activity)
    }
    // A series offers the episodes before and after this one, in season order.
    LaunchedEffect(request?.id) {
        nextEpisode.value = null
        prevEpisode.value = null
        // Both neighbours are cleared first, so the previous request's buttons disappear while the
        // lookup runs and stay gone if it finds nothing.
        val seriesId = request?.seriesId ?: return@LaunchedEffect
        val detail = graph.library.seriesDetail(seriesId) ?: return@LaunchedEffect
        // Seasons are flattened in their stored order, so a season's last episode is followed by
        // the next season's first. Example: with episodes [a, b, c] and b playing, previous is a
        // and next is c; with a playing, getOrNull(-1) gives no previous.
        val episodes = detail.seasons.flatMap { it.second }
        val at = episodes.indexOfFirst { it.id == request.id }
        if (at < 0) return@LaunchedEffect
        val pick = { i: Int ->
            episodes.getOrNull(i)?.let {
                // Neighbours start at 0 ms and carry the series title and seriesId, so the new
                // request can find its own neighbours in turn.
                PlayRequest("episode", it.id, it.title, detail.poster, it.extension, it.directSource, 0L, detail.title, seriesId)
            }
        }
        nextEpisode.value = pick(at + 1)
        prevEpisode.value = pick(at - 1)
    }
    // The guide opens on the playing channel's category.
    LaunchedEffect(request?.id, orderedCategories) {
        // Only live requests look up their catalog item; without one the guide keeps its current
        // category.
        val item = request?.takeIf { it.kind == "live" }?.let { graph.db.catalog().item("live", it.id) } ?: return@LaunchedEffect
        // A category that is not found gives -1, which becomes 0, the first category; the
        // highlight then moves to the opened category.
        openedIndex.value = orderedCategories.indexOfFirst { it.categoryId == item.categoryId }.coerceAtLeast(0)
        categoryIndex.value = openedIndex.value
    }
    LaunchedEffect(channels) {
        // Moves the channel highlight to the playing channel only when the loaded list contains
        // it; otherwise the highlight stays where it was.
        channels.indexOfFirst { it.refId == current.value?.id }.takeIf { it >= 0 }?.let { channelIndex.value = it }
    }
    // The bar follows the position and hides 5 s after the last key; the banner after 4 s.
    LaunchedEffect(chromeTick.value) {
        // Ten 500 ms passes refresh the position twice a second for 5 s; a new chromeTick cancels
        // this run and starts a fresh 5 s.
        repeat(10) {
            positionMs.value = player.currentPosition
            delay(500)
        }
        chrome.value = false
    }
    LaunchedEffect(bannerTick.value) {
        // A new bannerTick cancels the pending wait, so each showBanner call gets the full 4 s.
        delay(4_000)
        banner.value = null
    }
    // requestFocus throws if the requester is not attached yet; the error is swallowed and the Box
    // stays unfocused.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Rebuilt on each composition with the current lists and state holders, then called per key
    // event and returns whether it consumed the event.
    val keys = PlayerKeyHandler(
        phone, player, channels, lastMove, orderedCategories, current, chrome, scrub, episodePick,
        nextEpisode, prevEpisode, graph, slot, retried, chromeTick, failed, connecting, positionMs,
        lastBack, onBack, guide, banner, bannerTick, context, pane, categoryIndex, openedIndex, channelIndex,
    )
    // Runs in the screen's scope, so it is cancelled if the screen leaves; the trailing Unit makes
    // the lambda return Unit rather than the Job.
    val favoriteCurrent = { scope.launch { toggleFavoriteCurrent(graph, current) }; Unit }
    val playPause = { if (player.isPlaying) player.pause() else player.play() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            // Menu favorites (or unfavorites) the playing channel; other keys go to the handler first.
            .onPreviewKeyEvent {
                // Short-circuiting means the Menu check runs only when the handler did not consume
                // the event; when that check is true, also fires the toggle and the true result
                // consumes the key.
                keys(it) || (request?.kind == "live" && it.key == Key.Menu && it.type == KeyEventType.KeyDown)
                    .also { menu -> if (menu) favoriteCurrent() }
            }
            .clickable(enabled = phone) {
                // On a phone a tap toggles the bar and restarts its timer; on TV the click is
                // disabled and keys drive everything.
                chrome.value = !chrome.value
                chromeTick.value++
            },
    ) {
        // The factory creates the SurfaceView once and attaches it as the player's video output.
        AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) }, Modifier.fillMaxSize())
        // failed is checked first, so the spinner never covers the error text.
        if (failed.value) {
            Text(stringResource(R.string.err_generic), Modifier.align(Alignment.Center), color = Ivory, fontFamily = MashhadFont)
        } else if (connecting.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Gold)
        }
        banner.value?.let { (title, subtitle) ->
            Column(Modifier.align(Alignment.TopStart).padding(24.dp).background(CardNavy).padding(12.dp)) {
                Text((if (request?.id in favoriteIds) "★ " else "") + title, color = Ivory, fontFamily = MashhadFont, fontSize = 20.sp)
                if (subtitle != null) Text(subtitle, color = Muted, fontFamily = MashhadFont)
            }
        }
        // The bar needs a request; without one only the error text can show.
        if (chrome.value && request != null) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xCC0B1530)).padding(16.dp)) {
                // Subtitle comes first, then title; a null subtitle leaves just the title.
                Text(listOfNotNull(request.subtitle, request.title).joinToString(" · "), color = Ivory, fontFamily = MashhadFont, fontSize = 18.sp)
                if (request.kind == "live") {
                    BarButton(if (request.id in favoriteIds) "★" else "☆", false, favoriteCurrent)
                } else {
                    // The scrubber lights up while ↑ has moved the focus onto it.
                    val duration = player.duration
                    Box(Modifier.fillMaxWidth().height(6.dp).background(if (scrub.value) Ivory else Muted)) {
                        // Fraction of the bar to fill: 30 000 ms of 120 000 ms fills a quarter,
                        // and an unknown or zero duration fills nothing.
                        val done = if (duration > 0) positionMs.value.toFloat() / duration else 0f
                        Box(Modifier.fillMaxWidth(done.coerceIn(0f, 1f)).fillMaxHeight().background(Gold))
                    }
                    // An unknown duration, which media3 reports as a negative value, shows as
                    // zero.
                    Text("${clock(positionMs.value)} / ${clock(duration.coerceAtLeast(0L))}", color = Muted, fontFamily = MashhadFont)
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        prevEpisode.value?.let {
                            BarButton("⏮", episodePick.value == -1) {
                                playEpisode(graph, slot, retried, current, episodePick, scrub, chrome, chromeTick, player, failed, connecting, it)
                            }
                        }
                        // Play/pause is highlighted only when the selection is on neither the
                        // scrubber nor an episode button.
                        BarButton(if (player.isPlaying) "⏸" else "▶", !scrub.value && episodePick.value == 0, playPause)
                        nextEpisode.value?.let {
                            BarButton("⏭", episodePick.value == 1) {
                                playEpisode(graph, slot, retried, current, episodePick, scrub, chrome, chromeTick, player, failed, connecting, it)
                            }
                        }
                    }
                }
            }
        }
        if (guide.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = PlayerOverlayAlignment) {
                TvChannelDock(orderedCategories, channels, categoryIndex.value, channelIndex.value, pane.value, request?.id, favoriteIds, openedIndex.value)
            }
        }
    }
}

/** One button of the player bar; gold while the remote's selection is on it. */
@Composable
private fun BarButton(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.background(if (selected) Gold else Color.Transparent).clickable(onClick = onClick).padding(8.dp),
        color = if (selected) Navy else Ivory,
        fontSize = 24.sp,
    )
}

/** One channel line of [TvChannelDock], with the channel's number. */
@Composable
internal fun ChannelRow(item: ItemEntity, focused: Boolean, playing: Boolean, favorite: Boolean) =
    DockLine(item.title, channelNumber(item), focused, playing, favorite)

/** One category line of [TvChannelDock]; a long name takes two lines. */
@Composable
internal fun CategoryRow(item: CategoryEntity, selected: Boolean, focused: Boolean) =
    DockLine(item.name, null, focused, selected, false, 2)

/** Makes [request] the current one and plays it from its first provider base. */
internal fun startPlayback(
    graph: AppGraph, slot: IntArray, retried: BooleanArray, current: MutableState<PlayRequest?>, player: ExoPlayer,
    failed: MutableState<Boolean>, connecting: MutableState<Boolean>, request: PlayRequest,
) {
    // current is set before load, so the listener and key handler already see the new request when
    // its error or READY arrives.
    current.value = request
    slot[0] = 0
    retried[0] = false
    load(graph, slot, request, player, failed, connecting)
}

/** Loads the target at slot[0], from the resume point; past the last target the failure shows. */
private fun load(
    graph: AppGraph, slot: IntArray, request: PlayRequest, player: ExoPlayer,
    failed: MutableState<Boolean>, connecting: MutableState<Boolean>,
) {
    // An index past the end of the list gives null, which is how nextBase's exhausted state
    // reaches the failure path.
    val target = graph.library.playbackTargets(request).getOrNull(slot[0])
    failed.value = target == null
    connecting.value = target != null
    // stop() returns Unit, so this line both stops playback and leaves the function.
    if (target == null) return player.stop()
    // A resume point of 0 or less passes C.TIME_UNSET, so the player starts at its default
    // position.
    player.setMediaItem(MediaItem.fromUri(target.url), if (request.resumeMs > 0) request.resumeMs else C.TIME_UNSET)
    player.prepare()
    player.play()
}

/** After a player error: the next base; after the last one, one more round from the first. */
private fun nextBase(
    graph: AppGraph, slot: IntArray, retried: BooleanArray, current: MutableState<PlayRequest?>, player: ExoPlayer,
    failed: MutableState<Boolean>, connecting: MutableState<Boolean>,
) {
    // An error that arrives with no current request is ignored.
    val request = current.value ?: return
    // Example with two targets: errors move slot 0 to 1 to 2; at 2 the first round is over, so
    // slot resets to 0 and retried is set; further errors reach 2 again, and load finds no target
    // there and shows the failure.
    slot[0]++
    if (slot[0] >= graph.library.playbackTargets(request).size && !retried[0]) {
        retried[0] = true
        slot[0] = 0
    }
    load(graph, slot, request, player, failed, connecting)
}

/** Plays another episode of the series with the bar's selection back on play/pause. */
internal fun playEpisode(
    graph: AppGraph, slot: IntArray, retried: BooleanArray, current: MutableState<PlayRequest?>,
    episodePick: MutableState<Int>, scrub: MutableState<Boolean>, chrome: MutableState<Boolean>,
    chromeTick: MutableState<Int>, player: ExoPlayer, failed: MutableState<Boolean>,
    connecting: MutableState<Boolean>, request: PlayRequest,
) {
    // The selection returns to play/pause and the bar shows with a fresh 5 s timer, so the new
    // episode's title is visible.
    episodePick.value = 0
    scrub.value = false
    chrome.value = true
    chromeTick.value++
    startPlayback(graph, slot, retried, current, player, failed, connecting, request)
}

/** Seeks by [deltaMs], kept within 0 and the duration when it is known. */
internal fun seekBy(player: ExoPlayer, positionMs: MutableState<Long>, deltaMs: Long) {
    // Without a known duration the upper bound is Long.MAX_VALUE, so only the lower bound applies.
    // Example: at 10 000 ms a step of -30 000 ms seeks to 0.
    val end = if (player.duration > 0) player.duration else Long.MAX_VALUE
    positionMs.value = (player.currentPosition + deltaMs).coerceIn(0L, end)
    // The clamped value is stored first, so the bar shows the target at once instead of waiting
    // for the next 500 ms refresh.
    player.seekTo(positionMs.value)
}

/**
 * Back in live: closes the guide (showing the banner of what plays), then hides the banner, then
 * leaves. A held key repeats, so a press within 300 ms of the last one is dropped.
 */
internal fun onRemoteBack(
    lastBack: LongArray, phone: Boolean, onBack: () -> Unit, current: MutableState<PlayRequest?>,
    guide: MutableState<Boolean>, banner: MutableState<Pair<String, String?>?>, bannerTick: MutableState<Int>,
) {
    val now = SystemClock.uptimeMillis()
    // A dropped press does not update lastBack, so a held key produces one action about every 300
    // ms.
    if (now - lastBack[0] < 300L) return
    lastBack[0] = now
    when {
        // On a phone the guide and banner steps are skipped and Back always leaves.
        !phone && guide.value -> {
            guide.value = false
            // An empty title is used when no request is current.
            showBanner(banner, bannerTick, current.value?.title ?: "", current.value?.subtitle)
        }
        !phone && banner.value != null -> banner.value = null
        else -> onBack()
    }
}

/** Raises or lowers the media volume, showing the system's volume bar. */
internal fun volume(context: Context, up: Boolean) {
    (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).adjustStreamVolume(
        AudioManager.STREAM_MUSIC,
        if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
        AudioManager.FLAG_SHOW_UI,
    )
}

/**
 * Plays a live channel from its start and keeps it as the last channel. With the guide open the
 * dock shows the change; otherwise the banner does.
 */
internal fun play(
    graph: AppGraph, context: Context, slot: IntArray, retried: BooleanArray, current: MutableState<PlayRequest?>,
    player: ExoPlayer, failed: MutableState<Boolean>, connecting: MutableState<Boolean>, guide: MutableState<Boolean>,
    banner: MutableState<Pair<String, String?>?>, bannerTick: MutableState<Int>, item: ItemEntity,
) {
    // Recorded before playback starts, so the channel is kept even if the load later fails.
    rememberLive(context, item)
    // Live channels always start from 0, meaning no resume point.
    startPlayback(graph, slot, retried, current, player, failed, connecting, item.toRequest(0L))
    if (!guide.value) showBanner(banner, bannerTick, item.title, null)
}

/**
 * Plays the channel [step] places from the playing one in [orderedChannels], wrapping at both
 * ends. Like list moves, zaps closer than 120 ms apart are dropped.
 */
internal fun zap(
    orderedChannels: List<ItemEntity>, lastMove: LongArray, current: MutableState<PlayRequest?>,
    channelIndex: MutableState<Int>, graph: AppGraph, context: Context, slot: IntArray, retried: BooleanArray,
    player: ExoPlayer, failed: MutableState<Boolean>, connecting: MutableState<Boolean>, guide: MutableState<Boolean>,
    banner: MutableState<Pair<String, String?>?>, bannerTick: MutableState<Int>, step: Int,
) {
    val now = SystemClock.uptimeMillis()
    // An empty list does nothing, and a dropped zap does not update lastMove.
    if (orderedChannels.isEmpty() || now - lastMove[0] < 120L) return
    lastMove[0] = now
    // A channel outside the opened category zaps from the guide's line instead.
    val at = orderedChannels.indexOfFirst { it.refId == current.value?.id }.takeIf { it >= 0 } ?: channelIndex.value
    // floorMod wraps both ways: at index 0 of 5 channels, step -1 gives 4, and at index 4, step +1
    // gives 0.
    channelIndex.value = Math.floorMod(at + step, orderedChannels.size)
    play(graph, context, slot, retried, current, player, failed, connecting, guide, banner, bannerTick, orderedChannels[channelIndex.value])
}

/** Shows [title] and [subtitle] in the banner and restarts its hide timer. */
internal fun showBanner(banner: MutableState<Pair<String, String?>?>, bannerTick: MutableState<Int>, title: String, subtitle: String?) {
    // Replaces any banner already showing; the tick change restarts PlayerScreen's 4 s hide timer.
    banner.value = title to subtitle
    bannerTick.value++
}

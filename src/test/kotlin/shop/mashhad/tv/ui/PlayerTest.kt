/*
 * Tests PlayerScreen, the live TV start destination and the resume point saved when the player is
 * disposed, all under Robolectric, which plays no media. Playback is observed through the paths
 * the player requests from the Xtream stub. When the stub's answers turn out not to be media, the
 * screen shows the generic error. Robolectric's clock does not move on its own, so waitFor and
 * press sleep on SystemClock to let timed work and key throttles move forward. Each test first
 * logs in and syncs the live kind.
 */
package shop.mashhad.tv.ui

import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.media3.exoplayer.ExoPlayer
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.SessionRepository
import shop.mashhad.tv.stubs.XtreamStub

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()
    private val graph get() = app.graph
    private lateinit var xtream: XtreamStub
    /**
     * A movie request resuming at 60000 ms, reused with changed ids and kinds by the resume test.
     */
    private val movie = PlayRequest("movie", "201", "الرسالة", null, "mp4", null, resumeMs = 60_000)

    @Before
    fun login() {
        xtream = XtreamStub.start()
        runBlocking {
            graph.session.login(xtream.base(), "demo", "demo")
            graph.library.refresh("live")
        }
    }

    @After
    fun stop() = xtream.stop()

    // Robolectric's clock stands still: the player's timed work (and the key throttles) need it moved.
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) { SystemClock.sleep(500); what() }
    /**
     * Waits until the stub has logged exactly this path and query.
     */
    private fun requested(path: String) = waitFor { path in xtream.requests() }
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Sleeps before each key so the previous press's throttle has run out.
     */
    private fun press(key: Key) {
        SystemClock.sleep(500)
        compose.onRoot().performKeyInput { pressKey(key) }
    }

    @Test
    fun movieRequestsItsStreamThenTheNextBaseThenShowsTheFailure() {
        val backup = XtreamStub.start()
        // Stores a second base under the key base in BASE_PREFS, and providerBases() then lists
        // the login base first and the backup second.
        app.getSharedPreferences(SessionRepository.BASE_PREFS, 0).edit().putString("base", backup.base()).commit()
        check(graph.session.providerBases() == listOf(xtream.base(), backup.base()))
        graph.playRequest = movie
        compose.setContent { MashhadTheme { PlayerScreen(graph) {} } }
        // The stub's stream is no media, so each base fails in turn: one round, one retry, then the message.
        waitFor { shows(app.getString(R.string.err_generic)) }
        val path = "/movie/demo/demo/201.mp4"
        // Each base is asked for the file twice, one round and one retry, before the error shows.
        check(xtream.requests().count { it == path } == 2 && backup.requests().count { it == path } == 2)
        backup.stop()
    }

    @Test
    fun episodeBarOnTvPlaysTheNextEpisodeAcrossSeasons() {
        graph.playRequest = PlayRequest("episode", "3012", "باب الحارة - الحلقة 2", null, "mp4", null, 0L, "باب الحارة", "301")
        compose.setContent { MashhadTheme { PlayerScreen(graph) {} } }
        // The series info is fetched so the player knows which episodes come next.
        requested("/player_api.php?username=demo&password=demo&action=get_series_info&series_id=301")
        // The error appears first because the stream fails, and the bar keys are pressed after it.
        waitFor { shows(app.getString(R.string.err_generic)) }
        // Enter reveals the bar, ↓ selects the next episode, Enter plays it.
        compose.onRoot().performKeyInput {
            pressKey(Key.Enter)
            pressKey(Key.DirectionDown)
            pressKey(Key.Enter)
        }
        // 3021 is in season 2, so the episode after 3012 is found across the season boundary.
        requested("/series/demo/demo/3021.mp4")
    }

    @Test
    fun leavingSavesTheResumePointOnlyMidTitleAndNeverForLive() {
        // Robolectric decodes nothing, so the player that is left stands in with a position and duration.
        fun leave(request: PlayRequest, position: Long) = PlayerDisposeResult(
            request,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, method, _ ->
                mapOf("getCurrentPosition" to position, "getDuration" to 120_000L)[method.name]
            } as ExoPlayer,
            graph,
        ).dispose()
        // 60000 of 120000 is mid-title, so it is kept. 202 at 5000 is too near the start, 203 at
        // 100000 too near the end, and the live request is never saved, so one row remains.
        leave(movie, 60_000)
        leave(movie.copy(id = "202"), 5_000)
        leave(movie.copy(id = "203"), 100_000)
        leave(movie.copy(kind = "live"), 60_000)
        // The save happens in the background, so the test waits for it before reading.
        waitFor { runBlocking { graph.db.catalog().allProgress() }.isNotEmpty() }
        val saved = runBlocking { graph.db.catalog().allProgress() }.single()
        check(saved.key == "movie:201" && saved.positionMs == 60_000L && saved.durationMs == 120_000L) { saved }
    }

    @Test
    fun liveOnTvPlaysTheFirstChannelZapsFavoritesOpensTheGuideAndReplaysTheLastChannel() {
        // Assigned during composition, and only then usable to navigate.
        lateinit var nav: NavHostController
        compose.setContent {
            MashhadTheme {
                nav = rememberNavController()
                NavHost(nav, "home") {
                    composable("home") { Text("home") }
                    // Both entries return a composable body, which is called here with the
                    // NavHost's scope and back stack entry.
                    composable("live-play") { TvLiveStartDestination(graph, nav)(this, it) }
                    composable("player") { MainNavPlayerEntry(graph, nav)(this, it) }
                }
            }
        }
        // Navigation has to run on the UI thread.
        compose.runOnUiThread { nav.navigate("live-play") }
        // No channel watched yet: the first channel of the first (Arabic-first) category.
        requested("/live/demo/demo/101.ts")
        waitFor { shows(app.getString(R.string.err_generic)) }
        // Down switches to the next channel, 102, which becomes the last live request saved for
        // the app.
        press(Key.DirectionDown)
        requested("/live/demo/demo/102.ts")
        check(lastLiveRequest(app)?.id == "102")
        // Menu makes the current channel, live:102, a favorite.
        press(Key.Menu)
        waitFor { runBlocking { graph.db.catalog().favorite("live:102") } != null }

        // Enter opens the guide (favorites starred); Back closes it, the banner times out, Back leaves.
        press(Key.Enter)
        waitFor { shows("Sports") && shows("★") }
        press(Key.Back)
        // Waits long enough for both the guide and the channel banner to disappear before the
        // second Back.
        waitFor { !shows("Sports") && !shows("العربية") }
        press(Key.Back)
        waitFor { shows("home") }

        // Opening live again replays the last channel, 102, not the first one.
        compose.runOnUiThread { nav.navigate("live-play") }
        waitFor { graph.playRequest?.id == "102" }
    }
}

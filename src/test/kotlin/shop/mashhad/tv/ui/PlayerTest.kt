package shop.mashhad.tv.ui

import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.MashhadApp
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
    private fun requested(path: String) = waitFor { path in xtream.requests() }
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun press(key: Key) {
        SystemClock.sleep(500)
        compose.onRoot().performKeyInput { pressKey(key) }
    }

    @Test
    fun movieRequestsItsStreamAndSavesTheResumePointOnLeaving() {
        graph.playRequest = movie
        var open by mutableStateOf(true)
        compose.setContent { MashhadTheme { if (open) PlayerScreen(graph) {} } }
        requested("/movie/demo/demo/201.mp4")
        open = false
        waitFor { runBlocking { graph.db.catalog().allProgress() }.any { it.key == "movie:201" && it.positionMs >= 60_000 } }
    }

    @Test
    fun liveOnTvPlaysTheFirstChannelZapsOpensTheGuideAndReplaysTheLastChannel() {
        lateinit var nav: NavHostController
        compose.setContent {
            MashhadTheme {
                nav = rememberNavController()
                NavHost(nav, "home") {
                    composable("home") { Text("home") }
                    composable("live-play") { TvLiveStartDestination(graph, nav)(this, it) }
                    composable("player") { MainNavPlayerEntry(graph, nav)(this, it) }
                }
            }
        }
        compose.runOnUiThread { nav.navigate("live-play") }
        // No channel watched yet: the first channel of the first (Arabic-first) category.
        requested("/live/demo/demo/101.ts")
        press(Key.DirectionDown)
        requested("/live/demo/demo/102.ts")
        check(lastLiveRequest(app)?.id == "102")

        // Enter opens the guide on the channel pane; Back closes it, then the banner, then leaves.
        press(Key.Enter)
        waitFor { shows("Sports") }
        press(Key.Back)
        waitFor { !shows("Sports") }
        press(Key.Back)
        press(Key.Back)
        waitFor { shows("home") }

        compose.runOnUiThread { nav.navigate("live-play") }
        waitFor { graph.playRequest?.id == "102" }
    }

    @Test
    fun anErrorMovesOnToTheNextBaseAndRemembersIt() {
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        graph.session.rememberBase(dead)
        app.getSharedPreferences(SessionRepository.BASE_PREFS, 0).edit().putString("base", xtream.base()).commit()
        check(graph.session.providerBases() == listOf(dead, xtream.base()))
        graph.playRequest = movie
        compose.setContent { MashhadTheme { PlayerScreen(graph) {} } }
        requested("/movie/demo/demo/201.mp4")
    }
}

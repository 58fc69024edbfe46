/*
 * Drives AppRoot inside a ComponentActivity along whole user paths after a real login to the
 * Xtream stub. The Before hook installs the stubs, opens the session, logs in and syncs every
 * enabled kind. It then seeds progress and favorites straight into the DAO, so every screen starts
 * from known data. start() saves the device mode and sets the content. The helpers wait up to ten
 * seconds for texts to appear or vanish instead of asserting only once. Results are checked back
 * through the graph, the DAO, shared preferences and PinnedPackages.
 */
package shop.mashhad.tv.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.FavoriteEntity
import shop.mashhad.tv.data.ProgressEntity
import shop.mashhad.tv.stubs.AndroidKeyStoreStub
import shop.mashhad.tv.stubs.CloudStub
import shop.mashhad.tv.stubs.XtreamStub

/** Home, browsing, live on a phone, favorites, settings and packages, walked through AppRoot after a login. */
@Config(qualifiers = "w1280dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    /**
     * The activity this rule provides is the one back() goes through.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()
    /**
     * Read again on every use, never captured when the test is built.
     */
    private val graph get() = app.graph
    private val dao get() = graph.db.catalog()
    private lateinit var xtream: XtreamStub
    /**
     * Assigned inside setContent from LocalInputModeManager, so it only exists after start().
     */
    private lateinit var inputMode: InputModeManager

    private fun text(id: Int) = app.getString(id)
    /**
     * Succeeds only when every text given is on screen at the same time.
     */
    private fun waitFor(vararg texts: String) = compose.waitUntil(10_000) {
        texts.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Takes the first matching node. The scroll is wrapped in runCatching because performScrollTo
     * throws for a node that has no scrollable parent.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Uses the activity's back dispatcher on the UI thread, as a system Back press would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Before
    fun login() {
        AndroidKeyStoreStub.install()
        CloudStub.start()
        xtream = XtreamStub.start()
        runBlocking {
            graph.session.open()
            graph.session.login(xtream.base(), "demo", "demo")
            graph.library.refreshEnabled()
            // The last field orders the entries: movie:201 has 2 and movie:203 has 1. The home
            // test expects 201 to be the newest entry, so it is the one forgotten first.
            dao.upsertProgress(ProgressEntity("movie:201", "movie", "201", "الرسالة", null, null, "mp4", 65_000, 10_000_000, 2))
            dao.upsertProgress(ProgressEntity("movie:203", "movie", "203", "The Matrix", null, null, "mp4", 5_000, 10_000_000, 1))
            dao.upsertFavorite(FavoriteEntity("movie:202", "movie", "202", "عمارة يعقوبيان", null, "mkv", 1))
            dao.upsertFavorite(FavoriteEntity("live:101", "live", "101", "الجزيرة", null, null, 2))
        }
    }

    @After
    fun stop() = xtream.stop()

    /**
     * The mode is saved before composing, so AppRoot starts in it. The settings label is the sign
     * that the first screen is up.
     */
    private fun start(mode: String) {
        DeviceModes.save(app, mode)
        compose.setContent {
            inputMode = LocalInputModeManager.current
            MashhadTheme { MashhadBackdrop { AppRoot(graph) } }
        }
        waitFor(text(R.string.settings))
    }

    @Test
    fun homeShowsSectionsRowsAndButtonsAndForgetsProgress() {
        start("tv")
        waitFor(text(R.string.home_movies), text(R.string.home_series), text(R.string.home_live), text(R.string.home_continue),
            text(R.string.recent_movies), text(R.string.recent_series), "باب الحارة", text(R.string.search), text(R.string.favorites))
        // The close button forgets the newest entry at once.
        compose.onAllNodesWithContentDescription("حذف از ادامه تماشا")[0].performClick()
        // Counts the nodes that have a long-click action; the test expects exactly one left after
        // the first entry is removed.
        val card = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        compose.waitUntil(5_000) { compose.onAllNodes(card).fetchSemanticsNodes().size == 1 }
        // The DAO must already have dropped movie:201 and kept only movie:203.
        check(runBlocking { dao.allProgress() }.map { it.key } == listOf("movie:203"))
        // A long press asks first; only the confirmation forgets.
        compose.onNode(card).performTouchInput { longClick() }
        waitFor("حذف از ادامه تماشا؟")
        click("حذف")
        // The Continue Watching heading disappears once no progress is left.
        gone(text(R.string.home_continue))
        check(runBlocking { dao.allProgress() }.isEmpty())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun moviesBrowseShowsShelvesRestoresFocusAndOpensGridAndDetail() {
        start("tv")
        click(text(R.string.home_movies))
        waitFor(text(R.string.home_continue), "أفلام عربية", "Action", "The Matrix", "عمارة يعقوبيان")
        // A poster opened with the remote gets the focus back on return.
        compose.runOnIdle { inputMode.requestInputMode(InputMode.Keyboard) }
        // The title appears on more than one node, and the second match is the one opened here.
        val poster = compose.onAllNodesWithText("عمارة يعقوبيان")[1]
        poster.requestFocus().performKeyInput { pressKey(Key.Enter) }
        waitFor(text(R.string.play))
        back()
        // After Back, the node showing the title must hold focus again.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("عمارة يعقوبيان") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // The category opens its poster grid, and a poster there its detail.
        click("Action")
        // The grid replaces the shelves, so another shelf's title disappears.
        gone("أفلام عربية")
        // Picks the clickable node that sits beside The Matrix's text, which is that poster in the
        // grid.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick) and hasAnySibling(hasText("The Matrix"))).performClick()
        waitFor(text(R.string.play), "The Matrix")
    }

    @Test
    fun liveOnPhoneListsCategoriesThenChannelsAndPlaysOne() {
        start("phone")
        click(text(R.string.home_live))
        waitFor("أخبار", "Sports")
        click("Sports")
        waitFor("Sport One HD")
        click("Sport One HD")
        // Tapping a channel sets graph.playRequest. A live channel always starts at 0.
        compose.waitUntil(5_000) { graph.playRequest != null }
        check(graph.playRequest!!.let { it.kind == "live" && it.id == "103" && it.resumeMs == 0L })
    }

    @Test
    fun favoritesFilterByKindAndOpenOrPlay() {
        start("tv")
        click(text(R.string.favorites))
        // The filter chips show each kind with its count.
        waitFor("movie (1)", "live (1)")
        click("عمارة يعقوبيان")
        waitFor(text(R.string.play))
        click(text(R.string.back))
        click("live")
        // After live is picked, the movie chip label with its count is no longer shown.
        gone("movie (1)")
        click("الجزيرة")
        compose.waitUntil(5_000) { graph.playRequest?.let { it.kind == "live" && it.id == "101" } == true }
    }

    @Test
    fun settingsRefreshRotateClearModeLogoutAndLoginAgain() {
        start("tv")
        click(text(R.string.settings))
        waitFor(text(R.string.assistant_title), "${text(R.string.version)} 1.6.3")
        // Counts the requests made so far, so that any new one proves the refresh button reached
        // the provider.
        val calls = xtream.requests().size
        click(text(R.string.refresh))
        compose.waitUntil(10_000) { xtream.requests().size > calls }
        click(text(R.string.rotate_on))
        waitFor(text(R.string.rotate_off))
        // Turning rotation off stores false under rotate_video. The true given here is only the
        // default used when the key is missing.
        check(!app.getSharedPreferences("mashhad_ui", 0).getBoolean("rotate_video", true))
        click(text(R.string.clear_favorites))
        click(text(R.string.clear_progress))
        // The two clear buttons empty the favorites and progress tables.
        compose.waitUntil(5_000) { runBlocking { dao.allFavorites().isEmpty() && dao.allProgress().isEmpty() } }
        click(text(R.string.device_mode))
        waitFor(text(R.string.pick_device))
        click(text(R.string.pick_tv))
        waitFor(text(R.string.settings))
        click(text(R.string.settings))
        click(text(R.string.logout))
        waitFor(text(R.string.login_action))
        // Logout removes the saved secrets.
        check(graph.secrets.read() == null)
        // Signing in again syncs the wiped catalog, as the first login of a run does.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(xtream.base())
        fields[1].performTextReplacement("demo")
        fields[2].performTextReplacement("demo")
        click(text(R.string.login_action))
        // The recent movies row only appears after a new sync, because logout wiped the catalog.
        waitFor(text(R.string.recent_movies))
    }

    @Test
    fun packagesPinAndUnpinLiveCategoriesPinnedFirst() {
        start("tv")
        click(text(R.string.settings))
        click(text(R.string.packages_order))
        waitFor("أخبار", "Sports")
        // The pinned mark is appended to a category's label, so the label itself changes when a
        // category is pinned.
        val mark = text(R.string.pinned_mark)
        click("Sports")
        waitFor("Sports$mark")
        // Pinning Sports stores its category id, 2.
        check(PinnedPackages.ids.value == listOf("2"))
        // Compares vertical positions within the root, to check which row was laid out higher.
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        check(top("Sports$mark") < top("أخبار"))
        click("Sports$mark")
        waitFor("Sports")
        // Unpinning empties the list, and the original order comes back.
        check(PinnedPackages.ids.value.isEmpty() && top("أخبار") < top("Sports"))
    }

}

/*
 * Renders MovieDetail and SeriesScreen directly, with no navigation, against a catalog synced from
 * the Xtream stub. Every play callback is collected in played. Before each test the session logs
 * in and refreshes only the movie kind. Progress rows are seeded in the DAO so the resume button
 * and the episode badges have data. Favorites and the cached movie details are then read back
 * through the DAO.
 */
package shop.mashhad.tv.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.ProgressEntity
import shop.mashhad.tv.stubs.XtreamStub

// A tall TV-sized screen, so every season of the stub's series is laid out at once.
@Config(qualifiers = "w1280dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()
    private val graph get() = app.graph
    private val dao get() = graph.db.catalog()
    /**
     * Receives the PlayRequest from each screen's last callback, in the order of the clicks.
     */
    private val played = mutableListOf<PlayRequest>()
    private lateinit var xtream: XtreamStub

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * A filled star while the title is a favorite and an empty star while it is not, followed by
     * the favorites label.
     */
    private fun fav(on: Boolean) = (if (on) "★ " else "☆ ") + text(R.string.favorites)
    private fun waitFor(vararg texts: String) = compose.waitUntil(10_000) {
        texts.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }

    @Before
    fun login() {
        xtream = XtreamStub.start()
        runBlocking {
            graph.session.login(xtream.base(), "demo", "demo")
            graph.library.refresh("movie")
        }
    }

    @After
    fun stop() = xtream.stop()

    @Test
    fun movieShowsFactsTogglesFavoriteAndPlaysOrResumes() {
        // 65000 ms of progress gives the resume label 1:05.
        runBlocking { dao.upsertProgress(ProgressEntity("movie:201", "movie", "201", "الرسالة", null, null, "mp4", 65_000, 10_000_000, 1)) }
        compose.setContent { MashhadTheme { MovieDetail(graph, "201", {}, {}, {}) { played += it } } }
        waitFor("الرسالة", "مصطفى العقاد", "قصة بداية الدعوة في مكة.")
        // get_vod_info's answer is cached as the movie's details row.
        check(runBlocking { dao.plotKeys("الدعوة") } == listOf("movie:201"))

        compose.onNodeWithText(fav(false)).performClick()
        waitFor(fav(true))
        check(runBlocking { dao.favorite("movie:201") }?.title == "الرسالة")
        compose.onNodeWithText(fav(true)).performClick()
        waitFor(fav(false))
        check(runBlocking { dao.favorite("movie:201") } == null)

        compose.onNodeWithText(text(R.string.play)).performClick()
        compose.onNodeWithText("${text(R.string.home_continue)} 1:05").performClick()
        // Play starts from 0, and the resume button starts from the stored 65000 ms.
        check(played.map { Triple(it.kind, it.id, it.resumeMs) } == listOf(Triple("movie", "201", 0L), Triple("movie", "201", 65_000L)))
        check(played[0].extension == "mp4")
    }

    @Test
    fun seriesShowsSeasonsWithBadgesTogglesFavoriteAndPlaysAnEpisode() {
        runBlocking {
            // Episode 1 is near its end, at 950000 of 1000000, and is expected to show the watched
            // badge. Episode 2's 125000 ms is shown as 2:05, even though its duration is 0.
            dao.upsertProgress(ProgressEntity("episode:3011", "episode", "3011", "الحلقة 1", null, "باب الحارة", "mp4", 950_000, 1_000_000, 1))
            dao.upsertProgress(ProgressEntity("episode:3012", "episode", "3012", "الحلقة 2", null, "باب الحارة", "mp4", 125_000, 0, 2))
        }
        compose.setContent { MashhadTheme { SeriesScreen(graph, "301", {}, {}, {}) { played += it } } }
        waitFor(text(R.string.season, 1), text(R.string.season, 2), text(R.string.watched), "2:05")

        compose.onNodeWithText(fav(false)).performClick()
        waitFor(fav(true))
        check(runBlocking { dao.favorite("series:301") }?.kind == "series")

        compose.onNodeWithText("باب الحارة - الحلقة 2").performClick()
        val episode = played.single()
        // The episode is still requested from 0L despite its saved progress. It carries the series
        // title and series id 301 along with the episode title.
        check(episode == PlayRequest("episode", "3012", "باب الحارة - الحلقة 2", null, "mp4", null, 0L, "باب الحارة", "301")) { episode }
    }

    @Test
    fun seriesThatFailsToLoadSaysSo() {
        // The stub has no series 999, so the screen shows the generic error.
        compose.setContent { MashhadTheme { SeriesScreen(graph, "999", {}, {}, {}) { played += it } } }
        waitFor(text(R.string.err_generic))
    }
}

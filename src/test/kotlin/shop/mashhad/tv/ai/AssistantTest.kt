/*
 * Runs the assistant feature end to end against the provider and model stubs. After sign-in and a
 * library refresh, it shows AssistantPanel, starts the assistant, accepts the download prompt and
 * waits for the ready message, whose counts come from the catalog. It then checks that the
 * background crawl asked for movie 202's details and that a favorite yields a suggestion group
 * explained by that title. Last, it checks that the panel's turn-off button reaches the off state.
 * A provider stub starts with each test instance and is stopped after each test.
 */
package shop.mashhad.tv.ai

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.FavoriteEntity
import shop.mashhad.tv.stubs.ModelStub
import shop.mashhad.tv.stubs.XtreamStub
import shop.mashhad.tv.ui.AssistantPanel

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()
    private val provider = XtreamStub.start()

    @After
    fun stop() = provider.stop()

    /**
     * Formats the resource with the given arguments the same way the app does, so a message
     * matches only when its numbers agree, such as the Wi-Fi notice with 0.
     */
    private fun shows(id: Int, vararg args: Any) =
        compose.onAllNodesWithText(app.getString(id, *args)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun downloadsOnRequestUnderstandsEveryTitleCrawlsAndSuggests() = runBlocking {
        ModelStub.install()
        val graph = app.graph
        val dao = graph.db.catalog()
        graph.session.login(provider.base(), "demo", "demo")
        graph.library.refreshEnabled()
        compose.setContent { AssistantPanel(graph) }
        graph.assistant.start()

        // Robolectric's network is mobile data: the model waits for Wi-Fi until "download now".
        compose.waitUntil(10_000) { shows(R.string.assistant_wifi, 0) }
        compose.onNodeWithText(app.getString(R.string.assistant_download_now)).performClick()
        val titles = dao.titleCount().first()
        // The expected text is rebuilt on every poll because detailCount grows while the crawl
        // runs; titles is read only once, before waiting.
        compose.waitUntil(60_000) { shows(R.string.assistant_ready, titles, titles, runBlocking { dao.detailCount().first() }) }

        // The crawl fetched movie 202's details, the one the sync left without facts.
        compose.waitUntil(20_000) { runBlocking { dao.moviesNeedingDetails(emptyList(), 0L, 10).isEmpty() } }
        assertTrue(provider.requests().any { "get_vod_info" in it && "vod_id=202" in it })

        dao.upsertFavorite(FavoriteEntity("movie:201", "movie", "201", "الرسالة", null, "mp4", System.currentTimeMillis()))
        // Called after the favorite is stored, so suggestions sees it. The first group must name
        // that title as its reason and lead with movie 202.
        val groups = graph.assistant.suggestions()
        assertEquals("الرسالة", groups.first().because)
        assertEquals("movie:202", groups.first().items.first().key)

        compose.onNodeWithText(app.getString(R.string.assistant_turn_off)).performClick()
        compose.waitUntil(5_000) { shows(R.string.assistant_off) }
    }
}

package shop.mashhad.tv.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.R
import shop.mashhad.tv.core.ProviderMapper
import shop.mashhad.tv.data.toEntity

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()

    private fun rows(kind: String, json: String) = ProviderMapper.streams(json, kind).map { it.toEntity() }

    private fun waitFor(vararg texts: String) = compose.waitUntil(10_000) {
        texts.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun typedQueryShowsMovieSeriesAndChannelRows() {
        val graph = app.graph
        runBlocking {
            graph.db.catalog().upsertItems(
                rows("movie", """[{"stream_id":1,"name":"الرسالة"}]""") +
                    rows("series", """[{"series_id":2,"name":"الرسالة الأخيرة"}]""") +
                    rows("live", """[{"stream_id":3,"name":"الرسالة TV"}]"""),
            )
        }
        compose.setContent { MashhadTheme { SearchScreen(graph, null, {}, {}, {}) } }
        val field = compose.onNode(hasSetTextAction())

        field.performTextInput("ا")
        compose.onNodeWithText(app.getString(R.string.search_hint)).assertExists()
        // Another alef and ه for ة: both sides fold to the same letters.
        field.performTextReplacement("إلرساله")
        waitFor("الرسالة", "الرسالة الأخيرة", "الرسالة TV")
        field.performTextReplacement("zqxjv")
        waitFor(app.getString(R.string.search_missing))
    }
}

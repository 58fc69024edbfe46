/*
 * Checks SearchScreen against rows written straight into the catalog. JSON arrays are mapped
 * through ProviderMapper.streams and toEntity, giving one row per kind, all with titles built on
 * the same word. The test checks that the field takes focus and raises the soft keyboard, and that
 * a one-letter query still shows the hint. It checks that a spelling with a different alef and a
 * final ه finds all three rows. A query matching nothing must show the missing message.
 */
package shop.mashhad.tv.ui

import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.R
import shop.mashhad.tv.core.ProviderMapper
import shop.mashhad.tv.data.toEntity

// Tall enough that the lazy column composes all three result rows.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1600dp")
class SearchScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()

    /**
     * Builds catalog rows the same way a sync would, from the provider's JSON for the given kind.
     */
    private fun rows(kind: String, json: String) = ProviderMapper.streams(json, kind).map { it.toEntity() }

    // The query is debounced on the main looper, whose clock Robolectric only moves when told.
    private fun waitFor(vararg texts: String) = compose.waitUntil(10_000) {
        // Moves the main looper 100 ms forward on each poll, so the debounced query gets to run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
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
        // The page opens with the field itself focused for typing, so the keyboard comes up.
        val keyboard = shadowOf(app.getSystemService(InputMethodManager::class.java))
        // The shadow InputMethodManager reports whether the soft keyboard was shown, and the
        // looper is moved forward here as well.
        compose.waitUntil(2_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); keyboard.isSoftInputVisible }

        field.performTextInput("ا")
        // With a single letter typed, the hint is still shown.
        compose.onNodeWithText(app.getString(R.string.search_hint)).assertExists()
        // Another alef and ه for ة: both sides fold to the same letters.
        field.performTextReplacement("إلرساله")
        waitFor("الرسالة", "الرسالة الأخيرة", "الرسالة TV")
        // A query that matches nothing must bring up the missing message.
        field.performTextReplacement("zqxjv")
        waitFor(app.getString(R.string.search_missing))
    }
}

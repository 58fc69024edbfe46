/*
 * Runs the pairing flow end to end: MainActivity starts in tv mode and shows a pairing code and a
 * local address. HomeNetworkStub is installed as a Robolectric shadow for the run. The test plays
 * the phone by reading both from the screen and posting a login form to that address over HTTP.
 * The TV is then expected to sign in and show home.
 */
package shop.mashhad.tv.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import shop.mashhad.tv.MainActivity
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.R
import shop.mashhad.tv.stubs.AndroidKeyStoreStub
import shop.mashhad.tv.stubs.CloudStub
import shop.mashhad.tv.stubs.HomeNetworkStub
import shop.mashhad.tv.stubs.XtreamStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp", shadows = [HomeNetworkStub::class])
class PhonePairingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()

    /**
     * Matches by substring, because the code and the address are part of longer labels.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** What follows [prefix] in the text on screen that contains it. */
    private fun after(prefix: String) = compose.onNodeWithText(prefix, substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString("").substringAfter(prefix)

    @Test
    fun phonePostsTheLoginShownOnTheTvAndTheTvOpensHome() {
        AndroidKeyStoreStub.install()
        CloudStub.start()
        val xtream = XtreamStub.start()
        DeviceModes.save(app, "tv")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Filling the code slot with an empty string leaves the label text that comes before
            // the code.
            val codeLabel = app.getString(R.string.pair_code, "")
            compose.waitUntil(20_000) { shows(codeLabel) }
            // The server address is URL-encoded because it holds its own colon and slashes. The
            // code is read from the screen.
            val form = "code=${after(codeLabel)}&server=${URLEncoder.encode(xtream.base(), "UTF-8")}&user=demo&pass=demo"
            val page = (URL("http://127.0.0.1:${after("127.0.0.1:")}/").openConnection() as HttpURLConnection).run {
                doOutput = true
                outputStream.use { it.write(form.toByteArray()) }
                inputStream.readBytes().toString(Charsets.UTF_8)
            }
            // The reply page must contain the confirmation, and the page itself is the failure
            // message.
            check("تم الإرسال" in page) { page }
            compose.waitUntil(20_000) { shows(app.getString(R.string.home_movies)) }
        }
        // Stopped only after use has closed the activity scenario.
        xtream.stop()
    }
}

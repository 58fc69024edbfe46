/*
 * Robolectric tests that launch MainActivity against local stub servers and drive its Compose
 * screens through their visible strings. Building an instance starts a fresh catalog server. The
 * init block then installs the key store provider, starts the shared HTTPS config server and saves
 * the "tv" mode, all before a test launches the activity. stop() closes the per-test server and
 * clears the config override. Each step waits by polling for a resource string rather than
 * assuming the screen is already shown.
 */
package shop.mashhad.tv.ui

import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.mashhad.tv.MainActivity
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.KeystoreSecretStore
import shop.mashhad.tv.stubs.AndroidKeyStoreStub
import shop.mashhad.tv.stubs.CloudStub
import shop.mashhad.tv.stubs.XtreamStub

/** The gate and login screens as the app shows them on TV, against the stubs. */
@RunWith(RobolectricTestRunner::class)
class SessionScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a free port, which
     * stop() closes.
     */
    private val provider = XtreamStub.start()

    init {
        AndroidKeyStoreStub.install()
        CloudStub.start()
        DeviceModes.save(app, "tv")
    }

    @After
    fun stop() {
        provider.stop()
        // Without this, a later test in this JVM would still get the forced-update config, because
        // CloudStub reads this property on every bootstrap request.
        System.clearProperty("stub.bootstrap")
    }

    /**
     * Polls for up to 10 000 ms until at least one node shows the string, and fails the test on
     * timeout.
     */
    private fun awaitText(id: Int) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun forcedUpdateShowsTheUpdateScreenWhoseButtonOpensTheUpdateUrl() {
        System.setProperty("stub.bootstrap", "stubs/config/force_update.json")
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitText(R.string.update_title)
            compose.onNodeWithText(app.getString(R.string.update_action)).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://tv-app.example/update", opened.dataString)
            // With no app that opens the link, a press leaves the update screen as it was.
            shadowOf(app).checkActivities(true)
            compose.onNodeWithText(app.getString(R.string.update_action)).performClick()
            awaitText(R.string.update_title)
        }
    }

    @Test
    fun savedLoginThatNoLongerWorksPrefillsTheFormAndAFixedOneOpensHome() {
        // Credentials the catalog server is expected to reject, saved before launch so the app
        // starts from a stored login that fails.
        KeystoreSecretStore(app).save(provider.base(), "old", "old")
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitText(R.string.err_expired)
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].assertTextEquals(provider.base())
            fields[1].assertTextEquals("old")
            fields[1].performTextReplacement("demo")
            fields[2].performTextReplacement("demo")
            compose.onNodeWithText(app.getString(R.string.login_action)).performClick()
            // The settings label is taken as the sign that the home screen opened.
            awaitText(R.string.settings)
        }
    }
}

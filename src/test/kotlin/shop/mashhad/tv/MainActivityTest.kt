/*
 * Checks under Robolectric that the device picker shows on a cleared first run and disappears once
 * TV is chosen. It also checks that the picker stays away on the next launch and that mashhad_ui
 * stores device_mode as tv. The compose rule is empty because ActivityScenario launches the real
 * MainActivity.
 */
package shop.mashhad.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.ui.DeviceModes

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<MashhadApp>()
    private fun text(id: Int) = app.getString(id)

    @Test
    fun firstRunAsksForTheDeviceOnceAndKeepsTheChoice() {
        // Clearing the saved mode makes the test start from a first run, whatever earlier tests
        // stored.
        DeviceModes.save(app, null)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.pick_device)).assertExists()
            compose.onNodeWithText(text(R.string.pick_tv)).performClick()
            compose.onNodeWithText(text(R.string.pick_device)).assertDoesNotExist()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            compose.onNodeWithText(text(R.string.pick_device)).assertDoesNotExist()
        }
        check(app.getSharedPreferences("mashhad_ui", 0).getString("device_mode", null) == "tv")
    }
}

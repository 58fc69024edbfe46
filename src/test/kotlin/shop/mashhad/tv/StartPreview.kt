/*
 * Drives the app end to end for a person to inspect, not to assert anything. It installs the
 * stubs, clears the device choice, launches MainActivity, and can tap a device and sign in. It
 * then pumps the main thread for start.wait milliseconds, 5000 by default, prints every visible
 * text and draws the window into a PNG. Sign-in calls the session directly once the login button's
 * text is on screen, rather than typing into the fields. texts walks the unmerged semantics tree,
 * so nested labels and field contents are listed separately.
 */
package shop.mashhad.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import shop.mashhad.tv.stubs.AndroidKeyStoreStub
import shop.mashhad.tv.stubs.CloudStub
import shop.mashhad.tv.stubs.ModelStub
import shop.mashhad.tv.stubs.XtreamStub
import shop.mashhad.tv.ui.DeviceModes

/**
 * The start: runs MainActivity under Robolectric (Android's stand-in here) with the stubs from
 * stubs/ running, prints the texts on screen and writes a PNG of it. Run by the README's start
 * command; not part of the test suite (its name doesn't end in Test).
 *
 * -Dstart.device=tv|phone picks the device on the first screen; -Dstart.login=user:pass then
 * signs in to the provider stub (accounts in stubs/xtream/); -Dstart.out=FILE names the PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartPreview {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        CloudStub.start()
        ModelStub.install()
        val provider = XtreamStub.start()
        println("provider stub at ${provider.base()}")
        val app = ApplicationProvider.getApplicationContext<MashhadApp>()
        DeviceModes.save(app, null)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            System.getProperty("start.device")?.let { device ->
                compose.onNodeWithText(app.getString(if (device == "phone") R.string.pick_phone else R.string.pick_tv)).performClick()
            }
            // A split limit of 2 keeps any further colons in the password: user:pa:ss gives user
            // and pa:ss. A value with no colon yields a one-element list, and destructuring its
            // second part throws.
            System.getProperty("start.login")?.split(":", limit = 2)?.let { (user, pass) ->
                compose.waitUntil(20_000) { texts().contains(app.getString(R.string.login_action)) }
                app.let { (it as MashhadApp).graph }.let { graph ->
                    kotlinx.coroutines.runBlocking { graph.session.login(provider.base(), user, pass) }
                }
            }
            // The test thread is Android's main thread here: let it run while the app loads.
            val until = System.currentTimeMillis() + System.getProperty("start.wait", "5000").toLong()
            // Each step moves the compose clock 100 ms and drains the main looper, so animations
            // and posted work move forward. The real sleep gives background threads time to
            // finish.
            while (System.currentTimeMillis() < until) {
                compose.mainClock.advanceTimeBy(100)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            println("— screen —")
            texts().forEach(::println)
            val out = File(System.getProperty("start.out", "target/start.png"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, which the Config qualifiers set
                // at 960x540dp and xhdpi density.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screen written to ${out.absolutePath}")
        }
        provider.stop()
    }

    /** The texts on screen, top to bottom as the semantics tree lists them. */
    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            // Editable text is wrapped in brackets, so field contents stand apart from labels in
            // the printed list.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}

/*
 * Exercises the session's gate states, login, saved login and logout, each time through a fresh
 * AppGraph built on the same Application. Config answers come from the file named by the
 * stub.bootstrap system property. openWith sets that property before calling open(), and the After
 * hook clears it. The keystore and cloud stubs are installed in init, before any graph exists.
 * Results are read from gate.value, and whether anything was saved is read through credentials()
 * and secrets.read().
 */
package shop.mashhad.tv.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.stubs.AndroidKeyStoreStub
import shop.mashhad.tv.stubs.CloudStub
import shop.mashhad.tv.stubs.XtreamStub

/** The config gate, login, saved login and logout, through the session AppGraph wires. */
@RunWith(RobolectricTestRunner::class)
class SessionRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val provider = XtreamStub.start()

    /**
     * Runs before each test body, so the stubs are already in place when the test builds its
     * AppGraph.
     */
    init {
        AndroidKeyStoreStub.install()
        CloudStub.start()
    }

    @After
    fun stop() {
        provider.stop()
        System.clearProperty("stub.bootstrap")
    }

    /**
     * Points the config at one file and runs open() to completion, then returns the gate it leaves
     * behind. Calling it again on the same session keeps whatever that session has cached.
     */
    private fun SessionRepository.openWith(config: String): Gate {
        System.setProperty("stub.bootstrap", "stubs/config/$config")
        runBlocking { open() }
        return gate.value
    }

    @Test
    fun gateFollowsTheConfigAndKeepsTheLastGoodOne() {
        // One session serves all six configs, which is what lets the cached maintenance config
        // outlive the malformed and missing answers.
        val session = AppGraph(app).session
        assertEquals(Gate.NeedLogin(null), session.openWith("active.json"))
        assertEquals(Gate.Blocked("update", "https://tv-app.example/update"), session.openWith("force_update.json"))
        assertEquals(Gate.Blocked("disabled", "توقفت الخدمة في منطقتك"), session.openWith("disabled.json"))
        val maintenance = session.openWith("maintenance.json")
        assertEquals("maintenance", (maintenance as Gate.Blocked).code)
        // A malformed answer, then none at all (404): the cached maintenance config still rules.
        assertEquals(maintenance, session.openWith("malformed.json"))
        assertEquals(maintenance, session.openWith("missing.json"))
    }

    @Test
    fun refusedLoginsShowTheirCodeAndSaveNothing() {
        val graph = AppGraph(app)
        val base = provider.base()
        // Each Triple is server, user and password, paired with the code the gate should show. A
        // blank user gives invalid, an empty server gives server, and a local port with nothing
        // listening gives offline.
        listOf(
            Triple(base, "demo", "wrong") to "invalid",
            Triple(base, "old", "old") to "expired",
            Triple(base, "banned", "banned") to "banned",
            Triple(base, "off", "off") to "disabled",
            Triple(base, " ", "demo") to "invalid",
            Triple("", "demo", "demo") to "server",
            Triple("http://127.0.0.1:1", "demo", "demo") to "offline",
        ).forEach { (login, code) ->
            runBlocking { graph.session.login(login.first, login.second, login.third) }
            // The triple is the assertion message, so a failure names the login that produced it.
            assertEquals(login.toString(), Gate.NeedLogin(code), graph.session.gate.value)
        }
        // After every refusal, neither the session nor the secrets store may hold a login.
        assertNull(graph.session.credentials())
        assertNull(graph.secrets.read())
    }

    @Test
    fun goodLoginIsRestoredAtTheNextStartUntilLogout() = runBlocking {
        val first = AppGraph(app)
        first.session.login(provider.base(), "demo", "demo")
        assertEquals(Gate.Ready, first.session.gate.value)
        first.library.refresh("live")
        assertTrue(first.db.catalog().categories("live").first().isNotEmpty())

        // A restart: a new graph on the same app signs in with the saved login.
        val second = AppGraph(app)
        // The restarted graph's open() finds the saved login and reaches Ready without a new login
        // call.
        assertEquals(Gate.Ready, second.session.openWith("active.json"))
        assertEquals(Triple(provider.base(), "demo", "demo"), second.session.credentials())

        second.session.logout()
        assertEquals(Gate.NeedLogin(null), second.session.gate.value)
        assertNull(second.secrets.read())
        // Logout also wipes the synced catalog, not only the saved login.
        assertTrue(second.db.catalog().categories("live").first().isEmpty())
        // A third start finds nothing saved, so it stops at the login gate.
        assertEquals(Gate.NeedLogin(null), AppGraph(app).session.openWith("active.json"))
    }
}

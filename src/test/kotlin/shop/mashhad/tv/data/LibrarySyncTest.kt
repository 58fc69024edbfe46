/*
 * Checks that a library sync copies the Xtream stub's categories and items into the catalog and
 * keeps them there. Each test logs in through the app graph's session, runs a library refresh,
 * then reads the stored rows back as flows through the catalog DAO. The stub starts when the test
 * instance is built and is stopped after each test. The second test stops it early, so its next
 * refresh meets a provider that does not answer.
 */
package shop.mashhad.tv.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.MashhadApp
import shop.mashhad.tv.stubs.XtreamStub

@RunWith(RobolectricTestRunner::class)
class LibrarySyncTest {
    /**
     * Started at construction, so the stub's base is ready before any test logs in.
     */
    private val stub = XtreamStub.start()
    private val graph = ApplicationProvider.getApplicationContext<MashhadApp>().graph
    private val dao = graph.db.catalog()

    @After
    fun stop() = stub.stop()

    /**
     * Sorted, so the assertions do not depend on the order in which rows were stored.
     */
    private suspend fun ids(kind: String) = dao.categories(kind).first().map { it.categoryId }.sorted()

    private suspend fun login() {
        graph.session.login(stub.base(), "demo", "demo")
        // A refresh only makes sense once the gate is Ready, so a refused login fails here and not
        // later.
        assertEquals(Gate.Ready, graph.session.gate.value)
    }

    @Test
    fun syncAfterLoginStoresEveryKindWithoutTheAdultCategory() = runBlocking {
        login()
        graph.library.refreshEnabled()

        // Each kind keeps exactly two categories, so the stub's adult category is expected to be
        // dropped during the sync.
        assertEquals(listOf("1", "2"), ids("live"))
        assertEquals(listOf("10", "11"), ids("movie"))
        assertEquals(listOf("20", "21"), ids("series"))
        assertEquals(listOf("الجزيرة", "العربية"), dao.itemsInSourceOrder("live", "1").first().map { it.title })
        // recent lists the newest rows first, so the three movies come back in the order 203, 202,
        // 201.
        assertEquals(listOf("203", "202", "201"), dao.recent("movie", 10).first().map { it.refId })
        assertEquals(listOf("باب الحارة"), dao.items("series", "20").first().map { it.title })
        // Every synced row passes the filters search and the assistant read through.
        assertEquals(8, dao.searchRows().first().size)
        // Keys have the form kind:refId, and movie:999 was never synced, so only the two stored
        // keys come back.
        assertEquals(listOf("live:101", "series:301"), dao.itemsByKeys(listOf("live:101", "series:301", "movie:999")).map { it.key }.sorted())
        // Movie 202 came without facts, so it alone still waits for the detail crawl.
        assertEquals(listOf("202"), dao.moviesNeedingDetails(emptyList(), 0L, 10).map { it.refId })
    }

    @Test
    fun failedCategoryFetchKeepsTheStoredRows() = runBlocking {
        login()
        graph.library.refresh("movie")
        stub.stop()
        // The stub is already stopped, so this refresh fails, and the rows from the first refresh
        // must survive it.
        graph.library.refresh("movie")

        assertEquals(listOf("10", "11"), ids("movie"))
        assertEquals(3, dao.recent("movie", 10).first().size)
    }

    @Test
    fun emptyUnfilteredListFallsBackToOneCallPerCategory() = runBlocking {
        // Makes the unfiltered get_vod_streams call return an empty list, so the sync has to ask
        // again once per category.
        stub.listOnlyByCategory("get_vod_streams")
        login()
        graph.library.refresh("movie")

        // Keeps only the query text after the action name: empty for the unfiltered call, and a
        // category_id suffix for each call per category.
        val calls = stub.requests().filter { "action=get_vod_streams" in it }.map { it.substringAfter("get_vod_streams") }
        assertEquals(listOf("", "&category_id=10", "&category_id=11"), calls)
        assertEquals(listOf("201", "202"), dao.items("movie", "10").first().map { it.refId }.sorted())
    }
}

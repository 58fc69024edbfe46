/*
 * Exercises ModelStore's install path with the model stub. It fetches the manifest, installs
 * version 1, then proves the files work by loading the tokenizer and embedding three sentences.
 * The two space stories must score closer to each other than either does to the romance. It then
 * checks that a failed install of a newer version throws IOException and leaves version 1 in
 * place. Finally, it checks that a manifest URL serving a different body falls back to the cached
 * manifest.
 */
package shop.mashhad.tv.ai

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.mashhad.tv.core.ai.PackedVector
import shop.mashhad.tv.core.ai.TextEmbedder
import shop.mashhad.tv.core.ai.UnigramTokenizer
import shop.mashhad.tv.stubs.ModelStub

@RunWith(RobolectricTestRunner::class)
class ModelStoreTest {
    @Test
    fun installsVerifiedFilesThatEmbedAndKeepsThemWhenANewerFileIsWrong() {
        ModelStub.install()
        val store = ModelStore(ApplicationProvider.getApplicationContext(), OkHttpClient(), "https://tv-app.example/ai/manifest.json")
        val manifest = store.manifest()!!
        store.install(manifest) {}
        assertEquals(1, store.installedVersion)

        val tokenizer = store.vocabFile(1).inputStream().use { UnigramTokenizer.load(it) }
        // use closes the embedder once the block ends, even if an assertion inside it fails.
        TextEmbedder.open(store.modelFile(1).path, tokenizer, maxTokens = manifest.maxTokens).use { model ->
            val (wars, space, romance) = listOf("Star Wars. Science fiction", "Space adventure among the stars", "A wedding. Romantic comedy")
                .map { PackedVector.pack(model.embed(it)) }
            // Both bounds must hold: the space pair's dot product is above 0.3, and it beats the
            // romance pair by more than 0.2.
            assertTrue(wars.dot(space) > 0.3f && wars.dot(space) > wars.dot(romance) + 0.2f)
        }

        // Version 2's model does not match its fingerprint: it fails and version 1 stays.
        val wrong = manifest.copy(version = 2, model = manifest.model.copy(sha256 = "0".repeat(64)))
        assertThrows(IOException::class.java) { store.install(wrong) {} }
        assertEquals(1, store.installedVersion)
        assertTrue(store.isInstalled(1))

        // A body that is no manifest (here the bootstrap config) leaves the cached manifest in use.
        val portal = ModelStore(ApplicationProvider.getApplicationContext(), OkHttpClient(), "https://config.example/v1/bootstrap")
        assertEquals(manifest, portal.manifest())
    }
}

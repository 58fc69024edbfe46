/*
 * Checks that redact masks the password even after playback has put it, space and slash included,
 * into the URL path.
 */
package shop.mashhad.tv.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ProviderUrlsTest {
    @Test
    fun redactHidesAPasswordThatThePlaybackPathEncodes() {
        val url = ProviderUrls.playback("http://tv.example", "movie", "demo", "my pass/1", "7", "mkv", null)
        assertEquals("http://tv.example/movie/demo/•••/7.mkv", ProviderUrls.redact(url, "my pass/1"))
    }
}

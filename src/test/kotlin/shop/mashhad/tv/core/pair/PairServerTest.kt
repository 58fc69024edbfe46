/*
 * Starts a PairServer on loopback for each test and speaks raw HTTP/1.1 to it, on a fresh socket
 * for every request. The callback collects submitted logins in a list, so the tests can check that
 * exactly one decoded login arrives after a correct code and none arrive after wrong ones. The
 * second test depends on order: wrong attempts add up until the code expires, after which even the
 * right code is refused.
 */
package shop.mashhad.tv.core.pair

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.Socket
import java.net.URI

/** The pairing server over a real socket, as a phone's browser talks to it. */
class PairServerTest {
    private val logins = mutableListOf<PairSession.Login>()
    private val server = PairServer { logins += it }
    private val address = server.start("127.0.0.1")!!

    @After
    fun stop() = server.stop()

    private fun send(method: String, target: String, form: String = ""): String {
        val uri = URI(address.url)
        return Socket(uri.host, uri.port).use { socket ->
            val body = form.toByteArray()
            socket.getOutputStream().write(
                ("$method $target HTTP/1.1\r\nHost: ${uri.host}\r\nContent-Type: application/x-www-form-urlencoded\r\n" +
                    "Content-Length: ${body.size}\r\n\r\n").toByteArray() + body,
            )
            // readBytes reads to the end of the stream, so this returns only once the server
            // closes the connection after replying.
            socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        }
    }

    @Test
    fun phoneSignsInWithTheCodeFromTheQrLink() {
        val page = send("GET", "/?c=${address.code}")
        assertTrue(page.startsWith("HTTP/1.1 200"))
        assertTrue(page.contains("""<input type="hidden" name="code" value="${address.code}">"""))

        // The form is URL-encoded: %3A%2F%2F decodes to ://, %26 to & and + to a space, so pass
        // arrives as a&b c.
        val done = send("POST", "/", "code=${address.code}&server=http%3A%2F%2F127.0.0.1%3A8080&user=demo&pass=a%26b+c")
        assertTrue(done.contains("تم الإرسال"))
        assertEquals(listOf(PairSession.Login("http://127.0.0.1:8080", "demo", "a&b c")), logins)
    }

    @Test
    fun wrongCodesReaskMissingFieldsKeepTheCodeAndTenWrongCodesExpireIt() {
        assertTrue(send("GET", "/admin").startsWith("HTTP/1.1 404"))

        val missing = send("POST", "/", "code=${address.code}&server=s&user=&pass=p")
        // With user left blank, the server answers with the form again, and the form keeps the
        // same code in its hidden field.
        assertTrue(missing.contains("""value="${address.code}"""") && missing.contains("املأ عنوان الخادم"))

        val wrong = send("POST", "/", "code=000000&server=s&user=u&pass=p")
        assertTrue(wrong.contains("الرمز غير صحيح") && wrong.contains("""id="code""""))

        // One wrong attempt above plus eight here makes nine, so the request below is the tenth.
        repeat(8) { send("POST", "/", "code=000000&server=s&user=u&pass=p") }
        val tenth = send("POST", "/", "code=000000&server=s&user=u&pass=p")
        assertTrue(tenth.startsWith("HTTP/1.1 403") && tenth.contains("انتهت صلاحية"))
        assertTrue(send("POST", "/", "code=${address.code}&server=s&user=u&pass=p").contains("انتهت صلاحية"))
        assertTrue(logins.isEmpty())
    }
}

package shop.mashhad.tv.core.pair

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.URLDecoder

/**
 * The pairing server's own small HTTP: reads one request and writes one complete HTML page.
 */
object PairHttp {
    /** One request: the path without its query, the decoded query fields and the raw body. */
    data class Request(val method: String, val path: String, val query: Map<String, String>, val body: String)

    /** Reads the request line, the headers and a body of Content-Length bytes, or null when no request line comes. */
    fun read(input: InputStream): Request? {
        val stream = DataInputStream(input.buffered())
        val head = generateSequence { line(stream) }.takeWhile { it.isNotEmpty() }.toList()
        val parts = head.firstOrNull()?.split(" ")?.takeIf { it.size >= 2 } ?: return null
        val length = head.drop(1)
            .firstOrNull { it.startsWith("content-length:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
        val body = ByteArray(length).also { stream.readFully(it) }
        val target = parts[1]
        return Request(parts[0], target.substringBefore('?'), form(target.substringAfter('?', "")), String(body, Charsets.UTF_8))
    }

    /** Decodes an application/x-www-form-urlencoded text into its fields. */
    fun form(body: String): Map<String, String> =
        body.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /** The status line, headers and [html] as UTF-8; the connection closes after it. */
    fun response(status: Int, html: String): ByteArray {
        val body = html.toByteArray(Charsets.UTF_8)
        val reason = when (status) {
            200 -> "OK"
            400 -> "Bad Request"
            403 -> "Forbidden"
            else -> "Not Found"
        }
        val head = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Connection: close\r\n\r\n"
        return head.toByteArray(Charsets.US_ASCII) + body
    }

    /** One header line without its line end, or null at the end of the stream. */
    private fun line(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (bytes.size() == 0) null else String(bytes.toByteArray(), Charsets.UTF_8)
            if (b == '\n'.code) return String(bytes.toByteArray(), Charsets.UTF_8).trimEnd('\r')
            bytes.write(b)
        }
    }
}

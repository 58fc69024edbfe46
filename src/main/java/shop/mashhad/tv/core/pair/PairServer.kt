/*
 * Runs a short-lived HTTP server on the local network that serves the pairing form and accepts one
 * valid submission. start picks a site-local IPv4 address, binds a port, creates a fresh session
 * code and begins an accept loop. The loop hands each connection to its own thread, with at most
 * MAX_CONNECTIONS active at once. Each client thread reads a request, builds the reply under a
 * shared lock, writes it, and shuts the server down once the session reports it has been used.
 */
package shop.mashhad.tv.core.pair

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * الخادم المؤقت: يسلّم الصفحة، يستقبل نموذجًا واحدًا صحيح الرمز، ثم يُغلق نفسه.
 * لا يحفظ شيئًا بنفسه؛ يستدعي [onLogin] فقط.
 */
class PairServer(private val onLogin: (PairSession.Login) -> Unit) {
    data class Address(val url: String, val code: String) {
        /** رابط الصفحة مع الرمز في الاستعلام. */
        val qr: String get() = "$url/?c=$code"
    }

    /**
     * Serializes reply, so checks and updates on the shared session never interleave across client
     * threads.
     */
    private val lock = Any()
    private var session = PairSession(PairSession.newCode())
    /**
     * Counts client threads still running. The accept loop increments it, and each client thread
     * or a rejection decrements it.
     */
    private val active = AtomicInteger(0)

    /**
     * Volatile because start writes it on the caller's thread, while handle can call stop from a
     * client thread.
     */
    @Volatile
    private var socket: ServerSocket? = null

    /** يفتح الخادم ويُرجع عنوانه، أو null إن لم توجد شبكة محلية. */
    fun start(): Address? {
        val host = homeAddress()?.hostAddress
        return start(host)
    }

    /** يفتح الخادم على المضيف المعطى، أو يكتفي بإيقافه إن كان null. */
    fun start(host: String?): Address? {
        // Closing any previous socket ends its accept loop, so at most one server runs. A null
        // host therefore only stops the server.
        stop()
        if (host == null) return null
        // Tries ports 8970 to 8979 in order, on the wildcard address, closing each socket that
        // fails to bind. If all fail it falls back to an ephemeral port. If that also fails it
        // returns null with the server left stopped.
        val socket = PORTS.firstNotNullOfOrNull {
            ServerSocket().let { s -> runCatching { s.apply { reuseAddress = true; bind(InetSocketAddress(it)) } }.onFailure { s.close() }.getOrNull() }
        } ?: runCatching { ServerSocket(0) }.getOrNull() ?: return null
        session = PairSession(PairSession.newCode())
        this.socket = socket

        thread(isDaemon = true, name = "mashhad-pair") {
            while (!socket.isClosed) {
                // Once stop closes the socket, accept throws, getOrNull yields null and the loop
                // exits.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // حدّ صريح على الاتصالات المتزامنة.
                if (active.incrementAndGet() > MAX_CONNECTIONS) {
                    active.decrementAndGet()
                    runCatching { client.close() }
                    continue
                }
                // Both steps are wrapped in runCatching, so the count is decremented even when
                // handle throws.
                thread(isDaemon = true, name = "mashhad-pair-client") {
                    runCatching { handle(client) }
                    runCatching { client.close() }
                    active.decrementAndGet()
                }
            }
        }

        return Address("http://$host:${socket.localPort}", session.code)
    }

    fun stop() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun handle(client: Socket) {
        // Any read that waits longer than 30 seconds throws, which ends handle and frees the slot.
        client.soTimeout = 30_000
        client.tcpNoDelay = true

        // An unreadable request gets no reply; the client thread then closes the socket.
        val request = PairHttp.read(client.getInputStream()) ?: return
        val response = synchronized(lock) { reply(request) }
        client.getOutputStream().run {
            write(response)
            flush()
        }
        // الاستعمال استُهلك: لا يُقبل شيء بعده.
        if (session.used) stop()
    }

    /**
     * Order matters. The path is checked first, then an expired session, then the method. Only a
     * POST to / reaches the session.
     */
    private fun reply(request: PairHttp.Request): ByteArray {
        if (request.path != "/") return PairHttp.response(404, PairPage.closed())
        if (session.closed) return PairHttp.response(403, PairPage.closed())

        if (request.method == "GET") {
            return PairHttp.response(200, PairPage.form(request.query["c"]))
        }
        if (request.method != "POST") {
            return PairHttp.response(400, PairPage.closed())
        }

        // onLogin runs on the client thread while the lock is held. After a wrong code, reason is
        // "code", so the form is shown again with a visible code field and a warning. The code is
        // kept only when fields were missing.
        val form = PairHttp.form(request.body)
        session.accept(form).fold(
            onSuccess = {
                onLogin(it)
                return PairHttp.response(200, PairPage.done())
            },
            onFailure = {
                val reason = (it as? PairSession.PairError)?.reason
                if (session.closed) return PairHttp.response(403, PairPage.closed())
                return PairHttp.response(200, PairPage.form(form["code"]?.takeIf { reason == "missing" }, reason))
            },
        )
    }

    /** عنوان الشبكة المحلية لهذا الجهاز، دون عنوان الاسترجاع أو الواجهات الافتراضية. */
    private fun homeAddress(): Inet4Address? {
        // If enumeration fails or finds nothing, the list is empty, so the result is null and
        // start does not open a server.
        val interfaces = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        }.getOrDefault(emptyList())

        val candidates = interfaces
            .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
            .flatMap { nic ->
                nic.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress }
                    .map { nic.name to it }
            }

        // الأولوية للوايفاي/الإيثرنت، ثم أول عنوان محلي.
        return candidates.firstOrNull { (name, _) -> name.startsWith("wlan") || name.startsWith("eth") }?.second
            ?: candidates.firstOrNull()?.second
    }

    private companion object {
        val PORTS = 8970..8979
        const val MAX_CONNECTIONS = 12
    }
}

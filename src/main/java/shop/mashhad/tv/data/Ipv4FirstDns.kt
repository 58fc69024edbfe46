package shop.mashhad.tv.data

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * The system lookup with IPv4 addresses listed before IPv6 ones, so a host with a broken IPv6
 * route is reached on its first try.
 */
object Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).sortedBy { it !is Inet4Address }
}

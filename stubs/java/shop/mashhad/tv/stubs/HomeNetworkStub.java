// Stands in for the TV's home network (a wlan or eth interface with a site-local IPv4 address),
// which a test machine may lack: a Robolectric shadow whose answer to PairServer's private LAN
// lookup is this machine's loopback address. The pairing server listens on every interface, so a
// "phone" on this machine reaches it at the address the login screen shows.
package shop.mashhad.tv.stubs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "shop.mashhad.tv.core.pair.PairServer")
public class HomeNetworkStub {
    @Implementation
    protected Inet4Address homeAddress() throws UnknownHostException {
        return (Inet4Address) InetAddress.getByName("127.0.0.1");
    }
}

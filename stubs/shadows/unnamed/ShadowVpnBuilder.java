package unnamed;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (the real one needs
// Android's InetAddress and the system's VPN manager). It records the tunnel's settings and hands
// out a real file descriptor from establish(); `last` is the tunnel established most recently.
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile ShadowVpnBuilder last;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    // as on a device, one tunnel takes either an allowed or a disallowed list, not both
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        if (!disallowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        if (!allowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        last = this;
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public String toString() {
        return "addresses " + addresses + ", routes " + routes + ", excluded " + excludedRoutes + ", dns " + dnsServers
                + ", allowed " + allowedApps + ", disallowed " + disallowedApps;
    }
}

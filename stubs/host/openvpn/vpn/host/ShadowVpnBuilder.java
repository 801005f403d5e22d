/*
 * Stands in for Android's VPN system service behind VpnService.Builder, the host's part.
 * Robolectric runs the real Builder, which cannot work here: addAddress(String)/addRoute(String)
 * parse with libcore's InetAddress.parseNumericAddress (not in the JVM), and addDisallowedApplication
 * and establish() ask the "package" and "vpn_management" system services, which Robolectric lacks
 * or answers with nothing. As on the phone: only numeric addresses are accepted, an app that isn't
 * installed throws NameNotFoundException, and establish() gives the tunnel only to an app the user
 * allowed (VpnService.prepare returns null), otherwise null. The tunnel's settings are kept for the
 * host to read: getEstablishedConfig().
 */
package openvpn.vpn.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static VpnConfig establishedConfig;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        config.addresses = new ArrayList<>(ReflectionHelpers.getField(realBuilder, "mAddresses"));
        config.routes = new ArrayList<>(ReflectionHelpers.getField(realBuilder, "mRoutes"));
        establishedConfig = config;
        // The tunnel interface: a file the host holds for it.
        return ParcelFileDescriptor.open(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    /** The settings of the last tunnel established, or null before any. */
    public static VpnConfig getEstablishedConfig() {
        return establishedConfig;
    }

    public static void reset() {
        establishedConfig = null;
    }

    private static InetAddress parseNumericAddress(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}

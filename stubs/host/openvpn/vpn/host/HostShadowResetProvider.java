/*
 * Stands in for the shadow provider Robolectric's annotation processor would generate for the
 * host's own shadows: Robolectric calls @Resetter methods only through a ShadowProvider, and
 * shadows named with "shadows=" in robolectric.properties get none. This one shadows nothing
 * itself (ShadowActAPI is registered by robolectric.properties) and only resets the host's shadows
 * after every test. Found through META-INF/services/org.robolectric.internal.ShadowProvider.
 */
package openvpn.vpn.host;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import com.weltadex.dash.actclient.ShadowActAPI;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class HostShadowResetProvider implements ShadowProvider {

    // By name: a class literal would load the shadow and make every check true.
    private static final String SHADOW_ACT_API = "com.weltadex.dash.actclient.ShadowActAPI";
    private static final String SHADOW_VPN_BUILDER = "openvpn.vpn.host.ShadowVpnBuilder";

    @Override
    public void reset(ClassTracker classTracker) {
        // Nothing to reset before the shadow was first used in this sandbox.
        if (classTracker.isClassLoaded("openvpn.vpn.host.HostJobScheduler")) {
            HostJobScheduler.reset();
        }
        if (classTracker.isClassLoaded("openvpn.vpn.host.HostTrafficStats")) {
            HostTrafficStats.reset();
        }
        if (classTracker.isClassLoaded(SHADOW_ACT_API)) {
            ShadowActAPI.reset();
        }
        if (classTracker.isClassLoaded(SHADOW_VPN_BUILDER)) {
            ShadowVpnBuilder.reset();
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

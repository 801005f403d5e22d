/*
 * Stands in for Android's traffic counters as Robolectric's own shadow does, and also lets the
 * host set the bytes an app has received (TrafficStats.getUidRxBytes), which that shadow always
 * answers with -1 (unsupported). Registered with "shadows=" in robolectric.properties; reset()
 * runs after every test through HostShadowResetProvider.
 */
package openvpn.vpn.host;

import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class HostTrafficStats extends ShadowTrafficStats {
    private static final Map<Integer, Long> uidRxBytes = new HashMap<>();

    @Implementation
    protected static synchronized long getUidRxBytes(int uid) {
        Long bytes = uidRxBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes;
    }

    /** The bytes uid has received since the phone started; a lower value than before is a reset. */
    public static synchronized void setUidRxBytes(int uid, long bytes) {
        uidRxBytes.put(uid, bytes);
    }

    public static synchronized void reset() {
        uidRxBytes.clear();
    }
}

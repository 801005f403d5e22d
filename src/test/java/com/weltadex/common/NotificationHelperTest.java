/*
 * Robolectric test of NotificationHelper.notify for three product codes: one this app serves, one
 * unknown, and one known but without a screen here. The last argument is the notification id that
 * is read back from the shadow manager, and a null title falls back to VPN.
 */
package com.weltadex.common;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import openvpn.vpn.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void tapOpensTheProductsScreenOrTheAppsLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper.notify(app, "AVV", "known", null, 0, 1);
        NotificationHelper.notify(app, "XYZ", "unknown", "Title", 0, 2);
        // A known product whose screen this app doesn't have: nothing is shown.
        NotificationHelper.notify(app, "ADV", "other app", null, 0, 3);

        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification known = manager.getNotification(1);
        assertEquals("VPN", known.extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent's saved intent shows what a tap launches: the app's main screen,
        // brought forward with CLEAR_TOP and SINGLE_TOP instead of being stacked again.
        Intent open = shadowOf(known.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertNull(open.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        // Each tap opens it, not only the first.
        known.contentIntent.send();
        known.contentIntent.send();

        // An unknown code gets a launcher-style intent, ACTION_MAIN with CATEGORY_LAUNCHER, aimed
        // at the same main activity, and it keeps the given title.
        Notification unknown = manager.getNotification(2);
        assertEquals("Title", unknown.extras.getString(Notification.EXTRA_TITLE));
        open = shadowOf(unknown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertEquals(Intent.CATEGORY_LAUNCHER, open.getCategories().iterator().next());

        assertNull(manager.getNotification(3));
        // Only ids 1 and 2 are present; the screenless product added nothing.
        assertEquals(2, manager.size());
    }
}

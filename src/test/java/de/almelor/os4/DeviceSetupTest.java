/*
 * Drives the device admin, boot and network receivers by broadcast and checks hostname and
 * interface helpers. send delivers a broadcast and idles the main looper so the receivers have run
 * before the assertions. Device-owner effects are checked twice, before and after the shadow
 * DevicePolicyManager names the admin as owner. The hostname and interface checks read the host's
 * own eth0 and wlan0, so their expected values are computed from what the helpers find there.
 */
package de.almelor.os4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** J14, J15, J10 and the J11 helpers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    /**
     * User restrictions expected absent before the app is device owner and present after.
     */
    private static final String[] RESTRICTIONS = {UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS,
            UserManager.DISALLOW_ADJUST_VOLUME, UserManager.DISALLOW_APPS_CONTROL,
            UserManager.DISALLOW_FUN, UserManager.DISALLOW_UNMUTE_MICROPHONE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

    /**
     * Robolectric queues broadcast delivery on the main looper; idling it runs the receivers
     * before send returns.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enableAdmin() {
        send(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
    }

    @Test
    public void enabledAsDeviceOwnerLocksTheDeviceToTheViewer() {
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        UserManager users = app.getSystemService(UserManager.class);
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();

        // Without device ownership, enabling the admin sets no restrictions and no preferred home
        // activity.
        enableAdmin();
        for (String restriction : RESTRICTIONS) {
            assertFalse(users.hasUserRestriction(restriction));
        }
        // getPersistentPreferredActivities returns the count and fills filters and homes in step,
        // so index 0 of each describes the same entry.
        assertEquals(0, shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, app.getPackageName()));

        shadowOf(policy).setDeviceOwner(admin);
        enableAdmin();
        // As device owner, the lock-task list starts with the app's own package, followed by three
        // fixed packages in this order.
        assertArrayEquals(new String[] {app.getPackageName(), "de.cyrevia.updater", "com.zyk.ota", "com.android.settings"},
                policy.getLockTaskPackages(admin));
        for (String restriction : RESTRICTIONS) {
            assertTrue(restriction, users.hasUserRestriction(restriction));
        }
        // Exactly one persistent preferred activity is set: ViewerActivity under a filter with
        // CATEGORY_HOME.
        assertEquals(1, shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, app.getPackageName()));
        assertEquals(new ComponentName(app, ViewerActivity.class), homes.get(0));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bootCompletedEndsTheProcess() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A boot-completed broadcast kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void hostnameFollowsBuildHostManufacturerOrAndroidId() {
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // preferredHostname is empty when neither eth0 nor wlan0 has a MAC, so each expectation
        // below depends on hasMac.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String mac = NotificationBroadcastReceiver.getMACAddress("eth0");
        if (mac.isEmpty()) {
            mac = NotificationBroadcastReceiver.getMACAddress("wlan0");
        }
        boolean hasMac = !mac.isEmpty();

        // Under default build values the hostname is the Android ID as stored.
        assertEquals(hasMac ? "0123456789abcdef" : "", EthernetConfiguration.preferredHostname());
        ShadowBuild.setManufacturer("Eight");
        // With manufacturer Eight it becomes TPC1- plus the first six characters of the Android
        // ID, here 012345.
        assertEquals(hasMac ? "TPC1-012345" : "", EthernetConfiguration.preferredHostname());
        ReflectionHelpers.setStaticField(Build.class, "HOST", "zykronix.com");
        // With the other Build.HOST it uses the MAC tail instead: for aa:bb:cc:dd:ee:ff,
        // substring(12) is ee:ff, giving TPC1-eeff.
        assertEquals(hasMac ? "TPC1-" + mac.substring(12).replace(":", "").toLowerCase() : "",
                EthernetConfiguration.preferredHostname());

        ViewerActivity.setHostname("TPC1-0a1f");
        assertEquals("TPC1-0a1f", NotificationBroadcastReceiver.getHostName());
    }

    @Test
    public void networkHelpersTakeBroadcastsAndAgreeOnTheAddress() {
        Robolectric.buildActivity(ViewerActivity.class).setup();
        // setup registers a NotificationBroadcastReceiver at runtime; the test takes the first
        // registered one to read its private connected_ flag.
        NotificationBroadcastReceiver receiver = (NotificationBroadcastReceiver) shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof NotificationBroadcastReceiver)
                .findFirst().get().broadcastReceiver;
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // A CONNECTED networkInfo extra sets connected_, a broadcast without the extra leaves it
        // unchanged, and a CONNECTING extra clears it.
        send(connected);
        assertTrue((boolean) ReflectionHelpers.getField(receiver, "connected_"));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue((boolean) ReflectionHelpers.getField(receiver, "connected_"));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTING)));
        assertFalse((boolean) ReflectionHelpers.getField(receiver, "connected_"));

        String size = NotificationBroadcastReceiver.getSubnetMaskSize("eth0", true);
        String expected = "";
        if (!size.isEmpty()) {
            // The expected mask is built from the prefix length: 24 gives 0xffffffff shifted left
            // by 8 and cut to 32 bits, 0xffffff00, which prints as 255.255.255.0.
            long mask = (0xffffffffL << (32 - Integer.parseInt(size))) & 0xffffffffL;
            expected = (mask >> 24) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
        }
        assertEquals(expected, NotificationBroadcastReceiver.getSubnetMask("eth0", true));
        // An address is found exactly when a prefix length is found; an unknown interface gives an
        // empty MAC.
        assertEquals(size.isEmpty(), NotificationBroadcastReceiver.getIPAddress("eth0", true).isEmpty());
        assertEquals("", NotificationBroadcastReceiver.getMACAddress("no-such-interface0"));
    }
}

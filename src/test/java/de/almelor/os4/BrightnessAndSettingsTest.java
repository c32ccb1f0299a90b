/*
 * Checks ViewerActivity's brightness and settings helpers under Robolectric. It covers window
 * brightness clamping, the write-settings request at launch, system brightness writes that depend
 * on the write-settings app-op, and proximity settings that are clamped, broadcast and kept until
 * cleared. allowWriteSettings decides what the activity sees, so a test calls it before building
 * the activity when the launch path matters. system reads through the static
 * ViewerActivity.viewerActivity_, so it works only after an activity has been set up.
 */
package de.almelor.os4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J5, J6, J8 settings and J18. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessAndSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Switches OP_WRITE_SETTINGS for this uid and package between MODE_ALLOWED and MODE_ERRORED in
     * the shadow AppOpsManager, which is how these tests grant or deny writing system settings.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Settings.System.getInt without a default throws SettingNotFoundException for a name never
     * written, so a missing write fails the test instead of reading as zero.
     */
    private static int system(String name) throws Exception {
        return Settings.System.getInt(ViewerActivity.viewerActivity_.getContentResolver(), name);
    }

    @Test
    public void windowBrightnessIsClampedAndReadBack() {
        Robolectric.buildActivity(ViewerActivity.class).setup();
        // Window brightness is pinned to -1..1: -0.5 comes back as -1 and 2 as 1, while 0.4 passes
        // unchanged. Each getBrightness confirms that the returned value is also the one kept.
        assertEquals(-1f, Brightness.setBrightness(-0.5f), 0f);
        assertEquals(-1f, Brightness.getBrightness(), 0f);
        assertEquals(1f, Brightness.setBrightness(2f), 0f);
        assertEquals(1f, Brightness.getBrightness(), 0f);
        assertEquals(0.4f, Brightness.setBrightness(0.4f), 0f);
        assertEquals(0.4f, Brightness.getBrightness(), 0f);
    }

    @Test
    public void launchAsksForWriteSettingsAndRestartsOnlyOnceGranted() {
        // Denying before the build lets the launch see the missing permission, so the activity
        // asks for it with startActivityForResult.
        allowWriteSettings(false);
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        assertEquals(ViewerActivity.REQUEST_WRITE_SETTINGS_PERMISSON, request.requestCode);
        // Clearing the recorded starts means the later getNextStartedActivity checks see only what
        // the result handling starts.
        shadow.clearNextStartedActivities();

        // A cancelled result while the permission is still denied neither finishes the activity
        // nor starts anything.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        assertNull(shadow.getNextStartedActivity());

        // With the app-op allowed and RESULT_OK, the activity finishes and starts its own launch
        // intent again.
        allowWriteSettings(true);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadow.getNextStartedActivity());

        shadow.clearNextStartedActivities();
        // Once the permission is held, a fresh launch makes no write-settings request.
        assertNull(shadowOf(Robolectric.buildActivity(ViewerActivity.class).setup().get())
                .getNextStartedActivityForResult());
    }

    @Test
    public void systemBrightnessIsWrittenOnlyWithPermission() throws Exception {
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // Starting in automatic mode lets the test see setSystemBrightness switch the mode to
        // manual.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // Requests are clamped to 0..255: 300 is written as 255 and -5 returns 0. The value 80 is
        // stored as is, and Brightness.getSystemBrightness reads the same setting.
        assertEquals(255, activity.setSystemBrightness(300));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(255, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, activity.setSystemBrightness(-5));
        assertEquals(80, activity.setSystemBrightness(80));
        assertEquals(80, Brightness.getSystemBrightness());

        allowWriteSettings(false);
        // Without the app-op nothing is written: 200 is dropped and the call returns the stored
        // 80.
        assertEquals(80, activity.setSystemBrightness(200));
        assertEquals(80, system(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void proximitySettingsAreClampedBroadcastAndStoredUntilCleared() {
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // Each setter returns its clamped value: threshold 0..70, sensitivity 0..2, enable 0..1.
        assertEquals(0, ProximitySensor.setThresholdDistance(-5));
        assertEquals(70, ProximitySensor.setThresholdDistance(100));
        assertEquals(2, ProximitySensor.setSensitivity(5));
        assertEquals(0, ProximitySensor.setSensitivity(-1));
        assertEquals(1, ProximitySensor.setEnableProximity(3));
        assertEquals(0, ProximitySensor.setEnableProximity(-1));

        // Each setter call sends exactly one broadcast, so the six intents follow the six calls in
        // order. Index 1 carries threshold 70, index 2 sensitivity 2, and the two enable calls
        // give the ON and OFF actions.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(6, sent.size());
        assertEquals("com.example.proximitybacklight2.setThresholdDistance", sent.get(1).getAction());
        assertEquals(70, sent.get(1).getIntExtra("ThresholdDistance", -1));
        assertEquals("com.example.proximitybacklight2.setSensitivity", sent.get(2).getAction());
        assertEquals(2, sent.get(2).getIntExtra("Sensitivity", -1));
        assertEquals("zyk.intent.action.PROXIMITY_ON", sent.get(4).getAction());
        assertEquals("zyk.intent.action.PROXIMITY_OFF", sent.get(5).getAction());

        assertEquals(70, ProximitySensor.getThresholdDistance());
        assertEquals(0, ProximitySensor.getSensitivity());
        assertEquals(0, ProximitySensor.getEnableProximity());

        ProximitySensor.setSensitivity(1);
        // After clearing, sensitivity reads 0 although it was just set to 1, and the other
        // settings read their defaults: enable 1, dim timeout 15, off timeout 3000, dim brightness
        // 10.
        activity.clearSharedPreferences();
        assertEquals(0, ProximitySensor.getSensitivity());
        assertEquals(1, ProximitySensor.getEnableProximity());
        assertEquals(15, ProximitySensor.getDimTimeout());
        assertEquals(3000, ProximitySensor.getOffTimeout());
        assertEquals(10, ProximitySensor.getDimBrightness());
    }
}

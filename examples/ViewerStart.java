import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import de.almelor.os4.Natives;
import de.almelor.os4.ViewerActivity;
import de.almelor.os4.nativelib.ShadowNatives;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host does: Android launches ViewerActivity, the Qt program hands over its
 * handle, and the activity is destroyed at the end. Run it with
 * mvn test -Dtest=ViewerStart -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerStart {

    /**
     * Launches the activity first and hands over the handle afterwards, in the same order the host
     * uses.
     */
    @Test
    public void start() throws Exception {
        ActivityController<ViewerActivity> controller =
                Robolectric.buildActivity(ViewerActivity.class).create().start().resume();
        // Any native call made during launch therefore runs before a handle is set.
        Natives.setAndroidInterfaceCppObject(1);

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        System.out.println("started " + info.packageName + " " + info.versionName
                + " (" + info.getLongVersionCode() + ")");
        // The result is null when no service start was requested, which is what the "none" branch
        // covers.
        Intent updater = shadowOf(app).getNextStartedService();
        System.out.println("updater service start requested: "
                + (updater == null ? "none" : updater.getComponent().flattenToShortString()));

        System.out.println("calls that reached the native library: " + ShadowNatives.calls);

        // Tears down in lifecycle order, so destroy runs after pause and stop just as it does on a
        // device.
        controller.pause().stop().destroy();
        System.out.println("destroyed");
    }
}

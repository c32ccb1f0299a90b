/*
 * Checks under Robolectric that setting up ViewerActivity starts a service whose component is in
 * another package and registers exactly one connectivity receiver, which survives a stop and
 * restart and is removed on destroy.
 */
package de.almelor.os4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication.Wrapper;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    /**
     * Keeps only NotificationBroadcastReceiver instances whose filter holds CONNECTIVITY_ACTION,
     * so other receivers the activity or app registers do not change the counts.
     */
    private static List<Wrapper> connectivityReceivers(Application app) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof NotificationBroadcastReceiver
                        && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                .collect(Collectors.toList());
    }

    @Test
    public void startRequestsUpdaterAndRegistersReceiverUntilDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ViewerActivity> controller =
                Robolectric.buildActivity(ViewerActivity.class).setup();

        assertEquals("de.cyrevia.updater/de.cyrevia.updater.UpdateService",
                shadowOf(app).getNextStartedService().getComponent().flattenToString());
        assertEquals(1, connectivityReceivers(app).size());
        // A full pause, stop, restart and resume cycle must not add a second receiver, so the
        // count stays at one.
        controller.pause().stop().restart().resume();
        assertEquals(1, connectivityReceivers(app).size());

        // Only destroy must unregister it; stop alone left it registered above.
        controller.pause().stop().destroy();
        assertTrue(connectivityReceivers(app).isEmpty());
    }
}

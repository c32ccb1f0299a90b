/*
 * Checks which events reach the native side, read from ShadowNatives.calls, where each entry lists
 * the method name, the native handle and the arguments. @Before sets the handle before launching,
 * because the calls carry it, then clears the record so setup traffic is not counted. The sensor
 * test relaunches the activity to pick up a sensor added later, and the network test drives the
 * callback the activity registered with ConnectivityManager.
 */
package de.almelor.os4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.view.KeyEvent;

import de.almelor.os4.nativelib.ShadowNatives;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** J16, J17, J8 events and J11 callback: what reaches the Qt program's native side. */
@RunWith(RobolectricTestRunner.class)
public class NativeEventsTest {
    private static final long HANDLE = 42;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can tear down the launched activity and relaunch with a changed environment.
     */
    private ActivityController<ViewerActivity> controller;
    private ViewerActivity activity;

    @Before
    public void launch() {
        Natives.setAndroidInterfaceCppObject(HANDLE);
        controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        activity = controller.get();
        ShadowNatives.calls.clear();
    }

    /**
     * Builds one expected calls entry in the same list shape the shadow records.
     */
    private static List<Object> call(Object... call) {
        return Arrays.asList(call);
    }

    @Test
    public void f7ReachesNativeOnlyWithAHandle() {
        activity.onKeyDown(KeyEvent.KEYCODE_F7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7));
        activity.onKeyDown(KeyEvent.KEYCODE_F6, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F6));
        // F7 gives one notifyKeyEventF7 carrying the handle; F6 gives nothing.
        assertEquals(List.of(call("notifyKeyEventF7", HANDLE)), ShadowNatives.calls);

        // With handle 0 neither the key nor any of the four direct notify calls is recorded, so
        // the count stays 1.
        Natives.setAndroidInterfaceCppObject(0);
        activity.onKeyDown(KeyEvent.KEYCODE_F7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F7));
        Natives.notifyIpAddressChange("10.0.0.1");
        Natives.notifyNetworkAvailableChange();
        Natives.notifyDisplayOnChange(true);
        Natives.notifyProximityChange();
        assertEquals(1, ShadowNatives.calls.size());
    }

    @Test
    public void proximityUnderThresholdReachesNativeWhileEnabled() {
        // The sensor is added only after the first activity is destroyed, so the relaunched
        // activity is the one that finds it.
        controller.pause().stop().destroy();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowSensors.addSensor(proximity);
        Robolectric.buildActivity(ViewerActivity.class).setup();
        ProximitySensor.setThresholdDistance(35);
        // Setting the threshold and the relaunch may record calls; clearing leaves only the sensor
        // events.
        ShadowNatives.calls.clear();

        // Threshold 35: only 34 is reported, so a reading must be strictly below the threshold; 35
        // and 60 are not.
        for (float distance : new float[] {34f, 35f, 60f}) {
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
        }
        assertEquals(List.of(call("notifyProximityChange", HANDLE)), ShadowNatives.calls);

        // With proximity disabled, even a 1 cm reading adds no call.
        ProximitySensor.setEnableProximity(0);
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {1f}).build());
        assertEquals(1, ShadowNatives.calls.size());
    }

    @Test
    public void networkCallbackReportsAddressesGatewayAndLoss() throws Exception {
        ConnectivityManager.NetworkCallback callback =
                shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(7);

        // onAvailable reports availability. Of the four link addresses, only the two non-loopback
        // IPv4 ones are reported, in order: loopback and IPv6 are skipped. onLost then reports an
        // empty address.
        callback.onAvailable(network);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        link.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        link.addLinkAddress(new LinkAddress("fe80::1/64"));
        link.addLinkAddress(new LinkAddress("10.1.2.3/8"));
        link.addRoute(new RouteInfo(new IpPrefix("192.168.1.0/24"), null, null, RouteInfo.RTN_UNICAST));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), null, RouteInfo.RTN_UNICAST));
        link.addRoute(new RouteInfo(new IpPrefix("::/0"), InetAddress.getByName("fe80::1"), null, RouteInfo.RTN_UNICAST));
        link.addDnsServer(InetAddress.getByName("192.168.1.1"));
        link.addDnsServer(InetAddress.getByName("8.8.8.8"));
        callback.onLinkPropertiesChanged(network, link);
        callback.onLost(network);

        assertEquals(List.of(call("notifyNetworkAvailableChange", HANDLE),
                        call("notifyIpAddressChange", HANDLE, "192.168.1.20"),
                        call("notifyIpAddressChange", HANDLE, "10.1.2.3"),
                        call("notifyIpAddressChange", HANDLE, "")),
                ShadowNatives.calls);
        // The gateway comes from the IPv4 default route, not the IPv6 one, and DNS servers are
        // joined with commas in their order.
        assertEquals("192.168.1.1", NetworkInformation.getGateway());
        assertEquals("192.168.1.1,8.8.8.8", NetworkInformation.getDnsServers());

        // New link properties without routes clear the gateway.
        callback.onLinkPropertiesChanged(network, new LinkProperties());
        assertTrue(NetworkInformation.getGateway().isEmpty());
    }
}

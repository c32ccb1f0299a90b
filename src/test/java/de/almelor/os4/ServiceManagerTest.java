/*
 * Checks DNS-SD registration, discovery and resolution through ViewerActivity and ServiceManager,
 * with ShadowNsdManager standing in for the network. A found service is answered through resolve,
 * after which the native hook records the found flag, name, type, host, port and an attributes
 * map. RPANEL changes go to onServiceChanged and the other types to onOcaServiceChanged.
 * assertLastCall compares only a prefix of the last recorded call, so the attributes map can be
 * checked separately or left out. The restart and retry tests advance the main looper by 100 ms to
 * run delayed work.
 */
package de.almelor.os4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import de.almelor.os4.nativelib.ShadowNatives;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

/** J2, J3 and J4: DNS-SD through ViewerActivity, with ShadowNsdManager playing the network. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    /**
     * Type written with a trailing dot, while the other types in these tests begin with ._ and are
     * passed on as given.
     */
    private static final String RPANEL = "_rpanel._tcp.";
    private ViewerActivity activity;
    private ShadowNsdManager nsd;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        nsd = shadowOf((NsdManager) activity.getSystemService(NsdManager.class));
        ShadowNatives.calls.clear();
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    /** Answers the pending resolve of name/type with a host, port and one TXT attribute. */
    private void resolve(String name, String type) throws Exception {
        // Answers the newest resolve listener for name and type, so after a retry it is the
        // retried request that succeeds.
        NsdServiceInfo resolved = info(name, type);
        resolved.setHost(InetAddress.getByName("192.168.1.20"));
        resolved.setPort(4711);
        resolved.setAttribute("model", "TPC1");
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(resolved);
        listeners.get(listeners.size() - 1).onServiceResolved(resolved);
    }

    private static void assertLastCall(Object... expected) {
        List<Object> call = ShadowNatives.calls.get(ShadowNatives.calls.size() - 1);
        assertEquals(Arrays.asList(expected), call.subList(0, expected.length));
    }

    /**
     * Treats both a type never seen and one whose listeners were all removed as not discovering.
     */
    private void assertNotDiscovering(String type) {
        List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners(type);
        assertTrue(listeners == null || listeners.isEmpty());
    }

    @Test
    public void registerHandsServiceToNsdOnceAndUnregisters() {
        // Registration hands name, type, port and attributes to NsdManager, with attribute values
        // stored as bytes.
        assertTrue(activity.registerService("Desk", RPANEL, 4711, Map.of("model", "TPC1")));
        NsdManager.RegistrationListener listener = nsd.getRegistrationListener(info("Desk", RPANEL));
        NsdServiceInfo registered = nsd.getRegisteredServiceInfo(listener);
        assertEquals("Desk", registered.getServiceName());
        assertEquals(RPANEL, registered.getServiceType());
        assertEquals(4711, registered.getPort());
        assertArrayEquals("TPC1".getBytes(), registered.getAttributes().get("model"));
        // A second registration of the same name and type is refused, and so is unregistering a
        // name never registered.
        assertFalse(activity.registerService("Desk", RPANEL, 4711, null));

        assertTrue(activity.unregisterService("Desk", RPANEL));
        assertNull(nsd.getRegistrationListener(info("Desk", RPANEL)));
        assertFalse(activity.unregisterService("Nobody", RPANEL));

        activity.registerService("A", RPANEL, 1, null);
        activity.registerService("B", RPANEL, 2, null);
        // unregisterAllServices removes every registration, after which a name can be registered
        // again.
        activity.unregisterAllServices();
        assertNull(nsd.getRegistrationListener(info("A", RPANEL)));
        assertNull(nsd.getRegistrationListener(info("B", RPANEL)));
        assertTrue(activity.registerService("A", RPANEL, 1, null));
    }

    @Test
    public void discoveryReportsResolvedAndLostServicesToNative() throws Exception {
        activity.startNetworkDiscovery(RPANEL);
        activity.addServicesForDiscovery(new String[] {"._oca._tcp", "._ocasec._tcp"});
        activity.addServiceForDiscovery(RPANEL);
        // Adding a type that is already discovered does not start a second listener.
        assertEquals(1, nsd.getDiscoveryListeners(RPANEL).size());

        for (String type : new String[] {RPANEL, "._oca._tcp", "._ocasec._tcp"}) {
            String hook = type.equals(RPANEL) ? "onServiceChanged" : "onOcaServiceChanged";
            NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners(type).get(0);
            listener.onServiceFound(info("Desk", type));
            resolve("Desk", type);
            // A resolved service reports found=true with host and port, and the attributes map at
            // index 6 holds the TXT value as bytes.
            assertLastCall(hook, true, "Desk", type, "192.168.1.20", 4711);
            Map<?, ?> attributes = (Map<?, ?>) ShadowNatives.calls.get(ShadowNatives.calls.size() - 1).get(6);
            assertArrayEquals("TPC1".getBytes(), (byte[]) attributes.get("model"));

            listener.onServiceLost(info("Desk", type));
            // A lost service reports found=false with host unknown, port 0 and no attributes.
            assertLastCall(hook, false, "Desk", type, "unknown", 0, null);
        }
        // Three types with one found and one lost each give six calls.
        assertEquals(6, ShadowNatives.calls.size());
        // A loss is reported even for a service never found, with its type as received.
        nsd.getDiscoveryListeners("._oca._tcp").get(0).onServiceLost(info("Amp", "_oca._tcp."));
        assertLastCall("onOcaServiceChanged", false, "Amp", "_oca._tcp.", "unknown", 0, null);

        // Removing one type stops only that type, and stopNetworkDiscovery stops the rest.
        activity.removeServiceFromDiscovery(RPANEL);
        assertNotDiscovering(RPANEL);
        activity.stopNetworkDiscovery();
        assertNotDiscovering("._oca._tcp");
        assertNotDiscovering("._ocasec._tcp");
    }

    @Test
    public void resolvedAttributesAreReadBackAndResolvedAgain() throws Exception {
        activity.startNetworkDiscovery(RPANEL);
        nsd.getDiscoveryListeners(RPANEL).get(0).onServiceFound(info("Desk", RPANEL));
        // An attribute reads as null until the service is resolved, and also for a name never
        // found.
        assertNull(activity.getServiceAttribute("Desk", RPANEL, "model"));
        resolve("Desk", RPANEL);
        assertEquals("TPC1", activity.getServiceAttribute("Desk", RPANEL, "model"));
        assertNull(activity.getServiceAttribute("Nobody", RPANEL, "model"));
        activity.printDiscoveredServices();

        ShadowNatives.calls.clear();
        // resolveAllDiscoveredServices resolves Desk again, and resolveService resolves a service
        // never found; each answer gives one native call.
        activity.resolveAllDiscoveredServices();
        resolve("Desk", RPANEL);
        activity.resolveService("Other", "._oca._tcp");
        resolve("Other", "._oca._tcp");
        assertEquals(2, ShadowNatives.calls.size());
        assertEquals("onServiceChanged", ShadowNatives.calls.get(0).get(0));
        assertLastCall("onOcaServiceChanged", true, "Other", "._oca._tcp", "192.168.1.20", 4711);
    }

    @Test
    public void restartDropsCachedServicesOfTheTypeAndDiscoversAgain() {
        ServiceManager manager = new ServiceManager(activity);
        manager.startServiceDiscovery(new String[] {RPANEL, "._oca._tcp"});
        nsd.getDiscoveryListeners(RPANEL).get(0).onServiceFound(info("Desk", RPANEL));
        nsd.getDiscoveryListeners("._oca._tcp").get(0).onServiceFound(info("Amp", "._oca._tcp"));
        assertEquals(2, manager.getActiveDiscoveryTypes().length);

        NsdManager.DiscoveryListener old = nsd.getDiscoveryListeners(RPANEL).get(0);
        // Restarting drops tracking and cached services of that type at once while other types
        // keep theirs, and the new discovery starts only after a delay that a 100 ms idle covers.
        manager.restartDiscoveryForServiceType(RPANEL);
        assertFalse(manager.isDiscoveringServiceType(RPANEL));
        assertTrue(manager.getDiscoveredServicesByType(RPANEL).isEmpty());
        assertEquals(1, manager.getDiscoveredServicesByType("._oca._tcp").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(manager.isDiscoveringServiceType(RPANEL));
        assertEquals(1, nsd.getDiscoveryListeners(RPANEL).size());

        // The old listener's stop confirmation arriving late leaves the new discovery tracked.
        old.onDiscoveryStopped(RPANEL);
        assertTrue(manager.isDiscoveringServiceType(RPANEL));
    }

    @Test
    public void failedStartOrStopIsNotStoppedAgain() {
        for (boolean startFailed : new boolean[] {true, false}) {
            activity.startNetworkDiscovery(RPANEL);
            NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners(RPANEL).get(0);
            // The platform drops a listener whose start or stop failed.
            activity.getSystemService(NsdManager.class).stopServiceDiscovery(listener);
            if (startFailed) {
                listener.onStartDiscoveryFailed(RPANEL, NsdManager.FAILURE_INTERNAL_ERROR);
            } else {
                listener.onStopDiscoveryFailed(RPANEL, NsdManager.FAILURE_INTERNAL_ERROR);
            }
            assertNotDiscovering(RPANEL);
        }
        activity.startNetworkDiscovery(RPANEL);
        assertEquals(1, nsd.getDiscoveryListeners(RPANEL).size());
    }

    @Test
    public void resolveRefusedAsAlreadyActiveIsTriedAgain() throws Exception {
        activity.startNetworkDiscovery(RPANEL);
        nsd.getDiscoveryListeners(RPANEL).get(0).onServiceFound(info("Desk", RPANEL));
        // FAILURE_ALREADY_ACTIVE schedules a retry that runs within 100 ms and creates a second
        // resolve listener, whose answer is reported.
        nsd.getResolveListeners(info("Desk", RPANEL)).get(0)
                .onResolveFailed(info("Desk", RPANEL), NsdManager.FAILURE_ALREADY_ACTIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        resolve("Desk", RPANEL);
        assertLastCall("onServiceChanged", true, "Desk", RPANEL, "192.168.1.20", 4711);
        assertEquals(2, nsd.getResolveListeners(info("Desk", RPANEL)).size());
    }
}

/*
 * Plays the device services with local server sockets and checks what the code under test sends
 * them and what reaches the native side. Each Service binds a socket name and runs its own accept
 * thread that records the whole text of each connection, so one message equals one connection. The
 * test thread reads that record through await. @Before sets native handle 42 and launches an
 * activity with cleared shared preferences, so stored values start from their defaults. @After
 * closes every server, which makes accept throw and ends its thread.
 */
package de.almelor.os4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;

import de.almelor.os4.nativelib.ShadowNatives;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J7, J9, J12 and J13: the device services over local sockets, played by the tests. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    private final List<Service> services = new CopyOnWriteArrayList<>();

    /** Plays one device service: keeps the text of each connection it accepts. */
    private class Service extends Thread {
        final LocalServerSocket server;
        /**
         * Written by the accept thread and read by the test thread, hence a copy-on-write list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        /**
         * The name is bound before the thread starts, so a client that connects after construction
         * finds it listening.
         */
        Service(String name) throws IOException {
            server = new LocalServerSocket(name);
            services.add(this);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    LocalSocket socket = server.accept();
                    // readAllBytes waits for end of stream, so a client must close its output
                    // before its message is recorded.
                    received.add(new String(socket.getInputStream().readAllBytes()));
                    socket.close();
                }
            } catch (IOException closed) {
            }
        }

        /**
         * Polls up to 100 times at 50 ms, about five seconds, then returns the list whatever its
         * size. A shortfall therefore fails the assertEquals instead of hanging the test.
         */
        List<String> await(int count) throws InterruptedException {
            for (int i = 0; i < 100 && received.size() < count; i++) {
                Thread.sleep(50);
            }
            return received;
        }
    }

    @Before
    public void launch() {
        Natives.setAndroidInterfaceCppObject(42);
        Robolectric.buildActivity(ViewerActivity.class).setup().get().clearSharedPreferences();
    }

    @After
    public void stopServices() throws IOException {
        for (Service service : services) {
            service.server.close();
        }
    }

    @Test
    public void ethernetCommandsReachTheConfigSocketAndAreStored() throws Exception {
        // With no service listening yet, the command is refused with -1.
        assertEquals(-1, EthernetConfiguration.ethernetConfig("dhcp"));
        Service ethernet = new Service("com.zyk.ethernetconfig.localsocket");

        // Five calls follow the start, but the expected list has four entries, and the first is
        // dhcp although the explicit dhcp command was refused before the service existed.
        assertEquals("dhcp", EthernetConfiguration.getIpConfiguration());
        assertEquals("dhcp", EthernetConfiguration.getIpConfiguration());
        String fixed = "192.168.1.20,255.255.255.0,192.168.1.1,8.8.8.8";
        assertEquals(0, EthernetConfiguration.ethernetStaticIPConfiguration(fixed));
        assertEquals(fixed, EthernetConfiguration.getIpConfiguration());
        // ethernetStaticIP sends its four values joined by commas, yet getIpConfiguration still
        // returns the string stored by ethernetStaticIPConfiguration.
        EthernetConfiguration.ethernetStaticIP("10.0.0.2", "255.0.0.0", "10.0.0.1", "8.8.4.4");
        assertEquals(fixed, EthernetConfiguration.getIpConfiguration());
        EthernetConfiguration.ethernetLL();

        assertEquals(Arrays.asList("dhcp", fixed, "10.0.0.2,255.0.0.0,10.0.0.1,8.8.4.4",
                        EthernetConfiguration.ethernetLinkLocalIPAddress() + ",255.255.0.0,169.254.0.1,169.254.0.1"),
                ethernet.await(4));
        assertEquals("linklocal", EthernetConfiguration.getIpConfiguration());
    }

    @Test
    public void displayTimeoutsAndDimBrightnessAreClampedStoredAndSent() throws Exception {
        Service dim = new Service("DisplayDimTimeout");
        Service off = new Service("DisplayOffTimeout");
        Service brightness = new Service("DimBrightness");

        // Dim timeout is clamped to 10..600 and off timeout to 10..65535. The off socket also
        // hears every dim change: its expected values equal off minus dim, e.g. 3000-10=2990,
        // 65535-10=65525, 65535-600=64935 and 610-600=10.
        assertEquals(10, ProximitySensor.setDimTimeout(5));
        assertEquals(65535, ProximitySensor.setOffTimeout(100000));
        assertEquals(600, ProximitySensor.setDimTimeout(700));
        assertEquals(610, ProximitySensor.setOffTimeout(610));
        assertEquals(10, ProximitySensor.setOffTimeout(3));
        assertEquals(600, ProximitySensor.getDimTimeout());
        assertEquals(10, ProximitySensor.getOffTimeout());
        assertEquals(Arrays.asList("10", "600"), dim.await(2));
        assertEquals(Arrays.asList("2990", "65525", "64935", "10", "10"), off.await(5));

        assertEquals(50, ProximitySensor.setDimBrightness(50));
        assertEquals(10, ProximitySensor.setDimBrightness(2));
        assertEquals(Arrays.asList("50", "10"), brightness.await(2));
        // Once the brightness service is gone, the setter returns 76 but the stored value stays
        // 10.
        brightness.server.close();
        assertEquals(76, ProximitySensor.setDimBrightness(100));
        assertEquals(10, ProximitySensor.getDimBrightness());
    }

    @Test
    public void firewallCommandsReachSuServerOnlyOnTheBuildHost() throws Exception {
        Service su = new Service("su_server");
        // With the default Build.HOST nothing reaches the su socket, which the 200 ms wait gives
        // time to show.
        SuCmd.configureFirewall("192.168.1.20", "24");
        Thread.sleep(200);
        assertTrue(su.received.isEmpty());

        ReflectionHelpers.setStaticField(Build.class, "HOST", "build-host.example");
        // On the set host, eight NUL-terminated commands arrive, one per connection. They flush
        // the rules, accept the private, loopback and link-local ranges and the given address with
        // its prefix length, then set the default INPUT policy to DROP.
        SuCmd.configureFirewall("192.168.1.20", "24");
        assertEquals(Arrays.asList("iptables -F\0",
                        "su 0 iptables -A INPUT -s 10.0.0.0/8 -j ACCEPT\0",
                        "iptables -A INPUT -s 172.16.0.0/12 -j ACCEPT\0",
                        "iptables -A INPUT -s 192.168.0.0/16 -j ACCEPT\0",
                        "su 0 iptables -A INPUT -s 127.0.0.0/8 -j ACCEPT\0",
                        "iptables -A INPUT -s 169.254.0.0/16 -j ACCEPT\0",
                        "iptables -A INPUT -s 192.168.1.20/24 -j ACCEPT\0",
                        "iptables -P INPUT DROP\n\0"),
                su.await(8));
    }

    /**
     * Retries up to 51 attempts, 100 ms apart, because the activity's listener may not be bound
     * yet. Closing the output stream ends the message for the reader.
     */
    private static void sendToDisplayListener(String text) throws Exception {
        for (int attempt = 0; ; attempt++) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress("DisplayStatus.localsocket"));
                socket.getOutputStream().write(text.getBytes());
                socket.getOutputStream().close();
                return;
            } catch (IOException notListeningYet) {
                if (attempt == 50) {
                    throw notListeningYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void displayEventsOnTheirOwnConnectionsReachNative() throws Exception {
        // Each text goes over its own connection. Only DisplayOn and DisplayOff produce native
        // calls, each carrying handle 42; Hello produces none. The wait below stops at two calls
        // or after about five seconds.
        ShadowNatives.calls.clear();
        for (String text : new String[] {"Hello", "DisplayOn", "DisplayOff"}) {
            sendToDisplayListener(text);
        }
        for (int i = 0; i < 100 && ShadowNatives.calls.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(Arrays.asList("notifyDisplayOnChange", 42L, true),
                        Arrays.asList("notifyDisplayOnChange", 42L, false)),
                ShadowNatives.calls);
    }
}

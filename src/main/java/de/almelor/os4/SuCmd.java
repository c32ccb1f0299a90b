/*
 * Sends shell command strings to the reserved local socket su_server, opening one connection per
 * command, and uses them to build an inbound iptables filter. configureFirewall flushes existing
 * rules, then appends ACCEPT rules for the private, loopback and link-local ranges plus the
 * caller's subnet, and then switches the INPUT policy to DROP.
 */
package de.almelor.os4;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class SuCmd {
    public static final String TAG = "SuCmd";

    public SuCmd() {
    }

    /**
     * iptables -F removes rules but leaves chain policies unchanged, so an INPUT DROP policy set
     * earlier stays in force until ACCEPT rules are added again.
     */
    public static void flushIptables() {
        sucmd("iptables -F");
    }

    public static void configureFirewall(String localAddress, String localMask) {
        flushIptables();
        sucmd("su 0 iptables -A INPUT -s 10.0.0.0/8 -j ACCEPT");
        sucmd("iptables -A INPUT -s 172.16.0.0/12 -j ACCEPT");
        sucmd("iptables -A INPUT -s 192.168.0.0/16 -j ACCEPT");
        sucmd("su 0 iptables -A INPUT -s 127.0.0.0/8 -j ACCEPT");
        sucmd("iptables -A INPUT -s 169.254.0.0/16 -j ACCEPT");
        sucmd("iptables -A INPUT -s " + localAddress + "/" + localMask + " -j ACCEPT");
        // Set last, because a DROP policy set before the ACCEPT rules would refuse all inbound
        // traffic in between.
        sucmd("iptables -P INPUT DROP\n");
    }

    public static void sucmd(String message) {
        // Only on devices whose firmware provides the su_server socket
        if (Build.HOST.equals("build-host.example")) {

            message += (char) 0;
            Log.i(TAG, "message = " + message);
            LocalSocket sender = null;
            try {
                sender = new LocalSocket();
                LocalSocketAddress lsa = new LocalSocketAddress(
                        "su_server", LocalSocketAddress.Namespace.RESERVED);
                sender.connect(lsa);
                sender.getOutputStream().write(message.getBytes());
                sender.getOutputStream().flush();
                // Short pause after flushing, before the stream is closed. Failures are only
                // logged, so callers never learn whether a command ran; the socket is closed then
                // too.
                Thread.sleep(50);
                sender.getOutputStream().close();
            } catch (InterruptedException e) {
                Log.d(TAG, e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                try {
                    sender.close();
                } catch (IOException e2) {
                }
            }
        }
    }
}

/*
 * Configures Ethernet by writing one text command per connection to a fixed local socket: either
 * "dhcp" or a comma-separated address, mask, gateway and DNS list. The chosen mode is recorded in
 * preferences under "IpConfiguration". The preferences object is a static field set through the
 * instance method init, which must run before any static method that reads or stores the mode. The
 * code also derives a link-local address and a hostname from an interface's MAC, falling back to a
 * sysfs file and then to a hashed pseudo-MAC.
 */
package de.almelor.os4;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class EthernetConfiguration {
  private static final String TAG = "EthernetConfiguration -+-";

  private static ApplicationSharedPreferences sharedpreferences_;
  public void init(ApplicationSharedPreferences sharedpreferences) {
    sharedpreferences_ = sharedpreferences;
  }

  /**
   * With nothing stored, switches the interface to DHCP, which also stores "dhcp", so later calls
   * find the key.
   */
  public static String getIpConfiguration() {
    Pair<Integer, String> key_data = sharedpreferences_.getStringFromPreferences("IpConfiguration", "dhcp");
    if(key_data.first>0) {
      return key_data.second;
    }
    else {
      ethernetDHCP();
      return "dhcp";
    }
  }

  public static int setIpConfiguration(String flags) {
    sharedpreferences_.putStringToPreferences("IpConfiguration", flags);
    return 0;
  }

  public static int ethernetConfig(String command) {
    final LocalSocket sender = new LocalSocket();
    try {
      Log.d(EthernetConfiguration.TAG, "ethernetConfig " + command);
      sender.connect(new LocalSocketAddress("com.zyk.ethernetconfig.localsocket"));
      // getBytes uses the platform default charset, and the peer gets only the raw bytes, with no
      // terminator or length.
      sender.getOutputStream().write(command.getBytes());
      sender.getOutputStream().flush();
      // Pauses 50 ms after flushing, then closes the output stream. An interrupt here is logged
      // and the method still returns 0.
      Thread.sleep(50);
      sender.getOutputStream().close();
    } catch (InterruptedException e) {
      Log.e(EthernetConfiguration.TAG, e.getMessage());
    }
    catch (IOException e) {
      Log.e(EthernetConfiguration.TAG, "ethernetConfig exception");
      e.printStackTrace();
      // The socket is released before the failure is returned.
      try {
        sender.close();
      } catch (IOException e2) {
      }
      // Only an I/O failure, such as no listener on the socket, gives -1.
      return  -1;
    }
    return 0;
  }

  public static int ethernetDHCP() {
    int ret = ethernetConfig("dhcp");
    // The mode is stored even when sending failed. The return value tells whether the command went
    // out.
    setIpConfiguration("dhcp");
    return ret;
  }

  public static int ethernetLinkLocal() {
    StringBuilder sb = new StringBuilder(ethernetLinkLocalIPAddress());
    sb.append(",255.255.0.0,169.254.0.1,169.254.0.1");
    Log.d("ethernetLinkLocal", "-------> " + sb.toString());
    int ret = ethernetConfig(sb.toString());
    // Stores "linklocal" rather than the address, so the mode is recalled but the address is not.
    setIpConfiguration("linklocal");
    return ret;
  }

  public static int ethernetStaticIPConfiguration(String ipconfiguration) {
    int ret = ethernetConfig(ipconfiguration);
    // The whole command string is stored as the mode, so getIpConfiguration returns it exactly as
    // given.
    setIpConfiguration(ipconfiguration);
    return ret;
  }

  public static int ethernetStaticIP(String ipAddress, String subnet, String gateway, String dnsList) {
    StringBuilder sb=new StringBuilder(ipAddress);
    sb.append(",");
    sb.append(subnet);
    sb.append(",");
    sb.append(gateway);
    sb.append(",");
    sb.append(dnsList);
    return ethernetConfig(sb.toString());
  }

  public static void ethernetLL() {
    SetupLinkLocal task = new SetupLinkLocal();
    // Starts a SetupLinkLocal task, and its result is not reported back here.
    task.execute();
  }

  public static String ethernetLinkLocalIPAddress() {
    byte[] mac = EthernetConfiguration.getMACByInterface("eth0");
    if(mac != null && mac.length == 6) {
      StringBuilder sb = new StringBuilder("169.254.");
      sb.append(String.format("%d.%d", (mac[mac.length-2] & 0xff), (mac[mac.length-1] & 0xff)));
      return sb.toString();
    }

    Log.e(EthernetConfiguration.TAG, "ethernetLinkLocal: mac address of eth0 not found " + Thread.currentThread().getStackTrace()[2].getLineNumber());
    return "";
  }

  public static String preferredHostname() {
    byte[] mac = EthernetConfiguration.getMACByInterface("eth0");
    // Falls back to wlan0 only when eth0 has no six-byte MAC. A MAC is required even by the
    // branches that do not use it.
    if(mac == null || mac.length != 6) {
      Log.e(EthernetConfiguration.TAG, "ethernetLinkLocal: mac address of eth0 not found " + Thread.currentThread().getStackTrace()[2].getLineNumber());
      mac = EthernetConfiguration.getMACByInterface("wlan0");
      if(mac == null || mac.length != 6) {
        Log.e(EthernetConfiguration.TAG, "ethernetLinkLocal: mac address of wlan0 not found " + Thread.currentThread().getStackTrace()[2].getLineNumber());
        return "";
      }
    }

    StringBuilder sb = new StringBuilder("");
    if(Build.HOST.equals("zykronix.com")) {
      // On a build whose HOST matches, the name is "TPC1-" plus the last two MAC bytes as
      // lowercase hex, so a3 07 gives "TPC1-a307".
      sb.append(String.format("TPC1-%02x%02x", (mac[mac.length - 2] & 0xff), (mac[mac.length - 1] & 0xff)));
    }
    else if(Build.MANUFACTURER.equals("Eight")) {
      String id = Settings.Secure.getString(ViewerActivity.viewerActivity_.getContentResolver(), Settings.Secure.ANDROID_ID);
      // Uses the first six characters of ANDROID_ID after "TPC1-".
      sb.append("TPC1-"  + id.substring(0,6));
    }
    else {
      sb.append(Settings.Secure.getString(ViewerActivity.viewerActivity_.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
    Log.d(EthernetConfiguration.TAG, "=============== " + sb.toString());
    return sb.toString();
  }

  private static byte[] getMACByInterface(String interfaceName) {
    try {
      // Any exception, including one from a null interface enumeration, is caught below and gives
      // null.
      List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : all) {
        // Names match case-insensitively. If a matching interface's fallback also fails, the loop
        // goes on to later interfaces.
        if (nif.getName().equalsIgnoreCase(interfaceName)) {
          // Try to get the hardware address first
          byte[] macBytes = nif.getHardwareAddress();

          if (macBytes != null && macBytes.length == 6) {
            Log.d(EthernetConfiguration.TAG, "MAC address found for " + interfaceName + ": " + formatMacAddress(macBytes));
            return macBytes;
          } else {
            Log.w(EthernetConfiguration.TAG, "getHardwareAddress() returned null or invalid length for " + interfaceName);

            // Try alternative methods
            macBytes = getMACByAlternativeMethod(interfaceName);
            if (macBytes != null) {
              Log.d(EthernetConfiguration.TAG, "Alternative MAC address found for " + interfaceName + ": " + formatMacAddress(macBytes));
              return macBytes;
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e(EthernetConfiguration.TAG, "Exception getting MAC address for " + interfaceName, e);
      e.printStackTrace();
    }

    Log.w(EthernetConfiguration.TAG, "No valid MAC address found for " + interfaceName);
    return null;
  }

  // Helper method to format MAC address for logging
  private static String formatMacAddress(byte[] macBytes) {
    // For example, bytes 02 1a 2b 3c 4d 5e give "02:1a:2b:3c:4d:5e".
    if (macBytes == null || macBytes.length != 6) {
      return "invalid";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < macBytes.length; i++) {
      if (i > 0) sb.append(":");
      sb.append(String.format("%02x", macBytes[i] & 0xFF));
    }
    return sb.toString();
  }

  // Alternative method to get the MAC address when the interface does not report one
  private static byte[] getMACByAlternativeMethod(String interfaceName) {
    try {
      // Method 1: Try reading from file system (requires proper permissions)
      java.io.BufferedReader reader = new java.io.BufferedReader(
              new java.io.FileReader("/sys/class/net/" + interfaceName + "/address"));
      String macStr = reader.readLine();
      reader.close();

      // Seventeen characters fit six two-digit hex pairs and five colons. A file that reads in any
      // other form returns null here without trying the pseudo-MAC.
      if (macStr != null && macStr.length() == 17) {
        // Convert "XX:XX:XX:XX:XX:XX" to byte array
        String[] parts = macStr.split(":");
        if (parts.length == 6) {
          byte[] macBytes = new byte[6];
          for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
          }
          return macBytes;
        }
      }
      return null;
    } catch (Exception e) {
      Log.d(EthernetConfiguration.TAG, "File system MAC method failed for " + interfaceName + ": " + e.getMessage());
    }

    try {
      // Method 2: Use a generated/fake MAC based on device info (last resort)
      // Create a pseudo-MAC based on available device identifiers
      String deviceId = interfaceName +
              Settings.Secure.getString(ViewerActivity.viewerActivity_.getContentResolver(), Settings.Secure.ANDROID_ID) +
              Build.SERIAL;
      // The pseudo-MAC stays the same across calls as long as the interface name, ANDROID_ID and
      // serial stay the same.
      java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
      byte[] hash = md.digest(deviceId.getBytes());

      // Use first 6 bytes of hash as pseudo-MAC
      byte[] pseudoMac = new byte[6];
      System.arraycopy(hash, 0, pseudoMac, 0, 6);

      // Ensure it's a locally administered unicast address
      pseudoMac[0] = (byte) ((pseudoMac[0] & 0xFE) | 0x02); // Clear multicast bit, set local bit

      // For example, a first hash byte 9d becomes 9e, with the low bit cleared and the second bit
      // set.
      Log.d(EthernetConfiguration.TAG, "Generated pseudo-MAC for " + interfaceName + ": " + formatMacAddress(pseudoMac));
      return pseudoMac;
    } catch (Exception e) {
      Log.e(EthernetConfiguration.TAG, "Failed to generate pseudo-MAC: " + e.getMessage());
    }

    return null;
  }
}

/*
 * Logs each received broadcast together with eth0 link details, and offers static helpers that
 * read the MAC address, IPv4 address, subnet mask and host name of the device. onReceive first
 * runs debugIntent, which dumps the intent and, when a networkInfo extra is present, sets
 * connected_ from its state. Only after that is the IP looked up, so the flag reflects this same
 * intent. The helpers that walk NetworkInterface entries return an empty string when enumeration
 * throws.
 */
package de.almelor.os4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

 private static final String TAG = "NotificationBroadcastReceiver -+-";
	/**
	 * Set only by debugIntent from a networkInfo extra. It keeps its last value when an intent
	 * carries no such extra.
	 */
	private boolean connected_ = false;

	// logs the received intent and the current eth0 MAC and IP address
    @Override
    public void onReceive(Context context, Intent intent) {
    	debugIntent(intent, TAG);
	      
    	Log.d(TAG, "eth0 MAC: " + getMACAddress("eth0"));
    	String ip="";
    	if (connected_) {
    		ip=getIPAddress("eth0", true);
    	}
    	Log.d(TAG, "eth0 IP: " + ip);
    }
 
    private void debugIntent(Intent intent, String tag) {
    	Log.v(tag, "action: " + intent.getAction());
    	Log.v(tag, "component: " + intent.getComponent());
    	Bundle extras = intent.getExtras();
    	if (extras != null) {
    		for (String key: extras.keySet()) {
    			// A networkInfo extra updates the flag, and every key, including this one, is
    			// still logged below.
    			if (key.equals("networkInfo")) { // event ist connected or disconnected
    				// bool of connected 
    				Log.d(TAG, "key: ");
    				NetworkInfo networkInfo = (NetworkInfo) extras.get(key);
    				NetworkInfo.State curstat = networkInfo.getState();
    				// Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, clears
    				// the flag.
    				if (curstat == NetworkInfo.State.CONNECTED) {
    					connected_ = true;
    				}
    				else {
    					connected_ = false;
    				}
    				Log.d(TAG, "connected_: "+Boolean.toString(connected_));
    			}
	    		Log.v(tag, "key ["+key+"]: " + extras.get(key));
	    	}
    	}
    	else {
    		Log.v(tag, "no extras");
    	}
    }
    
    /**
     * Keeps overwriting result, so the last matching interface with a hardware address wins; a
     * null name matches every interface. Each byte becomes two uppercase hex digits and a colon,
     * and a negative byte such as -1 prints as FF. The trailing colon is then dropped, so six
     * bytes give 17 characters. Returns "" when nothing matches or enumeration throws.
     */
    public static String getMACAddress(String interfaceName) {
    	String result = "";
    	try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	 			if (mac==null) continue;
	            StringBuilder buf = new StringBuilder();
	            for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
	            // The guard stops an empty hardware address from reaching deleteCharAt(-1), which
	            // would throw; such an address yields "".
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            result = buf.toString();
	        }
    	} catch (Exception ex) { } // for now eat exceptions
    	return result;
	}    

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in enumeration order; the
     * loop filters only by loopback and address family. Returns "" when none exists or enumeration
     * throws.
     */
    public static String getIPAddress(String interfaceName, boolean useIPv4) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
	            for (InterfaceAddress addr : addrs) {
	                InetAddress inetAddr = addr.getAddress();
	                if (!inetAddr.isLoopbackAddress()) {
	                    if (inetAddr instanceof Inet4Address) {
	                        return inetAddr.getHostAddress();
	                    }
	                }

	            }
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    return "";
    }
    
    
    /**
     * Shifts an all-ones int left by the number of host bits: prefix 24 shifts by 8 to 0xFFFFFF00,
     * giving 255.255.255.0.
     */
    private static String convertToSubnetMask(int prefixLength) {
    	int  netmask = 0xffffffff;
    	netmask = netmask << (32 - prefixLength);
    	// The right shift is arithmetic, so the top byte comes out sign-extended (255 becomes -1);
    	// the & 0xff in the return restores 0..255.
    	int  nm1  = (netmask & 0xff000000) >> 24;
    	int   nm2 = (netmask & 0xff0000) >> 16;
    	int   nm3 = (netmask & 0xff00) >> 8;
    	int   nm4  = netmask & 0xff;
    	return (nm1 & 0xff) + "." + (nm2 & 0xff) + "." + (nm3 & 0xff) + "." + (nm4 & 0xff);
    }
    
    /**
     * Picks the same address as getIPAddress and converts its prefix length, logging the host name
     * on the way.
     */
    public static String getSubnetMask(String interfaceName, boolean useIPv4) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
	            for (InterfaceAddress addr : addrs) {
	                InetAddress inetAddr = addr.getAddress();
	                if (!inetAddr.isLoopbackAddress()) {
	                    if (inetAddr instanceof Inet4Address) {
	                    	Log.d(TAG, "Display Name: " + getHostName());
							return convertToSubnetMask( addr.getNetworkPrefixLength());
	                    }
	                }

	            }
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    return "";
   }
   
   /**
    * Same search as getSubnetMask, but returns the raw prefix length as text, for example "24".
    */
   public static String getSubnetMaskSize(String interfaceName, boolean useIPv4) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
	            for (InterfaceAddress addr : addrs) {
	                InetAddress inetAddr = addr.getAddress();
	                if (!inetAddr.isLoopbackAddress()) {
	                    if (inetAddr instanceof Inet4Address) {
	                    	Log.d(TAG, "Display Name: " + getHostName());
							return Integer.toString(addr.getNetworkPrefixLength());
	                    }
	                }

	            }
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    return "";
   }
   
   // get full host name from the "net.hostname" system property via Build.getString
   public static String getHostName() {
		String hostname = "";
		try {
			// Build.getString is looked up by reflection and made accessible. Any failure,
			// including a null result whose toString throws, ends in an empty host name.
			Method getString = Build.class.getDeclaredMethod("getString", String.class);
			getString.setAccessible(true);
			hostname =  getString.invoke(null, "net.hostname").toString();
		} catch (Exception ex) {
	    	Log.d(TAG, "getHostName: ");
			hostname = "";
		}
		return hostname;
   }
}

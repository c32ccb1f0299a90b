/*
 * Listens for Wi-Fi or Ethernet networks and passes changes to native code: availability, each
 * IPv4 address, and an empty address on loss. On each link change it also rebuilds the IPv4
 * default gateway and a comma-joined DNS list into static fields read by the getters.
 * registerNetworkCallback needs ViewerActivity.viewerActivity_ to be set, and the callbacks
 * swallow exceptions around their native calls.
 */
package de.almelor.os4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

public class NetworkInformation {
  private static final String TAG = "NetworkInformation -+-";

  /**
   * Written on the callback thread, each as a whole once built, and read through the getters.
   * These are null until the first link change.
   */
  private static volatile String gateway_;
  private static volatile String dnsservers_;
  public static String getGateway() {
    return gateway_;
  }
  public static String getDnsServers() {
    return dnsservers_;
  }

  private ConnectivityManager manager_;

  public void registerNetworkCallback() {
    Context context = ViewerActivity.viewerActivity_.getApplicationContext();
    manager_ = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Two transport types in one request match a network that has either transport, not only one
    // that has both.
    NetworkRequest networkRequest  = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build();
    manager_.registerNetworkCallback(networkRequest,
            new ConnectivityManager.NetworkCallback() {
              @Override
              public void onAvailable(Network network) {
                Log.d(NetworkInformation.TAG, "onAvailable " + network.toString());
                try {
                  // Reports availability without any address. Addresses are sent from
                  // onLinkPropertiesChanged.
                  Natives.notifyNetworkAvailableChange();
                }
                catch(Exception e) {
                }
              }

              @Override
              public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                Log.d(NetworkInformation.TAG, "onLinkPropertiesChanged " + network.toString() + " / " + linkProperties.toString());
                try {
                  List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                  for (LinkAddress linkAddress : linkAddresses) {
                    InetAddress address = linkAddress.getAddress();
                    // Loopback and IPv6 addresses are skipped. Each remaining IPv4 address causes
                    // its own native call, so a link with two such addresses gives two
                    // notifications.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                      Log.d(NetworkInformation.TAG, "onLinkPropertiesChanged: " + address.getHostAddress());
                      Natives.notifyIpAddressChange(address.getHostAddress());
                      Log.d(NetworkInformation.TAG, "onLinkPropertiesChanged done");
                    }
                  }
                } catch (Exception e) {
                }

                // A separate try, so that a failure in the address loop still lets the gateway and
                // DNS be updated.
                try {
                  // Built from empty so values from an earlier link do not remain. Like the
                  // addresses, only an IPv4 default route gives the gateway; without one it is "".
                  String gateway = "";
                  String dnsservers = "";
                  for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                    // If several IPv4 default routes exist, the last one listed wins.
                    if (routeInfo.isDefaultRoute() && routeInfo.getGateway() instanceof Inet4Address)
                      gateway = routeInfo.getGateway().getHostAddress();
                  }
                  for (InetAddress address : linkProperties.getDnsServers()) {
                    if(dnsservers.length() > 0) {
                      dnsservers += ",";
                    }
                    dnsservers += address.getHostAddress();
                  }
                  // The two writes are separate, so a reader may briefly see the new gateway
                  // together with the old DNS list.
                  gateway_ = gateway;
                  dnsservers_ = dnsservers;
                  Log.d(NetworkInformation.TAG, "gateway: " + gateway_);
                  Log.d(NetworkInformation.TAG, "dnsservers: " + dnsservers_);
                }
                catch(Exception e) {
                }
              }

              @Override
              public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                Log.d(NetworkInformation.TAG, "onCapabilitiesChanged " + network.toString() + " / " + capabilities.toString());
              }

              @Override
              public void onLost(Network network) {
                Log.d(NetworkInformation.TAG, "onLost " + network.toString());
                try {
                  // An empty address tells native code the network is gone. gateway_ and
                  // dnsservers_ keep their last values.
                  Natives.notifyIpAddressChange("");
                }
                catch(Exception e) {
                }
              }
            }
    );
  }

}

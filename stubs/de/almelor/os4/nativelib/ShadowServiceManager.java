package de.almelor.os4.nativelib;

import de.almelor.os4.ServiceManager;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt program's native library, which can't be had: the native service hooks of
 * ServiceManager. Each call is recorded in ShadowNatives.calls.
 */
@Implements(ServiceManager.class)
public class ShadowServiceManager {

  @Implementation
  protected int onServiceChanged(boolean added, String serviceName, String serviceType, String address, int port, Map<String, byte[]> serviceAttributes) {
    ShadowNatives.record("onServiceChanged", added, serviceName, serviceType, address, port, serviceAttributes);
    return 0;
  }

  @Implementation
  protected int onOcaServiceChanged(boolean added, String serviceName, String serviceType, String address, int port, Map<String, byte[]> serviceAttributes) {
    ShadowNatives.record("onOcaServiceChanged", added, serviceName, serviceType, address, port, serviceAttributes);
    return 0;
  }
}

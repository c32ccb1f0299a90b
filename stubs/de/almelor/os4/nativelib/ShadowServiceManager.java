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
  protected int onServiceChanged(boolean byval, String user, String servicetype, String address, int port, Map<String, byte[]> serviceAttributes) {
    ShadowNatives.record("onServiceChanged", byval, user, servicetype, address, port, serviceAttributes);
    return 0;
  }

  @Implementation
  protected int onOcaServiceChanged(boolean byval, String user, String servicetype, String address, int port, Map<String, byte[]> serviceAttributes) {
    ShadowNatives.record("onOcaServiceChanged", byval, user, servicetype, address, port, serviceAttributes);
    return 0;
  }
}

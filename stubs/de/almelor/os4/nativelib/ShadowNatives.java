package de.almelor.os4.nativelib;

import android.util.Log;

import de.almelor.os4.Natives;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt program's native library, which can't be had: the native notify methods of
 * Natives. Each call is recorded, with its name first and then its arguments, in calls, which
 * ShadowServiceManager shares.
 */
@Implements(Natives.class)
public class ShadowNatives {
  public static final List<List<Object>> calls = new CopyOnWriteArrayList<>();

  static void record(Object... call) {
    List<Object> entry = Arrays.asList(call);
    Log.d("NativeLibrary", entry.toString());
    calls.add(entry);
  }

  @Implementation
  protected static void notifyIpAddressChange(long instance, String ipAddress) {
    record("notifyIpAddressChange", instance, ipAddress);
  }

  @Implementation
  protected static void notifyNetworkAvailableChange(long instance) {
    record("notifyNetworkAvailableChange", instance);
  }

  @Implementation
  protected static void notifyDisplayOnChange(long instance, boolean on) {
    record("notifyDisplayOnChange", instance, on);
  }

  @Implementation
  protected static void notifyProximityChange(long instance) {
    record("notifyProximityChange", instance);
  }

  @Implementation
  protected static void notifyKeyEventF7(long instance) {
    record("notifyKeyEventF7", instance);
  }
}

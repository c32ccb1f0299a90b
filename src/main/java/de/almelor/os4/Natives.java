/*
 * Bridges Java events to a native object whose handle is held in a static long, set through
 * setAndroidInterfaceCppObject. Each notify wrapper passes the handle as the first argument to its
 * native twin. While the handle is 0 the event is dropped silently, so events sent before
 * registration are lost.
 */
package de.almelor.os4;

import android.util.Log;

public class Natives {
  public static final String TAG = "Natives";
  /**
   * 0 means no native object has been registered yet.
   */
  public static long androidinterface_cpp_object_ = 0;
  public static void setAndroidInterfaceCppObject(long androidinterface_cpp_object) {
    Log.d(TAG, "setting androidinterface_cpp_object");
    androidinterface_cpp_object_ = androidinterface_cpp_object;
  }

  /**
   * Removes the activity's task and then ends the VM, so System.exit(0) does not return.
   */
  public static void exitApplication() {
    ViewerActivity.viewerActivity_.finishAndRemoveTask();
    System.exit(0);
  }

  public static void notifyIpAddressChange(String ipAddress) {
    if(androidinterface_cpp_object_ != 0) {
      notifyIpAddressChange(androidinterface_cpp_object_, ipAddress);
    }
  }

  public static void notifyNetworkAvailableChange() {
    if(androidinterface_cpp_object_ != 0) {
      notifyNetworkAvailableChange(androidinterface_cpp_object_);
    }
  }

  public static void notifyDisplayOnChange(boolean on) {
    if(androidinterface_cpp_object_ != 0) {
      notifyDisplayOnChange(androidinterface_cpp_object_, on);
    }
  }

  public static void notifyProximityChange() {
    if(androidinterface_cpp_object_ != 0) {
      notifyProximityChange(androidinterface_cpp_object_);
    }
  }

  public static void notifyKeyEventF7() {
    if(androidinterface_cpp_object_ != 0) {
      notifyKeyEventF7(androidinterface_cpp_object_);
    }
  }

  /**
   * Each native method takes the stored handle first. Callers go through the wrappers above, which
   * check that the handle is set.
   */
  public static native void notifyIpAddressChange(long instance,String ipAddress);
  public static native void notifyNetworkAvailableChange(long instance);
  public static native void notifyDisplayOnChange(long instance,boolean on);
  public static native void notifyProximityChange(long instance);
  public static native void notifyKeyEventF7(long instance);
}

/*
 * Sets the device up as a kiosk when device admin is enabled. If the app is device owner, it hides
 * system UI in lock task mode, adds user restrictions, blocks screen capture, the status bar and
 * the keyguard, and makes ViewerActivity the persistent home activity. As a plain admin, nothing
 * is changed.
 */
package de.almelor.os4;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;
import android.util.Log;

public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

  private static final String TAG = "DeviceAdminReceiver";

  @Override
  public void onEnabled(Context context, Intent intent) {
    Log.i(TAG, "onEnabled");
    DevicePolicyManager devicePolicyManager = getManager(context);
    // Set some permissions, only allowed if the app is device owner
    if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
      Log.i(TAG, "onEnabled - isDeviceOwnerApp");
      ComponentName who = getWho(context);

      // No features hides all system UI while in lock task mode, including home, overview,
      // notifications and global actions.
      devicePolicyManager.setLockTaskFeatures(who, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);

      // Each restriction applies to the current user and stays in place until it is removed.
      devicePolicyManager.addUserRestriction(who, UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS);
      devicePolicyManager.addUserRestriction(who, UserManager.DISALLOW_ADJUST_VOLUME);
      devicePolicyManager.addUserRestriction(who, UserManager.DISALLOW_APPS_CONTROL);
      devicePolicyManager.addUserRestriction(who, UserManager.DISALLOW_FUN);
      devicePolicyManager.addUserRestriction(who, UserManager.DISALLOW_UNMUTE_MICROPHONE);
      
      devicePolicyManager.setScreenCaptureDisabled(who, true);
      devicePolicyManager.setStatusBarDisabled(who, true);

      // Only these four packages, this app and three others, may enter lock task mode.
      String[] packages = {context.getPackageName(),"de.cyrevia.updater","com.zyk.ota","com.android.settings"};
      devicePolicyManager.setLockTaskPackages(who, packages);

      IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
      intentFilter.addCategory(Intent.CATEGORY_HOME);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // Home intents (MAIN with HOME and DEFAULT) then resolve to ViewerActivity without a
      // chooser, also after a reboot.
      devicePolicyManager.addPersistentPreferredActivity(who, intentFilter, new ComponentName(context,ViewerActivity.class));
      devicePolicyManager.setKeyguardDisabled(who, true);
    }
  }
}

/*
 * Reads and sets screen brightness in two ways: as a per-window override on ViewerActivity's
 * window, a float from 0 to 1 or -1 for none, and as the system-wide setting, an int from 0 to 255
 * that needs write-settings permission. Every method goes through ViewerActivity.viewerActivity_,
 * which must be set first.
 */
package de.almelor.os4;

import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class Brightness {
  public static final String TAG = "BRIGHTNESS";

  public static float getBrightness() {
    WindowManager.LayoutParams lp = ViewerActivity.viewerActivity_.getWindow().getAttributes();
    // Gives -1 (BRIGHTNESS_OVERRIDE_NONE) while no override has been set.
    return lp.screenBrightness;
  }

  public static int getSystemBrightness() {
    int brightness = 0;
    try {
      brightness = Settings.System.getInt(ViewerActivity.viewerActivity_.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }
    catch (Settings.SettingNotFoundException e) {
      // If the setting is missing, the result stays 0.
      e.printStackTrace();
    }
    Log.d(Brightness.TAG, "getSystemBrightness " + Integer.toString(brightness));
    return brightness;
  }

  /**
   * @param value New brightness, float value between 0.0 and 1.0, negative to let the system decide
   * @return The applied brightness, float value between 0.0 and 1.0, or -1 for the system default
   */
  public static float setBrightness(float value) {
    /*Param value
      - 0..1 adjusts the brightness from dark to full bright
      - Negative values are mapped to BRIGHTNESS_OVERRIDE_NONE (-1): Let the system decide the brightness
     */

    if (value < 0) {
      value = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }
    else if (value > 1) {
      value = 1f;
    }

    final float brightness = value;
    // Window attributes are changed on the UI thread, and the clamped value may be returned before
    // the Runnable has run.
    ViewerActivity.viewerActivity_.runOnUiThread(new Runnable() {
      public void run() {
        Window window = ViewerActivity.viewerActivity_.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
      }
    }
    );

    // For 1.7 this returns 1.0, and for -0.3 it returns -1.
    return value;
  }

  public int setSystemBrightness(int value) {
    if (android.provider.Settings.System.canWrite(ViewerActivity.viewerActivity_)) {
      int brightness = value;
      if (value < 0) {
        brightness = 0;
      }
      else if (value > 255) {
        brightness = 255;
      }
      Log.d(Brightness.TAG, "setSystemBrightness " + Integer.toString(value));

      // Manual mode is set first so that the system applies the stored level instead of adjusting
      // it automatically. A failure here is only logged.
      if (Settings.System.putInt(ViewerActivity.viewerActivity_.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)) {
        Log.d(Brightness.TAG, "setSystemBrightness mode success " + Integer.toString(value));
      }
      if (Settings.System.putInt(ViewerActivity.viewerActivity_.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness)) {
        Log.d(Brightness.TAG, "setSystemBrightness success " + Integer.toString(value));
        return brightness;
      }
    }

    // Without permission, or when the level write fails, the stored system value is returned
    // instead of the requested one.
    return getSystemBrightness();
  }
}

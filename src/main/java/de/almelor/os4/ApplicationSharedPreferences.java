/*
 * Wraps one private preferences file, named by the TAG string, for reading and writing int and
 * string values, and commits and logs each write at once. Each read returns a pair whose first
 * element is 1 when the key exists and 0 when it does not, so callers can tell a stored value from
 * an absent one.
 */
package de.almelor.os4;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

public class ApplicationSharedPreferences {
  private static final String TAG = "SharedPreferences";

  SharedPreferences data_;

  public ApplicationSharedPreferences() {
    // Reads ViewerActivity.viewerActivity_ at construction, so that field must already be set.
    data_ = ViewerActivity.viewerActivity_.getApplicationContext().getSharedPreferences(ApplicationSharedPreferences.TAG, Context.MODE_PRIVATE);
  }

  public Pair<Integer, Integer> getIntFromPreferences(String key, int defaultValue) {
    if(data_.contains(key)) {
      int value = data_.getInt(key, 0);
      Log.d(ApplicationSharedPreferences.TAG, "reading " +  key + " " + Integer.toString(value));
      return new Pair<Integer, Integer>(1, value);
    }
    else {
      Log.d(ApplicationSharedPreferences.TAG, "no key " +  key + " " + Integer.toString(defaultValue));
      // An absent key gives (0, 0), and defaultValue appears only in the log line.
      return new Pair<Integer, Integer>(0, 0);
    }
  }

  public void putIntToPreferences(String key, int value) {
    SharedPreferences.Editor editor = data_.edit();
    editor.putInt(key, value);
    // commit writes synchronously, so the value is stored before the log line runs.
    editor.commit();
    Log.d(ApplicationSharedPreferences.TAG, "storing " +  key + " " + Integer.toString(value));
  }

  public Pair<Integer, String> getStringFromPreferences(String key, String defaultValue) {
    if(data_.contains(key)) {
      String value = data_.getString(key, "");
      Log.d(ApplicationSharedPreferences.TAG, "reading " +  key + " " + value);
      return new Pair<Integer, String>(1, value);
    }
    else {
      Log.d(ApplicationSharedPreferences.TAG, "no key " +  key + " " + defaultValue);
      return new Pair<Integer, String>(0, "");
    }
  }

  public void putStringToPreferences(String key, String value) {
    SharedPreferences.Editor editor = data_.edit();
    editor.putString(key, value);
    editor.commit();
    Log.d(ApplicationSharedPreferences.TAG, "storing " +  key + " " + value);
  }

  public void clearSharedPreferences() {
    SharedPreferences.Editor editor = data_.edit();
    editor.clear().commit();
  }
}

/*
 * Receives a broadcast and responds by ending the app's own process.
 */
package de.almelor.os4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompleteReceiver extends BroadcastReceiver {

  private static final String TAG = "BootCompleteReceiver -+-";

  private EthernetConfiguration ethernetconfiguration_;

  public void init(EthernetConfiguration ethernetconfiguration) {
    ethernetconfiguration_ = ethernetconfiguration;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG,"BootCompleteReceiver onReceive");
    // Kills the current process by its own pid, so nothing after this line runs and nothing set
    // through init survives.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}

/*
 * Runs EthernetConfiguration.ethernetLinkLocal on an AsyncTask background thread and logs any
 * exception it throws; nothing is returned, and nothing runs after completion.
 */
package de.almelor.os4;

import android.os.AsyncTask;
import android.util.Log;

class SetupLinkLocal extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... v) {
        try {
            // Exceptions are logged; other Throwables such as Errors pass on.
            EthernetConfiguration.ethernetLinkLocal();
        } catch (Exception e) {
            Log.e("SetupLinkLocal", "ethernetLinkLocal failed", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

}

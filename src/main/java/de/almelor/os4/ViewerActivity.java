/*
 * Hosts the main Qt activity and exposes device and network-service functions to Java and native
 * callers. On create it asks for system-settings write access, then builds the preference store,
 * hands it to the Ethernet and proximity helpers, registers network callbacks, starts a display
 * listener thread and creates the service manager. The service-discovery methods forward to that
 * manager, and return a default or do nothing until onCreate has created it. Each start
 * re-registers a connectivity receiver, sets the hostname and turns adb off through root shell
 * commands, then launches an external update service.
 */
package de.almelor.os4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.qtproject.qt.android.QtNativeEx;
import org.qtproject.qt.android.bindings.QtActivity;

public class ViewerActivity extends QtActivity
{
    /**
     * Set by the constructor to the latest instance, so static code and onCreate can reach the
     * activity and its application context; null until an instance exists.
     */
    public static   ViewerActivity viewerActivity_ = null;
    public static final String TAG = "ViewerActivity";

    private NotificationBroadcastReceiver receiver_;
    private EthernetConfiguration ethernetconfiguration_;
    private BootCompleteReceiver bootcompletereceiver_;
    private ProximitySensor proximitysensor_;
    private NetworkInformation networkinfo_;
    private ApplicationSharedPreferences sharedpreferences_;
    private ServiceManager serviceManager_;

    /**
     * Launch intent, kept so onActivityResult can restart the activity with the same intent.
     */
    Intent starterintent;
    public static final int REQUEST_WRITE_SETTINGS_PERMISSON = 1;

    private NsdManager nsdmanager;
    
    /**
     * Returns false when called before onCreate has created the manager, otherwise whatever the
     * manager reports.
     */
    public boolean registerService(String name, String type, int port, Map<String, String> attributes) {
        Log.d(TAG, "Service registering: "+name +" "+type+" "+port);

        if(serviceManager_!=null) {
            return serviceManager_.registerService(name, type, port, attributes);
        }
        
        return false;
    }
    
    public boolean unregisterService(String name, String type) {
        if(serviceManager_!=null) {
            return serviceManager_.unregisterService(name, type);
        }
        
        return false;
    }

    public void unregisterAllServices()
    {      
        if(serviceManager_!=null) {
            serviceManager_.unregisterAllServices();
        }
    }
    
    /**
     * Returns true even when no manager exists, so the result does not show whether discovery
     * started.
     */
    public boolean startNetworkDiscovery(String type) {
        if(serviceManager_!=null) {
            serviceManager_.startServiceDiscovery(type);
        }      
        return true;
    }
    
    public void stopNetworkDiscovery() {
        if(serviceManager_!=null) {
            serviceManager_.stopServiceDiscovery();
        }      
    }
    
    public void printDiscoveredServices() {
        if(serviceManager_!=null) {
            serviceManager_.printDiscoveredServicesSummary();
        }
    }
    
    /**
     * Makes the same manager call as startNetworkDiscovery but returns nothing.
     */
    public void addServiceForDiscovery(String type) {
        if(serviceManager_!=null) {
            serviceManager_.startServiceDiscovery(type);
        } 
    }

    public void addServicesForDiscovery(String[] types) {
        if(serviceManager_!=null) {
            serviceManager_.startServiceDiscovery(types);
        } 
    }

    /**
     * Returns true whether or not a manager was there to stop discovery.
     */
    public boolean removeServiceFromDiscovery(String type) {
        if(serviceManager_!=null) {
            serviceManager_.stopServiceDiscovery(type);
        }

        return true;
    }

    public boolean resolveService(String name, String type) {
        if(serviceManager_!=null) {
            serviceManager_.forceResolveService(name, type);
        }
        
        return true;
    }

    public void resolveAllDiscoveredServices() {
        if(serviceManager_!=null) {
            serviceManager_.resolveAllDiscoveredServices();
        }
    }

    /**
     * Null before onCreate, otherwise the manager's map of raw attribute bytes.
     */
    public Map<String, byte[]> getServiceAttributes(String name, String type) {
        if(serviceManager_!=null) {
            return serviceManager_.getServiceAttributes(name, type);
        }

        return null;
    }

    public String getServiceAttribute(String name, String type, String key) {
        if(serviceManager_!=null) {
            return serviceManager_.getServiceAttribute(name, type, key);
        }

        return null;
    }

    /**
     * Implemented in native code through JNI; each returns an int to its Java caller.
     */
    public native int onServiceResolveAnswer(boolean resolved, String name, String type, String domain, int port, Map<String, byte[]> txt);
    public native int onServiceChanged(boolean added, String name, String type, String domain, int port, Map<String, byte[]> txt);


    /**
     * Publishes this instance in viewerActivity_ before onCreate runs, which onCreate relies on.
     */
    public ViewerActivity() {
        Log.d(TAG, Integer.toString(android.os.Build.VERSION.SDK_INT));
        viewerActivity_ = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        starterintent = getIntent();
        // Without write-settings access the system screen opens, but the setup below still runs; a
        // later grant restarts the activity through onActivityResult.
        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSON);
        }
        // The preference store comes first because the Ethernet and proximity helpers take it in
        // init, and the boot receiver needs the Ethernet configuration after its init.
        sharedpreferences_ = new ApplicationSharedPreferences();
        ethernetconfiguration_ = new EthernetConfiguration();
        ethernetconfiguration_.init(sharedpreferences_);


        proximitysensor_ = new ProximitySensor();
        proximitysensor_.init(sharedpreferences_);

        networkinfo_ = new NetworkInformation();
        networkinfo_.registerNetworkCallback();

        bootcompletereceiver_ = new BootCompleteReceiver();
        bootcompletereceiver_.init(ethernetconfiguration_);

        new DisplayListenerSocket().start();

        // Goes through the static instance, which the constructor set to this activity.
        nsdmanager = (NsdManager) viewerActivity_.getApplicationContext().getSystemService(Context.NSD_SERVICE);

        serviceManager_ = new ServiceManager(this);
        
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSON:
                // Only a grant restarts the activity: finish, then start it again with the saved
                // launch intent, so onCreate runs again with access; a refusal leaves it running
                // as is.
                if (Settings.System.canWrite(this)) {
                    Log.d(TAG, "CODE_WRITE_SETTINGS_PERMISSION success");
                    finish();
                    startActivity(starterintent);
                }
                break;
        }
    }
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart:super");
        super.onStart();
        Log.d(TAG, "onStart:begin");


        // A new receiver is registered on every start, in place of the one from an earlier start;
        // the last one is unregistered in onDestroy.
        if (receiver_ != null) {
            unregisterReceiver(receiver_);
        }
        receiver_ = new NotificationBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver_, filter);


        // Both commands run through the root shell helper on every start; the hostname comes from
        // the Ethernet configuration's preferred value.
        SuCmd.sucmd("setprop net.hostname "+EthernetConfiguration.preferredHostname());
        SuCmd.sucmd("settings put global adb_enabled 0");

        // Runs after the receiver and properties are set, and blocks onStart for about half a
        // second.
        startBootloader();

        Log.d(TAG, "onStart:done"+Build.VERSION.SDK_INT);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The manager is destroyed before the superclass teardown and the receiver and sensor
        // cleanup.
        if(serviceManager_!=null) {
            serviceManager_.destroy();
        }
        super.onDestroy();
        unregisterReceiver(receiver_);
        proximitysensor_.deinit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // F7 is reported to native code and then still passed to the default handling, whose
        // result is returned.
        if (keyCode==KeyEvent.KEYCODE_F7) {
            Log.d(TAG, "KeyEvent.KEYCODE_F7");
            Natives.notifyKeyEventF7();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void clearSharedPreferences() {
        sharedpreferences_.clearSharedPreferences();
    }

    public int setSystemBrightness(int percent) {
        Log.d(TAG, "setSystemBrightness");
        // Creates a new Brightness helper per call and returns its result unchanged.
        return new Brightness().setSystemBrightness(percent);
    }

    public static void setHostname(String hostname) {
        Log.d(TAG, "setHostname");
        // Loads android.os.SystemProperties by name through Qt's class loader because it is not in
        // the public SDK; set is static, so the class object passed as receiver is ignored.
        ClassLoader classLoader = QtNativeEx.classLoader();
        try {
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method method = systemProperties.getMethod("set", String.class, String.class);
            method.invoke(systemProperties, "net.hostname", hostname);
        } catch (ClassNotFoundException ex) {
            Log.d(TAG, "ClassNotFoundException");
        } catch (NoSuchMethodException ex) {
            Log.d(TAG, "NoSuchMethodException");
        } catch (IllegalAccessException ex) {
            Log.d(TAG, "IllegalAccessException");
        } catch (InvocationTargetException ex) {
            Log.d(TAG, "InvocationTargetException");
        }
    }

    private void startBootloader() {
        Log.d(TAG, "startBootloader");
        Intent intent = new Intent();
        // Starts another package's update service by its explicit component name, as a foreground
        // service.
        intent.setComponent(new ComponentName("de.cyrevia.updater",
                "de.cyrevia.updater.UpdateService"));
        viewerActivity_.getApplicationContext().startForegroundService(intent);
        try {
            // Sleeps the calling thread, the UI thread when reached from onStart, for 500 ms; an
            // interrupt only logs its message.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.d(TAG, e.getMessage());
        }
    }
}

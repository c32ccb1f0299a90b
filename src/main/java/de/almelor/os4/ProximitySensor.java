/*
 * Passes proximity readings to native code and manages the display dim and off timeouts, dim
 * brightness, threshold, sensitivity and proximity enable flag, all kept in application
 * preferences. init stores the preferences object, loads the enable flag and registers this
 * listener on the default proximity sensor. Every static getter and setter dereferences
 * sharedpreferences_, so init must run first. Each setter clamps its argument, persists it and
 * forwards it either over a local socket through sendtoservice or as a broadcast. onSensorChanged
 * reads the static flag and cached threshold on every event.
 */
package de.almelor.os4;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;

public class ProximitySensor implements SensorEventListener {

	private final static String TAG="ProximitySensor";
    SensorManager mSensorManager;
    SensorEventListener mListener;
    private static ApplicationSharedPreferences sharedpreferences_;
    /**
     * Gates onSensorChanged, with 1 meaning enabled and 0 disabled. It is loaded by init and
     * changed by setEnableProximity.
     */
    private static int proximitySensorEnabled = 1;
    /**
     * Stays 35 until getThresholdDistance or setThresholdDistance refreshes it, so sensor events
     * never read preferences.
     */
    private static int cachedThresholdDistance_ = 35;

    private final static String ACTION_SET_PROXIMITY_ON = "zyk.intent.action.PROXIMITY_ON";
    private final static String ACTION_SET_PROXIMITY_OFF = "zyk.intent.action.PROXIMITY_OFF";

    
	public void init(ApplicationSharedPreferences sharedpreferences) {
		sharedpreferences_= sharedpreferences;
		proximitySensorEnabled = getEnableProximity();
	 	mSensorManager = (SensorManager)ViewerActivity.viewerActivity_.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
	 	// The same listener is kept in mListener for deinit, which needs init to have run because
	 	// mSensorManager starts null.
	 	mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_NORMAL);
	 	mListener=this;

	}

	public void deinit() {
		mSensorManager.unregisterListener(mListener);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {	        	
        	if (proximitySensorEnabled > 0) {
	       		// A reading below the cached threshold, for example 0 against 35, notifies native
	       		// code; equal or larger readings are ignored.
	       		if (event.values[0] < getCachedThresholdDistance()) {
		       		Natives.notifyProximityChange();
	        	}
        	}
        }
        else {
			Log.d(TAG, "Got a unhandled sensor event: " + event.sensor.getType());
       	}
	}
	
    public static int getDimTimeout() {
    	// The stored second value is used only when the pair's first element is positive;
    	// otherwise the default of 15 applies.
    	Pair<Integer,Integer> val=sharedpreferences_.getIntFromPreferences("DisplayDimTimeout", 15);
        if (val.first > 0) {
        	Log.d(TAG, "getDimTimeout " + Integer.toString(val.second));
        	return val.second;
        }
        else 
        	return 15;
    }

    /**
     * Clamps to 10..600, then sends both values, because the off timeout sent to the service is
     * relative to dimming. With a stored off timeout of 3000 and a request of 5, dim becomes 10
     * and 2990 is sent, with a floor of 10.
     */
    public static int setDimTimeout(int timeout_s) {
    	if (timeout_s < 10)
    		timeout_s = 10;
    	else if (timeout_s > 600)
    		timeout_s = 600;
    	
    	Log.d(TAG, "setDimTimeout " + Integer.toString(timeout_s));
    	sharedpreferences_.putIntToPreferences("DisplayDimTimeout", timeout_s);

    	sendtoservice("DisplayDimTimeout", Integer.toString(timeout_s));
    	
    	int timeout_off=getOffTimeout()-timeout_s;
    	if (timeout_off < 10)
    		timeout_off = 10;
    	
    	sendtoservice("DisplayOffTimeout", Integer.toString(timeout_off));
    	
    	return timeout_s;
    }

    public static int getDimBrightness() {
    	Pair<Integer,Integer> val=sharedpreferences_.getIntFromPreferences("DimBrightness", 10);
        if (val.first > 0) {
        	return val.second;
        }
        else 
        	return 10;
    }

    public static int setDimBrightness(int brightness_p) {
    	
    	if (brightness_p < 10)
    		brightness_p = 10;
    	else if (brightness_p > 76)
    		brightness_p = 76;
    	
    	// The clamped brightness (10..76) is stored only when the socket write succeeds, but it is
    	// returned either way.
    	if (sendtoservice("DimBrightness", Integer.toString(brightness_p))) {
    		sharedpreferences_.putIntToPreferences("DimBrightness", brightness_p);
    	}
    	return brightness_p;
    }

    public static int getOffTimeout() {
    	Pair<Integer,Integer> val=sharedpreferences_.getIntFromPreferences("DisplayOffTimeout", 3000);
        if (val.first > 0) {
        	return val.second;
        }
        else 
        	return 3000;
    }

    public static int setOffTimeout(int timeout_s) {
    	// Read first so the relative value sent below uses the current dim timeout: 20 with a dim
    	// of 15 gives 5, which is raised to 10.
    	int timeout_dim = getDimTimeout();

    	if (timeout_s < 10)
    		timeout_s = 10; 
    	else if (timeout_s > 65535)
    		timeout_s = 65535;
    	
    	// Stores the absolute value and, like setDimTimeout, sends the service the time after
    	// dimming: off timeout minus dim timeout, at least 10.
    	sharedpreferences_.putIntToPreferences("DisplayOffTimeout", timeout_s);
    	int timeout_off = timeout_s - timeout_dim;
    	if (timeout_off < 10)
    		timeout_off = 10;
    	sendtoservice("DisplayOffTimeout", Integer.toString(timeout_off));
    	return timeout_s;
    }

    public static int getCachedThresholdDistance() {
        return cachedThresholdDistance_;
    }
	
    /**
     * The current cache is the default, so a missing entry leaves the cache unchanged.
     */
    public static int getThresholdDistance() {
    	int valueDefault=cachedThresholdDistance_;
    	Pair<Integer,Integer> val=sharedpreferences_.getIntFromPreferences("ThresholdDistance", valueDefault);
        if (val.first > 0) {
        	cachedThresholdDistance_ = val.second;
        }
        return cachedThresholdDistance_;
    }

    /**
     * Clamps to 0..70, broadcasts, persists and updates the cache, so the next sensor event uses
     * the new threshold.
     */
    public static int setThresholdDistance(int distance) {
    	if (distance < 0)
    		distance = 0;
    	else if (distance > 70)
    		distance = 70;

    	Intent intent = new Intent();
    	intent.setAction("com.example.proximitybacklight2.setThresholdDistance");
    	intent.putExtra("ThresholdDistance",distance);
    	ViewerActivity.viewerActivity_.getApplicationContext().sendBroadcast(intent);
    	sharedpreferences_.putIntToPreferences("ThresholdDistance", distance);
    	cachedThresholdDistance_ = distance;
    	return distance;
    }

    public static int getSensitivity() {
    	Pair<Integer,Integer> val=sharedpreferences_.getIntFromPreferences("Sensitivity", 0);
        if (val.first > 0) {
        	return val.second;
        }
        else 
        	return 0;
    }

    public static int setSensitivity(int sensitivity) {
    	if (sensitivity < 0)
    		sensitivity = 0;
    	else if (sensitivity > 2)
    		sensitivity = 2;
    	Intent intent = new Intent();
    	intent.setAction("com.example.proximitybacklight2.setSensitivity");
    	intent.putExtra("Sensitivity",sensitivity);
    	ViewerActivity.viewerActivity_.getApplicationContext().sendBroadcast(intent);
    	sharedpreferences_.putIntToPreferences("Sensitivity", sensitivity);
    	return sensitivity;
    }

    public static int getEnableProximity() {
    	Pair<Integer,Integer> val=sharedpreferences_.getIntFromPreferences("EnableProximity", 1);
        if (val.first > 0) {
        	return val.second;
        }
        else 
        	return 1;
    }
    
    
    /**
     * Any positive argument becomes 1 and anything else 0. The matching ON or OFF action is
     * broadcast, and the flag changes before the value is persisted.
     */
    public static int setEnableProximity(int enableProximity_) {
    	if (enableProximity_ > 0)
    		enableProximity_ = 1;
    	else 
    		enableProximity_ = 0;

    	if (enableProximity_ > 0) {
        	ViewerActivity.viewerActivity_.getApplicationContext().sendBroadcast(new Intent(ACTION_SET_PROXIMITY_ON));
        	Log.d(TAG, "setEnableProximity " + enableProximity_);
    	}
    	else {
	    	ViewerActivity.viewerActivity_.getApplicationContext().sendBroadcast(new Intent(ACTION_SET_PROXIMITY_OFF));
        	Log.d(TAG, "setEnableProximity " + enableProximity_);
    	}
    	proximitySensorEnabled=enableProximity_;
    	sharedpreferences_.putIntToPreferences("EnableProximity", enableProximity_);
    	return enableProximity_;
    }
    
    /**
     * Connects to a socket named after the setting in the reserved local namespace and writes the
     * value in the platform default charset. Returns true only if the connect, write, flush and
     * close all complete; an interrupt or IOException is logged and yields false.
     */
    private static boolean sendtoservice(String servicename, String value) {
    	LocalSocket tempclient = new LocalSocket();
    	try {
    		Log.d(TAG, "start sendtoservice " +servicename+" " +value );
    		tempclient.connect(new LocalSocketAddress(servicename,LocalSocketAddress.Namespace.RESERVED));
            tempclient.getOutputStream().write(value.getBytes());
            tempclient.getOutputStream().flush();
            Thread.sleep(50); // short delay before closing the socket
            tempclient.getOutputStream().close();
            tempclient.close();
    		Log.v(TAG, "finished sendtoservice " +servicename+" " +value );
    		return true;
    	}
    	catch (InterruptedException e) {
    		Log.d(TAG, e.getMessage());
    	}
    	catch (IOException e) {
			Log.d(TAG,"error writing " +servicename+" " +value );
    	}
    	// A failed send still releases the socket.
    	try {
    		tempclient.close();
    	}
    	catch (IOException e) {
    	}
    	return false;
    	
    }
}

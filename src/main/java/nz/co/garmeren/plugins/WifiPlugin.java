/*
 * Exposes three Cordova actions for Wi-Fi weighing devices: discovering them, initialising one and
 * terminating one. execute hands each call to the Cordova thread pool, and doExecute dispatches on
 * the action name and answers through the callback with keepCallback set. Discovery enables Wi-Fi,
 * waits on m_lock for a scan-results broadcast or the timeout, then asks both device handlers to
 * discover. Initialise and terminate pick a handler by substrings of the device ID and leave their
 * outcome in the initialiseSuccess and terminateSuccess fields, which doExecute reads straight
 * after the call on the same thread.
 */
package nz.co.garmeren.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.List;

import nz.co.garmeren.mobile.wifi.Wifi;
import nz.co.garmeren.mobile.wifi.device.WifiDevice;
import nz.co.garmeren.mobile.wifi.device.WifiDeviceFactory;
import nz.co.garmeren.mobile.wifi.device.xr5000.TruTestXR5000;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiPlugin extends CordovaPlugin {
    /**
     * The thread id is read once, when the class is initialised, so every log line carries that
     * same id whichever thread logs it.
     */
    private static String TAG = "(" + Thread.currentThread().getId() + ") WifiPlugin";

    public static final String DISCOVER_DEVICES = "discoverDevices";
    public static final String INITIALISE_DEVICE = "initialiseDevice";
    public static final String TERMINATE_DEVICE = "terminateDevice";

    /**
     * 30 × 1000 = 30000 ms, used both as the scan wait and as the timeout passed to the device
     * handlers.
     */
    private static final int WIFI_TIMEOUT = 30 *1000;
    WifiDeviceFactory wifiDeviceFactory;

    /**
     * Both handlers are built once in the constructor and reused for every action on this plugin
     * instance.
     */
    WifiDevice truTest_xr5000;
    WifiDevice gallagher_tsi2;

    /**
     * Monitor shared by the scan receiver and discoverDevices, guarding scanComplete.
     */
    private Object m_lock = new Object();
    private boolean scanComplete = false;
    /**
     * Outcomes of the last initialise or terminate call, read by doExecute after that call
     * returns.
     */
    private boolean initialiseSuccess = false;
    private boolean terminateSuccess = false;

    public WifiPlugin() {
        wifiDeviceFactory = new WifiDeviceFactory();
        truTest_xr5000 = wifiDeviceFactory.getDevice("XR5000");
        gallagher_tsi2 = wifiDeviceFactory.getDevice("TSi2");
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "Action: " + action);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Pool threads are reused, and Looper.prepare throws if the thread already has a
                // Looper, so it is prepared only on the first run per thread.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                doExecute(action, args, callbackContext);
            }
        });

        return true;
    }

    private boolean doExecute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            PluginResult result;
            if (DISCOVER_DEVICES.equals(action)) {
                JSONArray discovered = discoverDevices();

                result = new PluginResult(PluginResult.Status.OK, discovered);
                // keepCallback leaves the JavaScript callback open, so later results can still be
                // delivered through it.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
            else if (INITIALISE_DEVICE.equals(action)) {
                JSONObject networkStatus = initialiseDevice(args);

                if (initialiseSuccess)
                {
                    result = new PluginResult(PluginResult.Status.OK, networkStatus);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
                else
                {
                    // terminateDevice expects [credentials object, device ID] but initialise
                    // received [device ID]; for example ["XR5000-7"] becomes [networkStatus,
                    // "XR5000-7"]. The ID is copied to index 1 before index 0 is overwritten, or
                    // it would be lost. With more than one argument the array goes through
                    // unchanged.
                    if (args.length() == 1)
                    {
                        args.put(1, args.get(0));
                        args.put(0, networkStatus);
                    }
                    terminateDevice(args);
                    
                    result = new PluginResult(PluginResult.Status.ERROR);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }
            else if (TERMINATE_DEVICE.equals(action)) {
                terminateDevice(args);

                result = new PluginResult(terminateSuccess ? PluginResult.Status.OK : PluginResult.Status.ERROR);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        } catch (Exception e) {
            // Any exception, including a JSONException from malformed args, ends in an ERROR
            // result; execute ignores the false return.
            Log.e(TAG + ": doExecute", e.toString() + " / " + e.getMessage() + "\n " + e.getStackTrace(), e);
            PluginResult r = new PluginResult(PluginResult.Status.ERROR);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return false;
        }

        return true;
    }

    private JSONArray discoverDevices() throws JSONException, UnknownHostException, InterruptedException {
        JSONArray discoveredDevices = new JSONArray();
        WifiManager wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Wifi.ensureWifiEnabled(wifiManager);
        // Runs on the main thread when the scan finishes, setting the flag and waking the waiting
        // pool thread.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                synchronized (m_lock) {
                    scanComplete = true;
                    m_lock.notifyAll();
                }
            }
        };

        // Cleared before registering, so a true left by an earlier scan cannot count as this
        // scan's completion.
        scanComplete = false;
        cordova.getActivity().registerReceiver(receiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
            synchronized (m_lock) {
                // Returns on notify or after WIFI_TIMEOUT; only scanComplete tells which one
                // happened.
                m_lock.wait(WIFI_TIMEOUT);
            }
        // Unregistered on both outcomes, so no receiver stays registered after a timeout.
        cordova.getActivity().unregisterReceiver(receiver);

        // After a timeout the empty array is returned and neither handler is asked to discover.
        if (scanComplete) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // The XR5000 search runs only when scan results are non-null, while the TSi2 search
            // runs whenever the scan completed.
            if(scanResults != null) {
                discoveredDevices = Wifi.appendJSONArray(discoveredDevices, truTest_xr5000.discover(wifiManager, WIFI_TIMEOUT));
            }
            discoveredDevices = Wifi.appendJSONArray(discoveredDevices, gallagher_tsi2.discover());
        }

        return discoveredDevices;
    }

    /**
     * An ID matching neither family leaves initialiseSuccess false and returns an empty object,
     * which doExecute handles as a failure. For example, "TW-3 unit" goes to the Gallagher
     * handler, and "ID5000 A" goes to the XR5000 handler.
     */
    private JSONObject initialiseDevice(JSONArray deviceDetails) throws Exception {
        JSONObject returnValue = new JSONObject();
        String deviceID = deviceDetails.getString(0);
        initialiseSuccess = false;
        if (deviceID.contains("XR5000") || deviceID.contains("ID5000"))
        {
            initialiseSuccess = truTest_xr5000.initialise(deviceID, cordova, WIFI_TIMEOUT);
            if (initialiseSuccess)
            {
                // The cast requires the factory to return a TruTestXR5000 for "XR5000"; otherwise
                // a ClassCastException reaches doExecute's catch.
                returnValue = ((TruTestXR5000)truTest_xr5000).getNetworkStatus();
            }
        }
        else if (deviceID.contains("TSi2") || deviceID.contains("TW-1") || deviceID.contains("TW-3") || deviceID.contains("TWR-1") || deviceID.contains("TWR-5"))
        {
            initialiseSuccess = gallagher_tsi2.initialise(WIFI_TIMEOUT);
        }

        return returnValue;
    }

    /**
     * params[0] must be a JSON object of SSID credentials and params[1] the device ID; an ID
     * matching neither family leaves terminateSuccess false.
     */
    private void terminateDevice(JSONArray params) throws Exception {
        JSONObject ssidCredentials = params.getJSONObject(0);
        String deviceID = params.getString(1);
        terminateSuccess = false;
        if (deviceID.contains("XR5000") || deviceID.contains("ID5000"))
        {
            terminateSuccess = truTest_xr5000.terminate(cordova, ssidCredentials);
        }
        else if (deviceID.contains("TSi2") || deviceID.contains("TW-1") || deviceID.contains("TW-3") || deviceID.contains("TWR-1") || deviceID.contains("TWR-5"))
        {
            terminateSuccess = gallagher_tsi2.terminate();
        }
    }
}

package nz.co.garmeren.mobile.wifi.device;

import android.net.wifi.WifiManager;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementations keep the timeout, SSID and Cordova instance passed to an overload in fields, so
 * they also apply to later calls that take none. Discovery failures are logged and yield an empty
 * array rather than an exception. Despite its name, networkId in initialise is stored as the Wi-Fi
 * SSID.
 */
public interface WifiDevice {
    // Discover Network Connected Wifi Devices
    // 
    // @Parameters
    // none
    // 
    // @Return
    // JSONArray: array of wifi station JSONObject(s)
    public JSONArray discover();

    // Discover Network Wifi Devices, overloaded method
    // 
    // @Parameters
    // timeout: milliseconds
    // 
    // @Return
    // JSONArray: array of wifi station JSONObject(s)
    public JSONArray discover( int timeout );

    // Discover Network Wifi Devices, overloaded method
    // 
    // @Parameters
    // wifiManager: a valid WifiManager instance
    // 
    // @Return
    // JSONArray: list of network stations
    public JSONArray discover( WifiManager wifiManager );

    // Discover Network Wifi Devices, overloaded method
    // 
    // @Parameters
    // wifiManager: a valid WifiManager instance
    // timeout: milliseconds
    // 
    // @Return
    // JSONArray: list of network stations
    public JSONArray discover( WifiManager wifiManager, int timeout );

    // Initialise Instance
    // 
    // @Parameters
    // timeout: milliseconds
    // 
    // @Return
    // boolean: success
    public boolean initialise( int timeout );

    // Initialise Instance, overloaded method
    // 
    // @Parameters
    // networkId: control parameter for initialisation
    // cordova: instance of CordovaInterface
    // timeout: milliseconds
    // 
    // @Return
    // boolean: success
    public boolean initialise( String networkId, CordovaInterface cordova, int timeout );

    // Terminate Instance
    // 
    // @Parameters
    // none
    // 
    // @Return
    // boolean: success
    public boolean terminate();

    // Terminate Instance, overloaded method
    // 
    // @Parameters
    // cordova: instance of CordovaInterface
    // networkId: control parameter to identify instance
    // 
    // @Return
    // boolean: success
    public boolean terminate( CordovaInterface cordova, JSONObject networkId );

}

/*
 * Finds and joins devices by Wi-Fi SSID rather than by sockets. discover filters the WifiManager's
 * scan results for SSIDs containing either of two markers and reports each one with a fixed
 * address. initialise switches the phone to the chosen SSID through Wifi.switchNetwork and keeps
 * the result as networkId, while terminate passes the stored networkDetails to
 * Wifi.restoreNetwork. A WifiManager must first be supplied through a discover overload, and the
 * details only arrive through the two-argument terminate.
 */
package nz.co.garmeren.mobile.wifi.device.xr5000;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import nz.co.garmeren.mobile.wifi.Wifi;
import nz.co.garmeren.mobile.wifi.device.WifiDevice;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class TruTestXR5000 implements WifiDevice {
    private static String TAG = "TruTestXR5000";

    private int timeout = 30 * 1000;
    private String wifiSSID = null;
    private CordovaInterface cordova;
    private WifiManager wifiManager;
    private JSONObject networkDetails;
    private JSONObject networkId;

    private Object m_lock = new Object();
    private boolean m_scanComplete = false;

    @Override
    public JSONArray discover() {
        JSONArray networks = new JSONArray();

        try {
            // Reads the results of the last scan without starting a new one; if no WifiManager was
            // set, the exception is caught and an empty array is returned.
            List<ScanResult> results = wifiManager.getScanResults();

            for ( ScanResult network : results ) {
                Log.d( TAG, "Wifi network: " + network.SSID + " available" );

                // This is a substring match, so an SSID such as "Shed-XR5000-2" also qualifies.
                if ( ( network.SSID.contains( "XR5000" ) ) || ( network.SSID.contains( "ID5000" ) ) ) {
                    JSONObject device = new JSONObject();
                    device.put( "name", network.SSID );
                    // Every matching device gets the same fixed address.
                    device.put( "address", "192.168.8.1" );
                    device.put( "wifiSSID", network.SSID );
                    device.put( "accessMethod", "Wifi" );

                    networks.put( device );

                }
            }

        } catch( Exception e ) {
            Log.e( TAG +": discover", e.toString() + " / " + e.getMessage() + "\n " + e.getStackTrace(), e );
        }

        return networks;
    }

    @Override
    public JSONArray discover( int timeout ) {
        // The timeout is only used later by initialise.
        this.timeout = timeout;
        return discover();

    }

    @Override
    public JSONArray discover( WifiManager wifiManager ) {
        this.wifiManager = wifiManager;
        return discover();

    }

    @Override
    public JSONArray discover( WifiManager wifiManager, int timeout ) {
        this.wifiManager = wifiManager;
        this.timeout = timeout;

        return discover();

    }

    public boolean initialise() {
        try {
            // The SSID, cordova and timeout come from the three-argument initialise; the SSID is
            // null until that overload runs.
            networkId = Wifi.switchNetwork( wifiSSID, cordova, timeout );

        } catch( Exception e ) {
            Log.e( TAG +": initialise", e.toString() + " / " + e.getMessage() + "\n " + e.getStackTrace(), e );
            networkId = null;

            return false;
        }

        // A null result from switchNetwork counts as failure just like an exception does.
        return ( networkId != null );
    }

    @Override
    public boolean initialise( int timeout ) {
        this.timeout = timeout;
        return initialise();
    }

    @Override
    public boolean initialise( String wifiSSID, CordovaInterface cordova, int timeout ) {
        this.wifiSSID = wifiSSID;
        this.cordova = cordova;
        this.timeout = timeout;
        return initialise();
    }

    @Override
    public boolean terminate() {
        try {
            Wifi.restoreNetwork( cordova, this.networkDetails );
            return true;

        } catch( Exception e ) {
            Log.e( TAG +": terminate", e.toString() + " / " + e.getMessage() + "\n " + e.getStackTrace(), e );

            return false;

        }

    }

    @Override
    public boolean terminate( CordovaInterface cordova, JSONObject networkDetails ) {
        this.cordova = cordova;
        // Stored before delegating, because terminate() reads only the field.
        this.networkDetails = networkDetails;
        return terminate();

    }

    public JSONObject getNetworkStatus() {
        // Returns the value from the last initialise, which is null after a failure or before any
        // call.
        return networkId;

    }
}

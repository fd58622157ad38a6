/*
 * Stand-in for the Android Wi-Fi system's part, which Robolectric does not do: after startScan()
 * the access points of the devices data file become the scan results and
 * SCAN_RESULTS_AVAILABLE_ACTION is broadcast; after enableNetwork() and reconnect() the phone is
 * on that network and NETWORK_STATE_CHANGED_ACTION is broadcast. As on a phone, the broadcasts
 * come a moment later. Not part of the product.
 */
package nz.co.garmeren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class WifiSystem extends ShadowWifiManager {

    /** Puts the phone on the data file's "connected" network, as it is before the app runs. */
    static void join(JSONObject wifi) {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && wifi.has("connected")) {
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"" + wifi.optString("connected") + "\"";
            manager.enableNetwork(manager.addNetwork(home), true);
            manager.reconnect();
        }
    }

    @Implementation
    protected boolean startScan() {
        List<ScanResult> found = new ArrayList<>();
        JSONObject wifi = CordovaHost.devices.optJSONObject("wifi");
        JSONArray accessPoints = wifi == null ? null : wifi.optJSONArray("accessPoints");
        for (int i = 0; accessPoints != null && i < accessPoints.length(); i++) {
            found.add(ShadowScanResult.newInstance(accessPoints.optString(i), "02:00:00:00:00:0" + i, "[ESS]", -50, 2412));
        }
        setScanResults(found);
        broadcastLater(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return true;
    }

    @Implementation
    protected boolean reconnect() {
        WifiConfiguration network = getWifiConfiguration(getLastEnabledNetwork().first);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setNetworkId(network.networkId);
        shadow.setSSID(network.SSID.replace("\"", ""));
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        setConnectionInfo(info);
        broadcastLater(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        return true;
    }

    private static void broadcastLater(Intent intent) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }).start();
    }
}

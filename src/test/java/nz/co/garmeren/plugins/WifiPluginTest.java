/*
 * Runs WifiPlugin through a CordovaHost whose wifi section sets the network the phone is on, the
 * access points a scan finds and the beacon string. It checks the phone's network through
 * WifiManager. Initialise returns a JSON state object, which terminate takes back as its first
 * argument together with the SSID. The TSi2 and TWR-1 tests use Tsi2Beacon for the scale's side.
 */
package nz.co.garmeren.plugins;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

import nz.co.garmeren.mobile.wifi.device.tsi2.GallagherTSi2;
import nz.co.garmeren.stubs.CordovaHost;
import nz.co.garmeren.stubs.Tsi2Beacon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Wi-Fi jobs as the app calls them, against the stand-in Wi-Fi system and TSi2/TW beacon. */
@RunWith(RobolectricTestRunner.class)
public class WifiPluginTest {
    private CordovaHost host;

    private List<String> call(String action, String args) throws Exception {
        return host.call("WifiPlugin", action, args);
    }

    private CordovaHost open(String beacon) throws Exception {
        return open(beacon, "HomeNet");
    }

    private CordovaHost open(String beacon, String connected) throws Exception {
        // HomeNet, XR5000-1234 and ID5000-77 are the scan results, and the beacon string sets what
        // the scale announces.
        host = new CordovaHost().open(new JSONObject().put("wifi", new JSONObject().put("connected", connected)
                .put("accessPoints", new org.json.JSONArray(Arrays.asList("HomeNet", "XR5000-1234", "ID5000-77"))).put("beacon", beacon)));
        return host;
    }

    private static String phoneNetwork() {
        // Android returns the SSID wrapped in double quotes, hence the quoted expectations.
        return ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
    }

    @After
    public void close() throws InterruptedException {
        host.close();
    }

    @Test
    public void discoverListsScanResultsAndTheBeaconingScale() throws Exception {
        open("GGL-TW3 beacon");
        assertEquals(singletonList("OK [{\"name\":\"XR5000-1234\",\"address\":\"192.168.8.1\",\"wifiSSID\":\"XR5000-1234\",\"accessMethod\":\"Wifi\"},"
                + "{\"name\":\"ID5000-77\",\"address\":\"192.168.8.1\",\"wifiSSID\":\"ID5000-77\",\"accessMethod\":\"Wifi\"},"
                + "{\"name\":\"TW-3\",\"address\":\"127.0.0.1:15001\",\"wifiSSID\":\"TW-3\",\"accessMethod\":\"Wifi\"}]"), call("discoverDevices", "[]"));
    }

    @Test
    public void xr5000InitialiseSwitchesNetworkAndTerminateRestoresIt() throws Exception {
        open("GGL-TW1");
        List<String> initialised = call("initialiseDevice", "[\"XR5000-1234\"]");
        // Starting from HomeNet, the state records that Wi-Fi was on and the id of the network to
        // return to.
        assertEquals(singletonList("OK {\"wifiEnabled\":true,\"currentNetworkId\":0}"), initialised);
        assertEquals("\"XR5000-1234\"", phoneNetwork());
        assertEquals(singletonList("OK OK"), call("terminateDevice", "[" + initialised.get(0).substring(3) + ",\"XR5000-1234\"]"));
        assertEquals("\"HomeNet\"", phoneNetwork());
    }

    @Test
    public void aSavedNetworkIsReusedAndBeingOnItAlreadyIsRestoredCleanly() throws Exception {
        open("GGL-TW1", "XR5000-1234");
        // Already on the scale's network, no network id is recorded, so terminate has no network
        // to switch back to.
        assertEquals(singletonList("OK {\"wifiEnabled\":true}"), call("initialiseDevice", "[\"XR5000-1234\"]"));
        assertEquals(singletonList("OK OK"), call("terminateDevice", "[{\"wifiEnabled\":true},\"XR5000-1234\"]"));
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiConfiguration home = new android.net.wifi.WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        // HomeNet is added as a saved network and joined, so the next initialise records id 1 to
        // restore.
        manager.enableNetwork(manager.addNetwork(home), true);
        manager.reconnect();
        assertEquals(singletonList("OK {\"wifiEnabled\":true,\"currentNetworkId\":1}"), call("initialiseDevice", "[\"XR5000-1234\"]"));
        assertEquals("\"XR5000-1234\"", phoneNetwork());
        // Two configured networks means the scale's saved entry was reused instead of added again.
        assertEquals(2, manager.getConfiguredNetworks().size());
    }

    @Test
    public void aQuietTsi2LeavesItsPortFreeForTheNextTry() throws Exception {
        // The host is closed straight away, before the quiet tries below.
        open("GGL-TW1").close();
        GallagherTSi2 tsi2 = new GallagherTSi2();
        assertEquals(0, tsi2.discover(300).length());
        // Both tries fail within 300 ms, and the later initialise can succeed only if they left
        // the port free.
        assertFalse(tsi2.initialise(300));
        Tsi2Beacon beacon = new Tsi2Beacon("GGL-TW1");
        beacon.start();
        try {
            assertTrue(tsi2.initialise(2000));
            assertTrue(tsi2.terminate());
        } finally {
            // Interrupting and then joining stops the beacon thread even when an assertion fails.
            beacon.interrupt();
            beacon.join();
        }
    }

    @Test
    public void twr1InitialiseShakesHandsAndTerminateEndsTheSession() throws Exception {
        open("GGL-TWR1");
        assertEquals(singletonList("OK {}"), call("initialiseDevice", "[\"TWR-1\"]"));
        // The beacon records each answer it gives: * and # during the handshake, then X when
        // terminate ends the session.
        assertEquals(Arrays.asList("*", "#"), Tsi2Beacon.answers);
        assertEquals(singletonList("OK OK"), call("terminateDevice", "[{},\"TWR-1\"]"));
        assertEquals(Arrays.asList("*", "#", "X"), Tsi2Beacon.answers);
    }

    @Test
    public void anUnknownDeviceFailsInitialisation() throws Exception {
        open("GGL-TW1");
        // A name that matches no supported device fails initialise with a plain error.
        assertEquals(singletonList("ERROR Error"), call("initialiseDevice", "[\"Toaster\"]"));
    }
}

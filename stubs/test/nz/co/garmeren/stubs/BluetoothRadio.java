/*
 * Stand-in for the phone's Bluetooth radio: when discovery starts, the devices in range (the
 * devices data file's "bluetooth" list) are found a moment later, each with an ACTION_FOUND
 * broadcast, then ACTION_DISCOVERY_FINISHED is broadcast. Not part of the product.
 */
package nz.co.garmeren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class BluetoothRadio extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean startDiscovery() {
        super.startDiscovery();
        new Thread(() -> {
            try {
                Thread.sleep(100);
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                JSONArray inRange = CordovaHost.devices.optJSONArray("bluetooth");
                for (int i = 0; inRange != null && i < inRange.length(); i++) {
                    JSONObject entry = inRange.getJSONObject(i);
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(entry.getString("address"));
                    shadowOf(device).setName(entry.getString("name"));
                    send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
                Thread.sleep(100);
                cancelDiscovery();
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return true;
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}

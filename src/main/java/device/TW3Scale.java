/*
 * Identifies a TW-3 scale by a non-null Bluetooth name starting with "tw-3" in any case, reported
 * as "TW3"; all else is inherited from TwxScale.
 */
package device;

import android.bluetooth.BluetoothDevice;

public class TW3Scale extends TwxScale {

    @Override
    protected boolean deviceMatches(BluetoothDevice bluetoothDevice) {
        String name = bluetoothDevice.getName();

        if(name == null) {
            return false;
        }

        return name.toLowerCase().startsWith("tw-3");
    }

    @Override
    public String getName() {
        return "TW3";
    }
}

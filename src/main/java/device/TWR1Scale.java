/*
 * Identifies a TWR-1 scale by a non-null Bluetooth name starting with "twr-1" in any case,
 * reported as "TWR1"; all else is inherited from TwxScale.
 */
package device;

import android.bluetooth.BluetoothDevice;

public class TWR1Scale extends TwxScale {

    @Override
    protected boolean deviceMatches(BluetoothDevice bluetoothDevice) {
        String name = bluetoothDevice.getName();

        if(name == null) {
            return false;
        }

        return name.toLowerCase().startsWith("twr-1");
    }

    @Override
    public String getName() {
        return "TWR1";
    }

}

/*
 * Matches a device whose Bluetooth name, when present, starts with twr-5 in any letter case, and
 * reports itself as TWR5.
 */
package device;

import android.bluetooth.BluetoothDevice;

public class TWR5Scale extends TwxScale {

	public TWR5Scale() {
		super();
	}

	@Override
	protected boolean deviceMatches(BluetoothDevice device) {
		String name = device.getName();
		return name != null && name.toLowerCase().startsWith("twr-5");
	}

	@Override
	public String getName() {
		return "TWR5";
	}
	
}

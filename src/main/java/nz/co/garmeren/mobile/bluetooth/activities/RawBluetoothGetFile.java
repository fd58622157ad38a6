/*
 * Base for file-download activities that drive their own Bluetooth exchange. load asks the plugin
 * for a ConnectedThread bound to this activity, the MAC address, the UUID and the device, then
 * lets the plugin's Bluetooth object run the activity with that device's validator. Subclasses
 * supply the commands and the response handling.
 */
package nz.co.garmeren.mobile.bluetooth.activities;

import java.util.UUID;

import nz.co.garmeren.mobile.bluetooth.ConnectedThread;
import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.plugins.BluetoothPlugin;

public abstract class RawBluetoothGetFile extends Activity implements GetFile {

	public RawBluetoothGetFile(DeviceCommand startCommand) {
		super(startCommand);
	}

	public RawBluetoothGetFile(DeviceCommand startCommand,
			SupportedDevices targetDevice) {
		super(startCommand, targetDevice);
	}

	public RawBluetoothGetFile(DeviceCommand startCommand, String startArguments) {
		super(startCommand, startArguments);
	}

	public void load(String macAddress, UUID uuid, SupportedDevices deviceName, int wait, BluetoothPlugin plugin) throws Exception {
		ConnectedThread connectedThread = plugin.getConnectedThread(macAddress, uuid, this, deviceName);
		// Optional pause in milliseconds before the exchange, skipped when wait is zero or
		// negative.
		if(wait > 0) Thread.sleep(wait);
		// The connected thread is cancelled once doActivity returns or throws.
		try {
			plugin.getBluetooth().doActivity(this, deviceName.getValidator(), connectedThread, deviceName);
		} finally {
			connectedThread.cancel();
		}
	}
	
}

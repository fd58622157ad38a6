/*
 * Base for file-listing activities. load obtains a ConnectedThread for this activity from the
 * plugin and has the plugin's Bluetooth object run the exchange with the given device's validator,
 * with no delay before it starts. Subclasses supply the commands and the reply parsing.
 */
package nz.co.garmeren.mobile.bluetooth.activities;

import java.util.UUID;

import nz.co.garmeren.mobile.bluetooth.ConnectedThread;
import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.plugins.BluetoothPlugin;

public abstract class RawBluetoothGetFileNames extends Activity implements GetFileNames {

	public RawBluetoothGetFileNames(DeviceCommand startCommand) {
		super(startCommand);
	}

	public RawBluetoothGetFileNames(DeviceCommand startCommand,
			SupportedDevices targetDevice) {
		super(startCommand, targetDevice);
	}

	public RawBluetoothGetFileNames(DeviceCommand startCommand, String startArguments) {
		super(startCommand, startArguments);
	}
	
	public RawBluetoothGetFileNames(DeviceCommand startCommand, String startArguments, SupportedDevices targetDevice) {
		super(startCommand, startArguments, targetDevice);
	}

	public void load(String macAddress, UUID uuid, SupportedDevices deviceName, BluetoothPlugin plugin) throws Exception {
		// The activity's own target device, which getLastCommandString uses for CRC, is set by the
		// constructor and not by this deviceName argument.
		ConnectedThread connectedThread = plugin.getConnectedThread(macAddress, uuid, this, deviceName);
		// The validator and the target come from the same deviceName, so they always belong to one
		// device.
		// Cancelled once doActivity returns or throws.
		try {
			plugin.getBluetooth().doActivity(this, deviceName.getValidator(), connectedThread, deviceName);
		} finally {
			connectedThread.cancel();
		}
	}
	
}

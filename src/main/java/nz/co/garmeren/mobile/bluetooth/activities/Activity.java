/*
 * Base for a command-and-response exchange with a device, in which startActivity builds the first
 * request from the start command. Subclasses then judge each reply with
 * isExpectedResponseForLastCommand and pick the next request with getNextCommandForResponse,
 * updating lastCommand and lastArguments so getLastCommandString can rebuild the latest request.
 * finishActivity and interrupt both set the flag that hasFinished reports.
 */
package nz.co.garmeren.mobile.bluetooth.activities;

import android.util.Log;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.TrutestConstants;

public abstract class Activity {
	
	boolean finishedActivity = false;
	private DeviceCommand startCommand = null;
	private String startArguments = null;
	private boolean interrupted = false;
	protected DeviceCommand lastCommand = null;
	protected String lastArguments = null;
	public String TAG = "AbstractActivity";
	private SupportedDevices targetDevice;

	public Activity(DeviceCommand startCommand, String startArguments,
			SupportedDevices targetDevice) {
		super();
		this.startCommand = startCommand;
		this.startArguments = startArguments;
		// Seeding the last command with the start command lets getLastCommandString rebuild the
		// opening request before any reply arrives.
		this.lastCommand = startCommand;
		this.lastArguments = startArguments;
		this.targetDevice = targetDevice;
	}

	public Activity(DeviceCommand startCommand) {
		// Constructors that take no device default the target to XR3000.
		this(startCommand, null, SupportedDevices.XR3000);
	}
	
	public Activity(DeviceCommand startCommand, SupportedDevices targetDevice) {
		this(startCommand, null, targetDevice);
	}

	public Activity(DeviceCommand startCommand, String startArguments) {
		this(startCommand, startArguments, SupportedDevices.XR3000);
	}

	public boolean hasFinished() {
		return finishedActivity;
	}
	
	/**
	 * The CRC choice comes from the caller here, whereas getLastCommandString takes it from the
	 * target device.
	 */
	public String startActivity(boolean useCRC){
		return startCommand.createDeviceRequestCommand(startArguments, useCRC);
	}
	
	public abstract String getNextCommandForResponse(String response);
	
	public abstract boolean isExpectedResponseForLastCommand(String response);

	public void finishActivity() {
		Log.i("MARTIN", "Activity finished");
		this.finishedActivity = true;
	}

	public void interrupt() {
		Log.i("MARTIN", "Activity interrupted");
		interrupted = true;
		// Also marks the activity finished, so anything polling hasFinished stops as well.
		this.finishedActivity = true;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setTargetDevice(SupportedDevices device) {
		this.targetDevice = device;
	}

	public SupportedDevices getTargetDevice() {
		return this.targetDevice;
	}

	public DeviceCommand getLastCommand(){
		return lastCommand;
	}

	public String getLastCommandString() {
		if(lastCommand != null){
			return lastCommand.createDeviceRequestCommand(lastArguments, targetDevice.isCRC());
		}
		return null;
	}

	protected boolean lastCommandWas(DeviceCommand command) {
		return (command != null && command.equals(lastCommand))
				|| (command == null && lastCommand == null);
	}

	protected boolean isEmptyResponse(String response) {
		// A null reply does not count as empty, while "", "[]" and the CRC form do, with case
		// ignored.
		return response != null
				&& (response.isEmpty()
						|| TrutestConstants.EMPTY_RESPONSE.equalsIgnoreCase(response)
						|| TrutestConstants.EMPTY_RESPONSE_WITH_CRC
								.equalsIgnoreCase(response));
	}
	
	public boolean isConnectActivity(){
		return false;
	}
}

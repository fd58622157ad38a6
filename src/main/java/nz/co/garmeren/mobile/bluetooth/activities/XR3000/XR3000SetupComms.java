/*
 * Runs connection setup as a fixed chain of five commands: turn on acknowledge, set the baud rate,
 * turn on error checking, turn off carriage returns and turn off the reference field.
 * isExpectedResponseForLastCommand accepts a reply only when it equals ACK.
 * getNextCommandForResponse picks the next command from lastCommand and stores it back, so each
 * reply is checked against the command just built. After the fifth command it finishes the
 * activity and returns null.
 */
package nz.co.garmeren.mobile.bluetooth.activities.XR3000;

import android.util.Log;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.activities.Activity;
import nz.co.garmeren.mobile.responseprocessor.ExpectedResponse;

public class XR3000SetupComms extends Activity {

	/**
	 * The baud rate passed as the argument of SET_BAUD_RATE; it is a string because it goes
	 * straight into the command arguments.
	 */
	private static String BAUD = "38400";
	
	public XR3000SetupComms() {
		super(DeviceCommand.TURN_ON_ACKNOWLEDGE);
		TAG = "XR3000SetupComms";
	}

	@Override
	public boolean isExpectedResponseForLastCommand(String response) {
		// Stays false when lastCommand matches none of the five setup commands.
		boolean expectedResponse = false;
		
		if(lastCommandWas(DeviceCommand.TURN_ON_ACKNOWLEDGE)) {
			expectedResponse = response.equals(ExpectedResponse.ACK);
		} else if(lastCommandWas(DeviceCommand.SET_BAUD_RATE)) {
			expectedResponse = response.equals(ExpectedResponse.ACK);
		} else if(lastCommandWas(DeviceCommand.TURN_ON_ERROR_CHECKING)) {
			expectedResponse = response.equals(ExpectedResponse.ACK);
		} else if(lastCommandWas(DeviceCommand.TURN_OFF_CARRAIGE_RETURNS)) {
			expectedResponse = response.equals(ExpectedResponse.ACK);
		} else if(lastCommandWas(DeviceCommand.TURN_OFF_REFERENCE_FIELD)) {
			expectedResponse = response.equals(ExpectedResponse.ACK);
		}
		
		return expectedResponse;
	}

	@Override
	public String getNextCommandForResponse(String response) {

		Log.v(TAG + ".setupDevice()", "response: '" + response + "', lastCommand: '"
				+ lastCommand + "', hasFinished: '" + hasFinished() + "'");

		DeviceCommand command = null;
		String commandArguments = null;

		// Once finished, command stays null and null is returned.
		if (!hasFinished()) {
			if (lastCommandWas(DeviceCommand.TURN_ON_ACKNOWLEDGE)) {
				command = DeviceCommand.SET_BAUD_RATE;
				commandArguments = XR3000SetupComms.BAUD; 
			} else if (lastCommandWas(DeviceCommand.SET_BAUD_RATE)) {
				command = DeviceCommand.TURN_ON_ERROR_CHECKING;
			} else if (lastCommandWas(DeviceCommand.TURN_ON_ERROR_CHECKING)) {
				command = DeviceCommand.TURN_OFF_CARRAIGE_RETURNS;
			} else if (lastCommandWas(DeviceCommand.TURN_OFF_CARRAIGE_RETURNS)) {
				command = DeviceCommand.TURN_OFF_REFERENCE_FIELD;
			} else if (lastCommandWas(DeviceCommand.TURN_OFF_REFERENCE_FIELD)) {
				// The last reply ends setup with no further command, so command stays null.
				this.finishActivity();
			}
		} else {
			Log.v(TAG, "have finished setup Device activity.");
		}

		// Set even when null, so a finished activity no longer matches any setup step.
		lastCommand = command;
		lastArguments = commandArguments;

		return command != null ? command
				.createDeviceRequestCommand(commandArguments) : null;
	}
	
	@Override
	protected boolean isEmptyResponse(String response) {
		// Empty text, "[]" and "[`FB41]" count as empty in any letter case; null does not.
		return response != null && (response.isEmpty() 
			|| "[]".equalsIgnoreCase(response) || "[`FB41]".equalsIgnoreCase(response));
	}
	
	@Override
	public boolean isConnectActivity() {
		return true;
	}

}

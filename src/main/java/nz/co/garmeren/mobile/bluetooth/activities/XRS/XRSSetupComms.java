/*
 * Runs a fixed four-step setup sequence against a device when connecting. Each reply is checked
 * against ExpectedResponse.ACK, and each accepted reply moves to the next command:
 * acknowledgements on, baud rate set to 115200, error checking on, then carriage returns off.
 * After that last step the activity finishes. isConnectActivity reports it as a connect step.
 */
package nz.co.garmeren.mobile.bluetooth.activities.XRS;

import android.util.Log;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.activities.Activity;
import nz.co.garmeren.mobile.responseprocessor.ExpectedResponse;

public class XRSSetupComms extends Activity {
    private static String BAUD = "115200";

    public XRSSetupComms() {
        super(DeviceCommand.TURN_ON_ACKNOWLEDGE);
        TAG = "XRSSetupComms";
    }

    @Override
    public boolean isExpectedResponseForLastCommand(String response) {
        boolean isExpexcted = false;
        // Every step accepts only the same ACK reply, and a reply after any other command is never
        // accepted.
        if (lastCommandWas(DeviceCommand.TURN_ON_ACKNOWLEDGE)) {
            isExpexcted = response.equals(ExpectedResponse.ACK);
        } else if (lastCommandWas(DeviceCommand.SET_BAUD_RATE)) {
            isExpexcted = response.equals(ExpectedResponse.ACK);
        } else if (lastCommandWas(DeviceCommand.TURN_ON_ERROR_CHECKING)) {
            isExpexcted = response.equals(ExpectedResponse.ACK);
        } else if (lastCommandWas(DeviceCommand.TURN_OFF_CARRAIGE_RETURNS)) {
            isExpexcted = response.equals(ExpectedResponse.ACK);
        }
        return isExpexcted;
    }

    @Override
    public String getNextCommandForResponse(String response) {
        Log.v(TAG + ".setupDevice()", "response: '" + response + "', lastCommand: '" + lastCommand + "', hasFinished: '" + hasFinished() + "'");

        DeviceCommand nextCommand = null;
        String nextArguments = null;

        if (hasFinished()) {
            Log.v(TAG, "have finished setup Device activity.");
        } else if (lastCommandWas(DeviceCommand.TURN_ON_ACKNOWLEDGE)) {
            nextCommand = DeviceCommand.SET_BAUD_RATE;
            // The baud rate is the only step in the sequence sent with an argument.
            nextArguments = BAUD;
        } else if (lastCommandWas(DeviceCommand.SET_BAUD_RATE)) {
            nextCommand = DeviceCommand.TURN_ON_ERROR_CHECKING;
        } else if (lastCommandWas(DeviceCommand.TURN_ON_ERROR_CHECKING)) {
            nextCommand = DeviceCommand.TURN_OFF_CARRAIGE_RETURNS;
        } else if (lastCommandWas(DeviceCommand.TURN_OFF_CARRAIGE_RETURNS)) {
            // This is the last step, so no command is queued, lastCommand becomes null and null is
            // returned.
            finishActivity();
        }

        lastCommand = nextCommand;
        lastArguments = nextArguments;

        return (nextCommand != null) ? nextCommand.createDeviceRequestCommand(nextArguments) : null;
    }

    @Override
    protected boolean isEmptyResponse(String response) {
        // A non-null reply counts as empty when it is blank, "[]" or the other fixed marker,
        // ignoring case. Null is never empty here.
        return (response != null) && (response.isEmpty() || "[]".equalsIgnoreCase(response) || "[`FB41]".equalsIgnoreCase(response));
    }

    @Override
    public boolean isConnectActivity() {
        return true;
    }
}

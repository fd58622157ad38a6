package nz.co.garmeren.mobile.bluetooth.activities.XRS2;

import android.util.Log;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.Activity;
import nz.co.garmeren.mobile.responseprocessor.ExpectedResponse;

/**
 * This activity setups the communications with the raw bluetooth port on
 * the XRS2 device
 *
 *
 */
public class XRS2SetupComms extends Activity
{

    /**
     * Sent as the argument of SET_BAUD_RATE.
     */
    private static String BAUD =   "57600";

    /**
     * Default constructor
     */
    public XRS2SetupComms()
    {
        // Acknowledgements are turned on first, so every later step except the session count can
        // require an ACK reply.
        super(DeviceCommand.TURN_ON_ACKNOWLEDGE, null, SupportedDevices.XRS2);
        TAG = "XRS2SetupComms";
    }

    /**
     * Method that checks to see if the response from the device is an expected response for the last operation.
     *
     * @param response received from the device
     * @return boolean true if the response were an expected response for the last command.
     */
    @Override
    public boolean isExpectedResponseForLastCommand(String response)
    {
        boolean appropriate = false;

        Log.i(TAG, "***** Response:  '" + response + "'");
        // response must be non-null, because equals and matches are called on it directly.
        if (lastCommandWas(DeviceCommand.TURN_ON_ACKNOWLEDGE))
        {
            appropriate = response.equals(ExpectedResponse.ACK);
        }
        else if (lastCommandWas(DeviceCommand.SET_BAUD_RATE))
        {
            appropriate = response.equals(ExpectedResponse.ACK);
        }
        else if (lastCommandWas(DeviceCommand.TURN_ON_ERROR_CHECKING))
        {
            appropriate = response.equals(ExpectedResponse.ACK);
        }
        else if (lastCommandWas(DeviceCommand.TURN_OFF_CARRAIGE_RETURNS))
        {
            appropriate = response.equals(ExpectedResponse.ACK);
        }
        else if (lastCommandWas(DeviceCommand.GET_SESSION_COUNT))
        {
            // Any non-empty single-line reply passes, and the count itself is not parsed.
            appropriate = response.matches("^.+");
        }

        Log.i(TAG, "***** Response Appropriate:  '" + appropriate + "'");
        return appropriate;
    }

    /**
     * Processes the 'responseFromDevice' from an Operation and determines the appropriate follow up command to issue to continue this activity.
     * If we have come to th end of this activity Null is returned.
     *
     * @param responseFromDevice response from the device, which is to be used to determine the next operation in the activity
     * @return the next command to send to the device, or null if there is none
     */
    @Override
    public String getNextCommandForResponse(String responseFromDevice)
    {
        Log.v(TAG + ".setupDevice()", "response: '" + responseFromDevice + "', lastCommand: '" + lastCommand + "', hasFinished: '" + hasFinished() + "'");

        DeviceCommand command = null;
        String commandArgs = null;

        if (!hasFinished())
        {
            // The order is fixed: acknowledge, baud rate, error checking, carriage returns off,
            // session count, then finish. Each reply only advances to the next command.
            if (lastCommandWas(DeviceCommand.TURN_ON_ACKNOWLEDGE))
            {
                command = DeviceCommand.SET_BAUD_RATE;
                commandArgs = BAUD;
            }
            else if (lastCommandWas(DeviceCommand.SET_BAUD_RATE) )
            {
                command = DeviceCommand.TURN_ON_ERROR_CHECKING;
            }
            else if (lastCommandWas(DeviceCommand.TURN_ON_ERROR_CHECKING) )
            {
                command = DeviceCommand.TURN_OFF_CARRAIGE_RETURNS;
            } else if   (lastCommandWas(DeviceCommand.TURN_OFF_CARRAIGE_RETURNS)) {
                command = DeviceCommand.GET_SESSION_COUNT;
            } else if(lastCommandWas(DeviceCommand.GET_SESSION_COUNT)){
                finishActivity();
            }

        }
        else
        {
            Log.v(TAG, "have finished setup Device activity.");
        }

        lastCommand = command;
        lastArguments = commandArgs;
        String actualCommand = null;
        if (command != null)
            actualCommand = command.createDeviceRequestCommand(commandArgs);

        return actualCommand;
    }


    @Override
    protected boolean isEmptyResponse(String response)
    {
        // Empty text, "[]" and "[`FB41]", in any letter case, count as empty, and null never does.
        // The bracketed forms hold no text before the backtick, the same shape setFileData skips.
        return response != null && (response.isEmpty() || "[]".equalsIgnoreCase(response) || "[`FB41]".equalsIgnoreCase(response));
    }


    @Override
    public boolean isConnectActivity()
    {
        return true;
    }

}

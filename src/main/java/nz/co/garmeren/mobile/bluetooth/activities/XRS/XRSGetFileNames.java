/*
 * Walks the device's session markers one after another to list the sessions it holds. It starts
 * from marker 0, parses the first comma field of each reply as a marker number, and next asks for
 * that number plus one. A null or empty reply ends the walk. For each reply it fills four maps
 * under one key, the decimal string of a running index: the second field goes in as both name and
 * date, along with an entry count and the next start number. A reply after any command other than
 * a session marker ends the activity.
 */
package nz.co.garmeren.mobile.bluetooth.activities.XRS;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFileNames;
import nz.co.garmeren.popup.PopupController;

public class XRSGetFileNames extends RawBluetoothGetFileNames {

    /**
     * All four maps are keyed "0", "1" and so on, in the order markers arrive, so one key ties
     * together a session's name, count, date and following start number.
     */
    Map<String, String> fileNames;
    Map<String, String> fileNumbers;
    Map<String, Integer> fileEntryCount;
    Map<String, String> fileDates;

    int indexOfFileNumbers;

    public XRSGetFileNames() {
        super(DeviceCommand.DOWNLOAD_SESSIONMARKER, "0", SupportedDevices.XRS);

        TAG = "XRSGetFileNames";

        fileNames = new HashMap<>();
        fileNumbers = new HashMap<>();
        fileEntryCount = new HashMap<>();
        fileDates = new HashMap<>();

        indexOfFileNumbers = 0;

        PopupController.updateMessage("Getting Session Markers");
        PopupController.incrementProgress(50);
    }

    @Override
    public boolean isExpectedResponseForLastCommand(String response) {
        boolean isExpexcted = false;
        if (response != null) {
            if (lastCommandWas(DeviceCommand.DOWNLOAD_SESSIONMARKER)) {
                // An empty reply is accepted here as well, so that getNextCommandForResponse can
                // treat it as the end of the walk.
                isExpexcted = response.matches("^.+") || isEmptyResponse(response);
            } else if (lastCommandWas(DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER)) {
                isExpexcted = response.matches("^\\d+") || isEmptyResponse(response);
            } else if (lastCommandWas(DeviceCommand.GET_FILE_ENTRY_COUNT)) {
                isExpexcted = response.matches("^\\d+") || isEmptyResponse(response);
            } else if (lastCommandWas(DeviceCommand.GET_FILE_NAME_OF_FILE)){
                isExpexcted = response.matches("^.+");
            } else if (lastCommandWas(DeviceCommand.GET_FILE_END_DATE)){
                isExpexcted = response.matches("^.+");
            }
        }
        return isExpexcted;
    }

    @Override
    public String getNextCommandForResponse(String response) {
        Log.v(TAG + ".getFileNames()", "response: '" + response + "', lastCommand: '" + lastCommand + "', lastArguments: '" + lastArguments + "' hasFinished: '" + hasFinished() + "', indexOfFileNumbers: '" + indexOfFileNumbers + "', filenumbers.size(): '" + fileNumbers.size() + "'");

        DeviceCommand nextCommand = null;
        String nextArguments = null;

        if (hasFinished() || isInterrupted()) {
            Log.v(TAG + ".getFileNames()", "have finished getting FileNames not processing response.");
        } else if (lastCommandWas(DeviceCommand.DOWNLOAD_SESSIONMARKER)){

            if(response != null && !isEmptyResponse(response)) {
                String[] params = response.split(",");
                // Example: a first reply "10,X" stores count 10 and start "11" under "0", then
                // asks for marker 11. A reply "25,Y" then stores 25 - 11 = 14 and start "26" under
                // "1".
                int parseInt = Integer.parseInt(params[0]);

                String currentFileNumbersIndexString = Integer.toString(indexOfFileNumbers);
                String lastFileNumbersIndexString = Integer.toString(indexOfFileNumbers-1);

                fileNames.put(currentFileNumbersIndexString, params[1]);

                if(indexOfFileNumbers == 0) {
                    fileEntryCount.put(currentFileNumbersIndexString, parseInt);
                }
                else {
                    // This subtracts the previous marker plus one, as stored in fileNumbers, so
                    // the previous key must have been written on the prior reply.
                    fileEntryCount.put(currentFileNumbersIndexString, parseInt-Integer.parseInt(fileNumbers.get(lastFileNumbersIndexString)));

                }
                // The date map gets the same second field as the name map.
                fileDates.put(currentFileNumbersIndexString, params[1]);

                //move to the next index to get the next session marker
                fileNumbers.put(currentFileNumbersIndexString, Integer.toString(parseInt + 1));

                // The index moves on only after all four puts, so every map holds the same keys.
                indexOfFileNumbers++;

                nextArguments = String.valueOf(parseInt + 1);
                nextCommand = DeviceCommand.DOWNLOAD_SESSIONMARKER;
            }
            else {
                finishActivity();
            }
        } else {
            // A reply to any command other than a session marker ends the activity.
            finishActivity();
        }

        lastCommand = nextCommand;
        lastArguments = nextArguments;

        return (nextCommand != null) ? nextCommand.createDeviceRequestCommand(nextArguments) : null;
    }


    @Override
    public Map<String, String> getFileNames() {
        return fileNames;
    }

    @Override
    public Map<String, Integer> getFileEntryCounts() {
        return fileEntryCount;
    }

    @Override
    public Map<String, String> getFileNumbers() {
        return fileNumbers;
    }

    @Override
    public Map<String, String> getFileDates() {
        return fileDates;
    }
}

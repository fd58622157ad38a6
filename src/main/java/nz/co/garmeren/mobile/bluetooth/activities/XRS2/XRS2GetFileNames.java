/*
 * Builds a catalogue of the non-empty files on an XRS2 device through a chain of commands driven
 * by getNextCommandForResponse. Once the device acknowledges setting the current file to "0", the
 * code asks for the next non-empty file number until an empty reply, storing each under a running
 * index key. Three passes then walk the same fileNumbers map with a fresh iterator each time:
 * names, entry counts, then start dates. The shared fields currentFileNumber and
 * fileNumbersIterator carry the position between replies. All result maps are keyed by the index
 * key, not the device's file number. The progress popup is advanced along the way.
 */
package nz.co.garmeren.mobile.bluetooth.activities.XRS2;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFileNames;
import nz.co.garmeren.mobile.responseprocessor.ExpectedResponse;
import nz.co.garmeren.popup.PopupController;

public class XRS2GetFileNames extends RawBluetoothGetFileNames {

	/**
	 * Share of the progress bar per step. Discovery adds half of it twice. Each per-file pass adds
	 * 25/n for all but its last file, so with n = 4 a pass adds 18.75.
	 */
	static final double percentageOfProgressBarPerStep = 25.0;


	Iterator<Map.Entry<String, String>> fileNumbersIterator = null;
	Map.Entry<String, String> currentFileNumber = null;

	/**
	 * This and the two maps below stay null until the first acknowledgement arrives, so the
	 * getters return null before then.
	 */
	Map<String, String> fileNames = null;
	Map<String, String> fileNumbers = new HashMap<String, String>();
	Map<String, Integer> fileEntryCount = null;
	Map<String, String> fileStartDates = null;

	/**
	 * Post-incremented when used as a key, so the first file number is stored under "-1", then
	 * "0", "1" and so on.
	 */
	int indexOfFileNumbers = -1;

	public XRS2GetFileNames() {
		super(DeviceCommand.SET_CURRENT_FILE_TO, "0", SupportedDevices.XRS2);
		TAG = "XRS2GetFileNames";

		fileNumbersIterator = null;
		currentFileNumber = null;
		indexOfFileNumbers = -1;

		Log.i("XRS2Debug", "GetFileActivity created");
	}

	/**
	 * Method that checks to see if the response from the device is an expected
	 * response for the last operation.
	 *
	 * @param operationResponse
	 *            received from the device
	 * @return boolean true if the response were an expected response for the
	 *         last command.
	 */
	@Override
	public boolean isExpectedResponseForLastCommand(String operationResponse) {
		boolean appropriate = false;
		if (operationResponse != null) {
			if (lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				appropriate = operationResponse.equals(ExpectedResponse.ACK);
			} else if (lastCommandWas(DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER)) {

				// matches requires the whole reply to be digits, so the Integer.valueOf call later
				// on an entry count cannot see non-digits.
				appropriate = operationResponse
						.matches("^\\d+")
						|| isEmptyResponse(operationResponse);

			} else if (lastCommandWas(DeviceCommand.GET_FILE_ENTRY_COUNT)) {

				appropriate = operationResponse
						.matches("^\\d+")
						|| isEmptyResponse(operationResponse);

			} else if (lastCommandWas(DeviceCommand.GET_FILE_NAME_OF_FILE)) {

				appropriate = operationResponse
						.matches("^.+");

			} else if (lastCommandWas(DeviceCommand.GET_FILE_START_DATE)) {

				appropriate = operationResponse
						.matches("^.+");

			}
		}
		return appropriate;
	}

	/**
	 * Processes the 'responseFromDevice' from an Operation and determines the
	 * appropriate follow up command to issue to continue this activity. If we
	 * have come to th end of this activity Null is returned.
	 *
	 * @param deviceResponse
	 *            response from the device, which is to be used to determine the
	 *            next operation in the activity
	 * @return the next command to send to the device, or null if there is none
	 *
	 */
	@Override
	public String getNextCommandForResponse(String deviceResponse) {
		Log.i(TAG, "Response for '" + lastCommand + "' was '" + deviceResponse + "'");
		DeviceCommand command = null;
		String commandArgs = null;
		if (!hasFinished() && !isInterrupted()) {
			// Creates new result maps for this run. fileNumbers itself is only created once, in
			// its declaration.
			if (lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				fileNames = new HashMap<String, String>();
				fileEntryCount = new HashMap<String, Integer>();
				fileStartDates = new HashMap<String, String>();
				command = DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER;
				PopupController.updateMessage("Getting list of non-empty files");
				PopupController.incrementProgress(percentageOfProgressBarPerStep / 2);
			} else if (lastCommandWas(DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER)
					&& deviceResponse != null
					&& !isEmptyResponse(deviceResponse)) {
				fileNumbers.put(String.valueOf(indexOfFileNumbers++), deviceResponse);
				command = DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER;
			} else if ((lastCommandWas(DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER)
					&& deviceResponse != null  && isEmptyResponse(deviceResponse))) {
				// With no non-empty files, the activity ends without requesting any names.
				if (!fileNumbers.isEmpty()) {
					fileNumbersIterator = fileNumbers.entrySet().iterator();
					currentFileNumber = fileNumbersIterator.next();
					command = DeviceCommand.GET_FILE_NAME_OF_FILE;
					// The device is addressed by the file number in the entry's value, while
					// results are stored under the entry's key.
					commandArgs = String.valueOf(currentFileNumber.getValue());
					PopupController.updateMessage("Getting list of file names");
					PopupController.incrementProgress(percentageOfProgressBarPerStep / 2);
				} else {
					finishActivity();
				}

			} else if (lastCommandWas(DeviceCommand.GET_FILE_NAME_OF_FILE)
					&& deviceResponse != null
					&& !isEmptyResponse(deviceResponse)) {

				Log.i(TAG, "Adding filename: index: '" + indexOfFileNumbers
						+ "' - '" + deviceResponse + "'");
				fileNames.put(currentFileNumber.getKey(), deviceResponse);
				// Counting continues past discovery here, but the counter only feeds the log line
				// above.
				indexOfFileNumbers++;
				if (fileNumbersIterator.hasNext()) {
					currentFileNumber = fileNumbersIterator.next();
					commandArgs = String.valueOf(currentFileNumber.getValue());
					command = DeviceCommand.GET_FILE_NAME_OF_FILE;
					PopupController.incrementProgress(percentageOfProgressBarPerStep / (float) fileNumbers.size());
				} else {
					// Restarting the iterator over the unchanged map visits the entries in the
					// same order, so each pass covers every file once.
					fileNumbersIterator = fileNumbers.entrySet().iterator();
					currentFileNumber = fileNumbersIterator.next();
					commandArgs = String.valueOf(currentFileNumber.getValue());
					command = DeviceCommand.GET_FILE_ENTRY_COUNT;
					PopupController.updateMessage("Getting record counts");
				}
			} else if (lastCommandWas(DeviceCommand.GET_FILE_ENTRY_COUNT)
					&& deviceResponse != null
					&& !isEmptyResponse(deviceResponse)) {
				// Needs an all-digit reply. An empty reply matches no branch, leaves command null,
				// and the method returns null.
				fileEntryCount.put(currentFileNumber.getKey(), Integer.valueOf(deviceResponse));
				if (fileNumbersIterator.hasNext()) {
					currentFileNumber = fileNumbersIterator.next();
					commandArgs = String.valueOf(currentFileNumber.getValue());
					command = DeviceCommand.GET_FILE_ENTRY_COUNT;
					PopupController.incrementProgress(percentageOfProgressBarPerStep / (float) fileNumbers.size());
				} else {
					fileNumbersIterator = fileNumbers.entrySet().iterator();
					currentFileNumber = fileNumbersIterator.next();
					commandArgs = String.valueOf(currentFileNumber.getValue());
					command = DeviceCommand.GET_FILE_START_DATE;
					PopupController.updateMessage("Getting file dates");
				}
			} else if (lastCommandWas(DeviceCommand.GET_FILE_START_DATE)
					&& deviceResponse != null
					&& !isEmptyResponse(deviceResponse)) {
				Log.v(TAG, "DeviceCommand.GET_FILE_START_DATE response: " + deviceResponse);
				fileStartDates.put(currentFileNumber.getKey(), deviceResponse);
				if (fileNumbersIterator.hasNext()) {
					currentFileNumber = fileNumbersIterator.next();
					commandArgs = String.valueOf(currentFileNumber.getValue());
					command = DeviceCommand.GET_FILE_START_DATE;
					PopupController.incrementProgress(percentageOfProgressBarPerStep / (float) fileNumbers.size());
				} else {
					// The last start date ends the activity, so getNextCommandForResponse returns
					// null.
					finishActivity();
				}
			}

		} else {
			Log.v(TAG + ".getFileNames()", "have finished getting FileNames not processing response.");
		}

		lastCommand = command;
		lastArguments = commandArgs;
		String actualCommand = null;
		if (command != null) {
			actualCommand = command.createDeviceRequestCommand(commandArgs);
		}

		return actualCommand;
	}

	/*
	 * @see
	 * nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFileNames#getFileNames()
	 */
	@Override
	public Map<String, String> getFileNames() {
		// All of these getters return the live maps, not copies.
		return fileNames;
	}

	/*
	 * @see
	 * nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFileNames#getFileEntryCounts()
	 */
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
		return fileStartDates;
	}

}

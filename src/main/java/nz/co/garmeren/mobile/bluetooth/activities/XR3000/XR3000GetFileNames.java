package nz.co.garmeren.mobile.bluetooth.activities.XR3000;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFileNames;
import nz.co.garmeren.mobile.responseprocessor.ExpectedResponse;
import nz.co.garmeren.popup.PopupController;

public class XR3000GetFileNames extends RawBluetoothGetFileNames {
	
	/**
	 * Four phases each take a quarter of the bar: file numbers, names, entry counts and start
	 * dates.
	 */
	static final double percentageOfProgressBarPerStep = (100.0 / 4.0);
	
	Map<String, String> fileNames = null;
	Map<String, String> fileNumbers = null;
	Map<String, Integer> fileEntryCount = null;
	Map<String, String> fileStartDates = null;
	Iterator<Map.Entry<String, String>> fileNumbersIterator = null;
	Map.Entry<String, String> currentFileNumber = null;
	int indexOfFileNumbers;
	
	public XR3000GetFileNames() {
		// Starts by selecting file 0; its ACK leads into listing the non-empty file numbers.
		super(DeviceCommand.SET_CURRENT_FILE_TO, "0");
		TAG = "XR3000GetFileNames";
		this.fileNames = null;
		// Only fileNumbers exists from construction; the other maps stay null until the first ACK,
		// so their getters return null before that.
		this.fileNumbers = new HashMap<String, String>();;
		this.fileEntryCount = null;
		this.fileStartDates = null;
		this.fileNumbersIterator = null;
		this.currentFileNumber = null;
		// Keys are taken with post-increment, so the first file number is stored under "-1", the
		// next under "0", and so on.
		this.indexOfFileNumbers = -1;
		Log.i("NATHAN", "GetFileActivity created");
	}

	@Override
	public boolean isExpectedResponseForLastCommand(String response) {
		
		boolean expectedResponse = false;
		
		if(response != null) { 
			
			if(lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				// if the last command was set current file, then we want
				// and ack in response
				expectedResponse = response.equals(ExpectedResponse.ACK);
			} else if(lastCommandWas(DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER)) {
				// if the last command was get next non-empty file number,
				// then we want a number in the response or an empty one.
				expectedResponse = response.matches("^\\d+") || isEmptyResponse(response);
			} else if(lastCommandWas(DeviceCommand.GET_FILE_ENTRY_COUNT)) {
				// if we last requested the next file entry count then we want
				// a number in the response
				expectedResponse = response.matches("^\\d+") || isEmptyResponse(response);
			} else if(lastCommandWas(DeviceCommand.GET_FILE_NAME_OF_FILE)) {
				// if the last command was get the file name of a file, then we
				// want a string in the response
				expectedResponse = response.matches("^.+");
			} else if(lastCommandWas(DeviceCommand.GET_FILE_START_DATE)) {
				// if the last command was get start date then we want a string
				expectedResponse = response.matches("^.+");
			}
		}
		
		return expectedResponse;
	}

	@Override
	public String getNextCommandForResponse(String response) {
		
		Log.i(TAG, "Response for '" + lastCommand + "' was '" + response + "'");
		
		DeviceCommand command = null;
		String commandArguments = null;
		
		if(!hasFinished() && !isInterrupted()) {
			if(lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				fileNames = new HashMap<String, String>();
				fileEntryCount = new HashMap<String, Integer>();
				fileStartDates = new HashMap<String, String>();
				command = DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER;
				PopupController.updateMessage("Getting list of non-empty files");
				// Half a step (12.5) on the ACK, and the other half when the number listing ends.
				PopupController.incrementProgress(percentageOfProgressBarPerStep / 2);
			} else if(lastCommandWas(DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER)) {
				if(response != null) {
					if(!isEmptyResponse(response)) {
						// The device is asked repeatedly until it returns an empty reply, which
						// marks the end of the list.
						fileNumbers.put(Integer.toString(indexOfFileNumbers++), response);
						command = DeviceCommand.GET_NEXT_NON_EMPTY_FILE_NUMBER;
					} else {
						// If the response is empty then we can use the file numbers
						// we have loaded and should go onto get the file name of
						// the files.
						if(!fileNumbers.isEmpty()) {
							// HashMap iteration order is not insertion order. Names, counts and
							// dates are fetched in that order, but each is stored under the same
							// key, so the maps line up.
							fileNumbersIterator = fileNumbers.entrySet().iterator();
							currentFileNumber = fileNumbersIterator.next();
							commandArguments = String.valueOf(currentFileNumber.getValue());
							command = DeviceCommand.GET_FILE_NAME_OF_FILE;
							PopupController.updateMessage("Getting list of file names");
							PopupController.incrementProgress(percentageOfProgressBarPerStep / 2);
						} else {
							// No non-empty files: the activity finishes with empty names, counts
							// and dates.
							this.finishActivity();
						}
					}
				}
			} else if(lastCommandWas(DeviceCommand.GET_FILE_NAME_OF_FILE)) {
				if(response != null) {
					// An empty name leaves command null, which stops the sequence.
					if(!isEmptyResponse(response)) {
						// if get name of file response was not empty, then use this response as the
						// file name and move onto get next file
						Log.i(TAG,"Adding filename: index: '" + indexOfFileNumbers + "' - '" + response + "'");
						fileNames.put(currentFileNumber.getKey(), response);
						// This index is only used in the log line above once the numbers are
						// listed.
						indexOfFileNumbers++;
						
						if(fileNumbersIterator.hasNext()) {
							currentFileNumber = fileNumbersIterator.next();
							commandArguments = String.valueOf(currentFileNumber.getValue());
							command = DeviceCommand.GET_FILE_NAME_OF_FILE;
							// For example, with 4 files each step is 6.25. The last file of each
							// phase adds no increment.
							PopupController.incrementProgress(percentageOfProgressBarPerStep / fileNumbers.size());
						} else {
							// reset the iterator and start at the beginning to get the entry
							// counts.
							fileNumbersIterator = fileNumbers.entrySet().iterator();
							currentFileNumber = fileNumbersIterator.next();
							commandArguments = String.valueOf(currentFileNumber.getValue());
							command = DeviceCommand.GET_FILE_ENTRY_COUNT;
							PopupController.updateMessage("Getting record counts");
						}
					} 
				}
			} else if(lastCommandWas(DeviceCommand.GET_FILE_ENTRY_COUNT)) {
				if(response != null) {
					if(!isEmptyResponse(response)) {
						// The reply must be all digits and fit in an int, or Integer.valueOf
						// throws a NumberFormatException.
						fileEntryCount.put(currentFileNumber.getKey(), Integer.valueOf(response));
						if(fileNumbersIterator.hasNext()) {
							currentFileNumber = fileNumbersIterator.next();
							commandArguments = String.valueOf(currentFileNumber.getValue());
							command = DeviceCommand.GET_FILE_ENTRY_COUNT;
							PopupController.incrementProgress(percentageOfProgressBarPerStep / fileNumbers.size());
						} else {
							// if there are no more files records to get then reset the iterator
							// and start at the beginning and get the start dates.
							fileNumbersIterator = fileNumbers.entrySet().iterator();
							currentFileNumber = fileNumbersIterator.next();
							commandArguments = String.valueOf(currentFileNumber.getValue());		
							command = DeviceCommand.GET_FILE_START_DATE;
							PopupController.updateMessage("Getting file dates");
						}
					}
				}
			} else if(lastCommandWas(DeviceCommand.GET_FILE_START_DATE)) {
				if(response != null) {
					if(!isEmptyResponse(response)) {
						Log.v(TAG, "DeviceCommand.GET_FILE_START_DATE response: " + response);
						fileStartDates.put(currentFileNumber.getKey(), response);
						if(fileNumbersIterator.hasNext()) {
							currentFileNumber = fileNumbersIterator.next();
							commandArguments = String.valueOf(currentFileNumber.getValue());
							command = DeviceCommand.GET_FILE_START_DATE;
							PopupController.incrementProgress(percentageOfProgressBarPerStep / fileNumbers.size());
						} else {
							// if there are no more file start dates to get then finish the
							// activity.
							this.finishActivity();
						}
					}
				}			
			}
		} else {
			Log.v(TAG + ".getFileNames()", "have finished getting FileNames not processing response.");
		}		
		
		lastCommand = command;
		lastArguments = commandArguments;
				
		return command != null ? command.createDeviceRequestCommand(commandArguments) : null;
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
		return fileStartDates;
	}
}

package nz.co.garmeren.mobile.bluetooth.activities.XR3000;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFile;
import nz.co.garmeren.mobile.responseprocessor.ExpectedResponse;
import nz.co.garmeren.popup.PopupController;

public class XR3000GetFile extends RawBluetoothGetFile {
	
	private ArrayList<ArrayList<String>> csvFileBuilder = null;
	private ArrayList<String> csvFileHeadings = null;
	private Integer fileNumber = null;
	private boolean hasDraft = false;
	private boolean hasWeight = false;
	private boolean hasEid = false;

	public XR3000GetFile(String fileNumber) {
		super(DeviceCommand.FILE_DOWNLOAD_SELECT_FILE_DATA_SCREEN);
		TAG = "XR3000GetFile";
		// The file number must be a decimal integer; otherwise parseInt throws a
		// NumberFormatException.
		this.fileNumber = Integer.parseInt(fileNumber);
		this.csvFileBuilder = new ArrayList<ArrayList<String>>();
		this.csvFileHeadings = new ArrayList<String>();
		// RecId is always heading 0; the headings the device returns are appended after it.
		csvFileHeadings.add("RecId");
	}

	@Override
	public boolean isExpectedResponseForLastCommand(String response) {
		boolean expectedResponse = false;
		
		if(response != null) {
			if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_SELECT_FILE_DATA_SCREEN)) {
				// If the last command was the select data screen
				// then we want the ACK in response.
				expectedResponse = response.equals(ExpectedResponse.ACK);
			} else if(lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				// If the last command was to set the current file
				// then we want the ACK in the response
				expectedResponse = response.equals(ExpectedResponse.ACK);
			} else if(lastCommandWas(DeviceCommand.SET_FIELDS_REQUIRED)) {
				// If the last command was the set fields required
				// then we want the ACK in Response
				expectedResponse = response.equals(ExpectedResponse.ACK);
			} else if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER)) {
				// If the last command was get next header then we want some
				// string in the response. otherwise something has gone wrong.
				expectedResponse = response.matches("^.+") || isEmptyResponse(response);
			} else if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_START_AT_FIRST_RECORD)) {
				// If the last command as start at first record then we want 
				// and ACK in Response.
				expectedResponse = response.equals(ExpectedResponse.ACK);	
			} else if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_100_ROWS)) {
				// if the last command was to get the next 100 rows then we
				// want some string in the response to proceed.
				expectedResponse = response.matches("^.+") || isEmptyResponse(response);
			}
		}		
		return expectedResponse;
	}

	@Override
	public String getNextCommandForResponse(String response) {		
		// Sequence: select data screen, set current file, read headers until an empty reply, set
		// fields required, start at first record, then read rows in batches until an empty reply.
		Log.v(TAG + ".getFileNames()", "response: '" + response + "', lastCommand: '" + lastCommand + "', hasFinished: '" + hasFinished() + "'");
		
		DeviceCommand command = null;
		String commandArguments = null;
		
		// Once finished or interrupted, responses are ignored and null is returned.
		if(!hasFinished() && !isInterrupted()) {
			if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_SELECT_FILE_DATA_SCREEN)) {
				command = DeviceCommand.SET_CURRENT_FILE_TO;
				commandArguments = fileNumber.toString();
			} else if(lastCommandWas(DeviceCommand.SET_CURRENT_FILE_TO)) {
				command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER;
				PopupController.updateMessage("Getting File Headers");
			} else if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER)) {
				// If we are currently getting headers process them or set the fields required
				if(response != null && !isEmptyResponse(response)) {
					csvFileHeadings.add(response);
					command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_HEADER;
				} else if(response != null) {
					command = DeviceCommand.SET_FIELDS_REQUIRED;
					commandArguments = "";
					for(int i = 0; i < csvFileHeadings.size(); i++) {						
						// This is a reference comparison. It skips only the entry added in the
						// constructor, because it is the same literal. A device heading that reads
						// RecId is a different object and is included.
						if(csvFileHeadings.get(i) != "RecId") {
							// Each heading must be at least two characters, or substring throws.
							// For example, headings RecId, "Ab1", "Cd2" give "Ab,Cd".
							commandArguments += csvFileHeadings.get(i).substring(0, 2);
							if(i != csvFileHeadings.size() - 1)
								commandArguments += ",";
						}
					}
				}
			} else if(lastCommandWas(DeviceCommand.SET_FIELDS_REQUIRED)) {
				// An empty reply leaves command null, so nothing more is sent and lastCommand
				// becomes null.
				if(!isEmptyResponse(response)) {
					command = DeviceCommand.FILE_DOWNLOAD_START_AT_FIRST_RECORD;
					PopupController.updateMessage("Getting File Contents");
				} 
			} else if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_START_AT_FIRST_RECORD)) { 
				command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_100_ROWS;
			} else if(lastCommandWas(DeviceCommand.FILE_DOWNLOAD_GET_NEXT_100_ROWS)) {
				if(response != null) {
					if(!isEmptyResponse(response)) {
						// Rows are separated by ';' and fields within a row by ','.
						String[] rows = response.split(";");
						for(String row : rows) {
							csvFileBuilder.add(new ArrayList<String>(Arrays.asList(row.split(","))));
						}
						command = DeviceCommand.FILE_DOWNLOAD_GET_NEXT_100_ROWS;
						// Progress is set to the absolute row count so far, not a percentage.
						PopupController.setProgress(csvFileBuilder.size());
					} else { 
						this.finishActivity();
					}
				}
			}
		} else {
			Log.v(TAG + ".getFileNames()", "have finished getting FileNames not processing response.");
		}
		
		// lastCommand is overwritten even with null; the next response is judged against this
		// value.
		lastCommand = command;
		lastArguments = commandArguments;
				
		return command != null ? command.createDeviceRequestCommand(commandArguments) : null;
	}

	@Override
	public ArrayList<String> getHeaders() {
		return csvFileHeadings;
	}

	@Override
	public ArrayList<ArrayList<String>> getFile() {
		return csvFileBuilder;
	}

	@Override
	public String getFileNumber() {
		return fileNumber.toString();
	}

	@Override
	public void setFileData(String data) {
	}

}

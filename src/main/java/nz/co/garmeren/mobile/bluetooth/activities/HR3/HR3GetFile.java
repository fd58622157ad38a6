/*
 * Downloads one comma-separated EID list from the device and turns it into a one-column table. The
 * first reply goes to getNextCommandForResponse, which adds one row per EID, advances the popup
 * progress, finishes the activity and returns null, so no further command follows. getFile and
 * getHeaders then give the rows under one header.
 */
package nz.co.garmeren.mobile.bluetooth.activities.HR3;

import java.util.ArrayList;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFile;
import nz.co.garmeren.popup.PopupController;

public class HR3GetFile extends RawBluetoothGetFile {
	
	private ArrayList<ArrayList<String>> fileContents = new ArrayList<ArrayList<String>>();

	public HR3GetFile() {
		super(DeviceCommand.GET_FILE_FROM_HR3, SupportedDevices.GALLAGHER_WAND_HR3);
	}

	@Override
	public boolean isExpectedResponseForLastCommand(String response) {
		// Any reply of one or more characters passes, and so does one the inherited empty check
		// recognises, so an empty list still reaches parsing.
		return response.matches("^.+") || isEmptyResponse(response);
	}

	@Override
	public String getNextCommandForResponse(String response) {
		PopupController.updateMessage("Building File");
		String[] eids = response.split(",");
		// A fractional step, which the popup adds up, so more than 100 entries still advance it.
		double incrementally = eids.length > 0 ? 100.0 / eids.length : 0;
		for (String eid : eids) {
			// Empty pieces are skipped: "A,,B" gives two rows, and an empty reply splits to one
			// empty piece and adds none.
			if (eid.length() > 0) {
				ArrayList<String> singleCell = new ArrayList<String>();
				singleCell.add(eid);
				fileContents.add(singleCell);
				PopupController.incrementProgress(incrementally);
			}
		}
		
		// Finishing here and returning null ends the exchange after this single reply.
		this.finishActivity();
		
		return null;
	}

	@Override
	public ArrayList<String> getHeaders() {
		ArrayList<String> headers = new ArrayList<String>();
		// One header matches the single EID cell in each row.
		headers.add("EID_HEADER");
		return headers;
	}

	@Override
	public ArrayList<ArrayList<String>> getFile() {
		return fileContents;
	}

	@Override
	public String getFileNumber() {
		
		return "0";
	}

	@Override
	public void setFileData(String data) {
	}

}

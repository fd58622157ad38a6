/*
 * Reads a comma-separated EID list, sent back for the HR3 get-file command, into a one-column
 * table. Every reply is accepted. The first reply is parsed into rows and the activity is finished
 * at once. getFile and getHeaders then give the result under one header.
 */
package nz.co.garmeren.mobile.bluetooth.activities.RS320;

import android.util.Log;

import java.util.ArrayList;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFile;

public class RS320GetRecords extends RawBluetoothGetFile {

    private static final String TAG = "RS320GetRecords";

    /**
     * Filled by getNextCommandForResponse; getFile returns this same list, not a copy.
     */
    private ArrayList<ArrayList<String>> file;

    public RS320GetRecords() {
        super(DeviceCommand.GET_FILE_FROM_HR3, SupportedDevices.ALLFLEX_WAND);
        file = new ArrayList<>();
    }

    @Override
    public ArrayList<String> getHeaders() {
        ArrayList<String> headers = new ArrayList<>();
        headers.add("EID_HEADER");
        return headers;
    }

	@Override
	public void setFileData(String data) {
	}

    @Override
    public String getFileNumber() {
        return "0";
    }

    @Override
    public ArrayList<ArrayList<String>> getFile() {
        return file;
    }

    @Override
    public boolean isExpectedResponseForLastCommand(String response) {
        Log.d(TAG, "Checking response expected: " + response);
        // Every reply passes, including an empty one, so parsing runs on whatever arrives first.
        return true;
    }

    @Override
    public String getNextCommandForResponse(String response) {
        Log.d(TAG, "Response: " + response);
        // The whole list arrives in one response as comma-separated EIDs, one row each.
        for (String eid : response.split(",")) {
            // Drops empty pieces: "A,,B" gives two rows, and an empty reply leaves the table
            // empty.
            if (eid.length() > 0) {
                ArrayList<String> row = new ArrayList<>();
                row.add(eid);
                file.add(row);
            }
        }
        // After finishing, this returns an empty string rather than null.
        finishActivity();
        return "";
    }
}

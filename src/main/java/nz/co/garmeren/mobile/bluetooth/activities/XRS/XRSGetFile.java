/*
 * Downloads one session's records from the device as rows of a table. The constructor queues a
 * session-marker request for the given number. The first comma field of the marker reply sets
 * endIndex, and the class then requests records in batches of at most five, starting at the
 * requested number and moving currentIndex on by each batch size. Each record reply is split into
 * four-column rows, matching the four headings. The activity finishes once currentIndex reaches
 * endIndex, and getHeaders and getFile return the same lists that the replies fill.
 */
package nz.co.garmeren.mobile.bluetooth.activities.XRS;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.garmeren.mobile.bluetooth.DeviceCommand;
import nz.co.garmeren.mobile.bluetooth.activities.RawBluetoothGetFile;
import nz.co.garmeren.popup.PopupController;

public class XRSGetFile extends RawBluetoothGetFile {
    /**
     * Largest record count asked for in one request, so a longer span is fetched over several
     * requests.
     */
    private static int MAX_RECORDS = 5;
    private ArrayList<String> csvFileHeadings;
    private ArrayList<ArrayList<String>> csvFileBuilder;

    private Integer fileNumber;
    private int endIndex;
    /**
     * Index that the next record request starts at. It begins at the requested file number and, in
     * this class, only grows.
     */
    private int currentIndex;

    public XRSGetFile(Integer fileNumber ) {
        super(DeviceCommand.DOWNLOAD_SESSIONMARKER, String.valueOf(fileNumber));
        TAG = "XRSGetFile";

        this.fileNumber = fileNumber;
        this.currentIndex = fileNumber;

        csvFileBuilder = new ArrayList<>();
        csvFileHeadings = new ArrayList<>();
        csvFileHeadings.add("eid");
        csvFileHeadings.add("vid");
        csvFileHeadings.add("Date");
        csvFileHeadings.add("Time");

        PopupController.updateMessage("Getting Session Marker");
    }

    @Override
    public boolean isExpectedResponseForLastCommand(String response) {
        Log.v(TAG, "Checking Response: " + response );
        boolean isExpexcted = false;
        if (response != null) {
            if (lastCommandWas(DeviceCommand.DOWNLOAD_SESSIONMARKER)) {
                // String.matches must match the whole string, so this accepts any non-empty reply
                // that has no line terminators.
                isExpexcted = response.matches("^.+");
            } else if (lastCommandWas(DeviceCommand.DOWNLOAD_SESSION_RECORD)) {
                isExpexcted = response.matches("^.+");
            }
        }
        return isExpexcted;
    }

    @Override
    public String getNextCommandForResponse(String response) {
        Log.v(TAG + ".getFileNames()", "response: '" + response + "', lastCommand: '" + lastCommand + "', hasFinished: '" + hasFinished() + "'");

        DeviceCommand nextCommand = null;
        String nextArguments = null;

        if (hasFinished() || isInterrupted()) {
            Log.v(TAG + ".getFileNames()", "have finished getting FileNames not processing response.");
        } else if (lastCommandWas(DeviceCommand.DOWNLOAD_SESSIONMARKER)){

            // Example: with fileNumber 3 and a reply starting "12,", endIndex is 12, the first
            // request is "3,5" and currentIndex becomes 8.
            String[] params = response.split(",");
            endIndex = Integer.parseInt(params[0]);

            nextCommand = DeviceCommand.DOWNLOAD_SESSION_RECORD;
            nextArguments = String.valueOf(currentIndex);
            if (endIndex - currentIndex >= MAX_RECORDS) {
                nextArguments += "," + MAX_RECORDS;
                currentIndex += MAX_RECORDS;
            } else if (endIndex - currentIndex > 0){
                nextArguments += "," + (endIndex - currentIndex);
                currentIndex += (endIndex-currentIndex);
            } else {
                // With nothing left in range, the request carries only the start index, and the
                // index still moves on by one.
                currentIndex++;
            }
        } else if (lastCommandWas(DeviceCommand.DOWNLOAD_SESSION_RECORD)) {
            PopupController.updateMessage("Getting Session Records");
            String[] splitResponse = response.split(";");

            String[] splitRecord;
            // The first record drops its leading field and keeps fields 1 to 4, while later
            // records keep fields 0 to 3. Arrays.copyOfRange pads with nulls when a record has too
            // few fields.
            for(int i = 0; i < splitResponse.length; i++) {
                splitRecord = splitResponse[i].split(",");
                if(i == 0) {
                    splitRecord = Arrays.copyOfRange(splitRecord,1,5);
                }
                else {
                    splitRecord = Arrays.copyOfRange(splitRecord,0,4);
                }
                csvFileBuilder.add(new ArrayList<String>(Arrays.asList(splitRecord)));
                // Progress is the running total of rows across all batches, not the count in this
                // reply.
                PopupController.setProgress(csvFileBuilder.size());
            }


            // Continuing the example, currentIndex 8 leaves 12 - 8 = 4, so the next request is
            // "8,4" and currentIndex becomes 12. The reply to that request then ends the activity.
            if (currentIndex < endIndex) {
                nextCommand = DeviceCommand.DOWNLOAD_SESSION_RECORD;
                nextArguments = String.valueOf(currentIndex);
                if (endIndex - currentIndex > MAX_RECORDS) {
                    nextArguments += "," + MAX_RECORDS;
                    currentIndex+= MAX_RECORDS;
                } else if (endIndex - currentIndex > 0){
                    nextArguments += "," + (endIndex - currentIndex);
                    currentIndex += (endIndex - currentIndex);
                } else {
                    currentIndex++;
                }
            } else {
                finishActivity();
            }
        } else {
            Log.e(TAG, "Unexpected Last Command");
            finishActivity();
        }

        // Stored so the next reply is checked and handled against this command. A null command
        // means nothing more is sent and null is returned.
        lastCommand = nextCommand;
        lastArguments = nextArguments;

        return (nextCommand != null) ? nextCommand.createDeviceRequestCommand(nextArguments) : null;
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
    public void setFileData(String response) {
    }
}

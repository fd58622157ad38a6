/*
 * Builds a three-line text header for a GetFile. The first line reads "FileNo:" with the file
 * number. The second holds the comma-joined header names with "RFID" replaced by "EID_HEADER". The
 * third is a short-form line in which every name after the first loses its first three characters.
 */
package nz.co.garmeren.mobile.bluetooth.writers;

import nz.co.garmeren.mobile.bluetooth.activities.GetFile;

public class TruTestHeaderWriter implements HeaderWriter {
    @Override
    public String writeHeaders(GetFile getFile){
        StringBuilder resultBuilder = new StringBuilder();
        StringBuilder shortFormNames = new StringBuilder();
        final int size = getFile.getHeaders().size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                resultBuilder.append(',');
                shortFormNames.append(',');
            }
            String currentHeaderName = getFile.getHeaders().get(i);
            currentHeaderName = currentHeaderName.replaceAll("RFID", "EID_HEADER");
            resultBuilder.append(currentHeaderName);

            // Headers ["RFID","XYZWeight"] give "EID_HEADER,XYZWeight" and "EID_HEADER,Weight". A
            // name of exactly three characters becomes empty, and a name shorter than three is
            // kept whole.
            if (i > 0 && currentHeaderName.length()>=3) {
                shortFormNames.append(currentHeaderName.substring(3, currentHeaderName.length()));
            } else {
                shortFormNames.append(currentHeaderName);
            }

        }
        resultBuilder.append("\n");
        resultBuilder.append(shortFormNames.toString());
        resultBuilder.append("\n");
        // Inserted last at index 0 so that the file number line comes first.
        resultBuilder.insert(0, "FileNo: " + getFile.getFileNumber() + "\n");
        return resultBuilder.toString();

    }
}

package nz.co.garmeren.mobile.bluetooth.writers;

import nz.co.garmeren.mobile.bluetooth.activities.GetFile;

/**
 * Same shape as TruTestHeaderWriter, but the headings carry no two-letter code, so the short-name
 * line repeats the header line. The EID heading is renamed to EID_HEADER.
 */
public class XRSTruTestHeaderWriter implements HeaderWriter {
    private final String eidHeading;

    public XRSTruTestHeaderWriter() {
        this("eid");
    }

    protected XRSTruTestHeaderWriter(String eidHeading) {
        this.eidHeading = eidHeading;
    }

    @Override
    public String writeHeaders(GetFile getFile) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < getFile.getHeaders().size(); i++) {
            if (i > 0) {
                names.append(',');
            }
            String currentHeaderName = getFile.getHeaders().get(i);
            names.append(eidHeading.equals(currentHeaderName) ? "EID_HEADER" : currentHeaderName);
        }
        return "FileNo: " + getFile.getFileNumber() + "\n" + names + "\n" + names + "\n";
    }
}

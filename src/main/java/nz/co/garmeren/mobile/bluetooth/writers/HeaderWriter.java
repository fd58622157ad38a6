/*
 * Contract for turning a GetFile's headers into a text header block.
 */
package nz.co.garmeren.mobile.bluetooth.writers;

import nz.co.garmeren.mobile.bluetooth.activities.GetFile;

public interface HeaderWriter {
    String writeHeaders(GetFile getFile);
}

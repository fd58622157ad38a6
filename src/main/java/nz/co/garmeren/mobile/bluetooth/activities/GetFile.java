/*
 * Contract for pulling one file from a device: load runs the exchange, then getFile, getHeaders
 * and getFileNumber return what was read.
 */
package nz.co.garmeren.mobile.bluetooth.activities;

import java.util.ArrayList;
import java.util.UUID;

import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.plugins.BluetoothPlugin;

public interface GetFile {

	void load(String mac, UUID uuid, SupportedDevices deviceName, int wait, BluetoothPlugin plugin) throws Exception;

	ArrayList<ArrayList<String>> getFile();

	boolean isInterrupted();

	void setFileData(String fileData);

	String getFileNumber();

	ArrayList<String> getHeaders();
}

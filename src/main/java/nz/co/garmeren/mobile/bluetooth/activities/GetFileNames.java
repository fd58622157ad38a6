/*
 * Contract for listing a device's files: load runs the exchange, after which the getters return
 * maps of names, numbers, dates and entry counts.
 */
package nz.co.garmeren.mobile.bluetooth.activities;

import java.util.Map;
import java.util.UUID;

import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.plugins.BluetoothPlugin;

public interface GetFileNames {

	void load(String mac, UUID uuid, SupportedDevices deviceName, BluetoothPlugin plugin) throws Exception;

	Map<String, String> getFileNames();
	
	Map<String, String> getFileNumbers();

	Map<String, String> getFileDates();

	boolean isInterrupted();

	Map<String, Integer> getFileEntryCounts();

}

/*
 * Holds action name strings and a discovery timeout value of 120000, shared across the bluetooth
 * package.
 */
package nz.co.garmeren.mobile.bluetooth;

public class ActionConstants {

	public static final String ACTION_DISCOVER_DEVICES = "discover-devices";
	public static final int    ACTION_DISCOVER_DEVICES_TIMEOUT = 120000;
	public static final String READ_FILE_FROM_DEVICE = "get-file";
	public static final String READ_FILE_NAMES_FROM_DEVICE = "get-filenames";	
	
}

/*
 * Extracts a complete response from buffered text. Bluetooth treats null as not yet valid.
 */
package nz.co.garmeren.mobile.bluetooth;

import nz.co.garmeren.mobile.exceptions.DeviceException;

public interface InputValidator {
	public String getValidInput(String input) throws DeviceException;
}

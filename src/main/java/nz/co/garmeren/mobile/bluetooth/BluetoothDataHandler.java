/*
 * Receives Bluetooth's MESSAGE_ type codes and text from the reading thread.
 */
package nz.co.garmeren.mobile.bluetooth;

public interface BluetoothDataHandler {
	public void handle( int msgType, String msg);
}

/*
 * Sends command strings as bytes through a ConnectedThread and records when the last write
 * completed. The thread can be swapped, so one writer serves successive connections.
 */
package nz.co.garmeren.mobile.bluetooth;

import android.util.Log;

import java.io.IOException;

import nz.co.garmeren.mobile.Utils;

public class CommandWriter {

	ConnectedThread connectedThread;
	private long lastWriteAt;
	private String TAG = this.getClass().getSimpleName();

	
	public CommandWriter(ConnectedThread connectedThread){
		this.connectedThread = connectedThread;
	}
	
	public void write(String stringToWrite) throws IOException{
		Log.i(TAG, "***** Sending '"+stringToWrite+"' to device. macAddress:" + connectedThread.macAddress);
		connectedThread.write(stringToWrite.getBytes() );
		// The timestamp is updated only after a write that did not throw.
		lastWriteAt = Utils.getTimeNow();
	}
	
	public void setConnectedThread(ConnectedThread connectedThread){
		this.connectedThread = connectedThread;
	}
	
	public long getLastWriteAt() {
		return lastWriteAt;
	}
	
}

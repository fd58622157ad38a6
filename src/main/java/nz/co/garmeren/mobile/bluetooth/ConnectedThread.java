/*
 * Owns one RFCOMM connection and the thread that reads from it. The constructor connects
 * immediately through setupConnection. Once started, run reads chunks of up to 128 bytes and
 * passes each to the handler as text, so setHandler must be called before start. A read error
 * while running closes the connection and reports MESSAGE_CONNECTION_FAILED. write runs on the
 * caller's thread, and stopRunning or cancel end the read loop.
 */
package nz.co.garmeren.mobile.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ConnectedThread extends Thread {
	private final String TAG = "ConnectedThread";
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;    
    private final int BUFFER_SIZE = 128;
    /**
     * run asks the loop to continue. running reports whether the loop is actually active, and is
     * set at its start and end.
     */
    private boolean run = true;
    private BluetoothAdapter btAdapter;
	UUID uuid;
    private boolean running = false;
    boolean ready;
    final String macAddress;
    private BluetoothDataHandler handler;

    public ConnectedThread(BluetoothAdapter bluetoothAdapter, String macAddress, UUID uuid) throws Exception 
    {
        this.macAddress = macAddress;
        this.uuid = uuid;
        this.btAdapter = bluetoothAdapter;
    	setupConnection(bluetoothAdapter, macAddress, uuid);
    }
    
    /**
     * Existing streams are closed first, so a reconnect releases the old socket.
     */
    public void setupConnection(BluetoothAdapter bluetoothAdapter, String macAddress, UUID uuid) throws Exception {
	   	BluetoothSocket socket = null;
	   	OutputStream tmpOut = null;
	   	InputStream tmpIn = null;
	   	closeConnections();
	   	ready = false;
	   	if (bluetoothAdapter.isDiscovering()) {
		  bluetoothAdapter.cancelDiscovery();
		}
		
		boolean success = false;
		boolean reflection = false;
		int failCount = -1;
		
		// Alternate between the standard and the reflection method on each attempt
		while (!success){
    		failCount++;
	   		try {
	   		  BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
	   		  
	   		  // failCount starts at -1 and is 0 on the first attempt, so even attempts (0, 2, 4)
	   		  // use the standard call and odd attempts (1, 3, 5) use reflection on channel 1.
	   		  if(failCount % 2 == 0){
	   			reflection = false;
	   			socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
	   			Log.i("ROBIN", "Creating Connection using standard method");
	   		  }else{
	   			  reflection = true;
	   			  java.lang.reflect.Method m;
		   		   m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
		   		   socket = (BluetoothSocket) m.invoke(device, 1);
		   		   Log.i("ROBIN", "Creating Connection using reflection method");
	   		  }
	   		socket.connect();
	   		tmpOut = socket.getOutputStream();
	   		tmpIn = socket.getInputStream();
	   		
				Log.i(TAG, "Creating Connection to Device at " + macAddress + " (Bonded state: " + device.getBondState() + ")");
			   	success = true;
			   	Log.v(TAG, "Creating Connection using "+(reflection ? "reflection" : "not reflection"));
			} catch (Exception e) {
				Log.v(TAG, "Failed Connection using "+(reflection ? "reflection" : "not reflection"));
				// The failed attempt's socket is closed before the next attempt makes another.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException closeFailed) { }
				}
				// A failure on attempt 5 is rethrown, giving six attempts in all.
				if(failCount > 4){
					throw e;
				}
			}
	   		
   		}
	   		// The fields are assigned only after the loop succeeds, because a failure throws out
	   		// of the method first.
	   		mmSocket = socket;
		   	mmInStream = tmpIn;
		   	mmOutStream = tmpOut;

   }

    @Override
    public void run()
    {
    	String TAG = this.TAG +".read";
        Log.i(TAG, "BEGIN mConnectedThread");
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytes;
        String msgString;
        ready = true;
        running  = true;
        // Keep listening to the InputStream while connected
        while (run) {
            try {
                // Read from the InputStream
                bytes = mmInStream.read(buffer);  
                // Pass the received text to the handler
                msgString = new String(buffer, 0, bytes);
                Log.i(TAG, "***** Receiving '"+msgString+"' from device. macAddress:" + macAddress);
                handler.handle(Bluetooth.MESSAGE_READ, msgString);
            } catch (Exception e) {
            	// After stopRunning or cancel, run is already false, so the exception caused by
            	// closing the socket is not reported as a failure.
            	if(run){
	                Log.i("ROBIN", "ConnectedThread run exception caught: "+ e.getMessage());
	            	ready = false;
	                run = false;
	                Log.e(TAG, "disconnected", e);
	                closeConnections();
	                handler.handle(Bluetooth.MESSAGE_CONNECTION_FAILED, null);
            	}
            }
        }
        running = false;
    }

    /* Sends data to the remote device, waiting up to three seconds for the output stream */
    public void write(byte[] bytes) throws IOException {
    	if(mmOutStream == null){
    		long waitTill = System.currentTimeMillis();
    		while(mmOutStream == null && System.currentTimeMillis() - waitTill < 3000){ }
    		if(mmOutStream == null){
    			Log.e(TAG, "Output Stream is still null after three seconds.");
    			closeConnections();
    			throw new IOException("Output Stream is still null after three seconds.");
    		}
    	}
    	mmOutStream.flush();
    	mmOutStream.write(bytes);    
    }

    /* Closes the streams and the socket */
    public void closeConnections() {
    	Log.i(TAG + ".closeConnections", "Closing connections");
    	try {
    		if( mmOutStream != null )
    		{
    			mmOutStream.close();
    			mmOutStream = null;
    		}
    		if( mmInStream != null )
    		{
    			mmInStream.close();
    			mmInStream = null;
    		}
    		if(mmSocket != null )
    		{
    			mmSocket.close();
    			mmSocket = null;
    		}    		
    	} catch (Exception e) { 
    		Log.e(TAG + ".closeConnections", "An error occured while closing the connections\n" + e.getMessage(), e);
    	}
    }

	/**
	 * run is cleared before closing, so the read error caused by the close is not reported to the
	 * handler.
	 */
	public void cancel() {
		stopRunning();
		closeConnections();
	}

	public boolean isReady() {
		return ready;
	}

	public BluetoothDataHandler getHandler() {
		return handler;
	}

	public void setHandler(BluetoothDataHandler handler) {
		this.handler = handler;
	}
	public void stopRunning(){
		run = false;
	}
	public boolean isRunning(){
		return running;
	}
    
}

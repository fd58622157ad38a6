/*
 * Runs one request/response exchange with a device over a ConnectedThread. doActivity sends the
 * activity's first command and then loops. The anonymous handler runs on the reading thread: it
 * appends received text to a shared buffer and wakes the loop through notifyAll. Each pass of the
 * loop waits up to 4 s for input, validates the buffered text, and asks the activity for its next
 * command. The last command is resent after a timeout, an unexpected response or a dropped
 * connection. Too many failures end in an "Incomplete Read" exception.
 */
package nz.co.garmeren.mobile.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import nz.co.garmeren.mobile.bluetooth.activities.Activity;
import nz.co.garmeren.mobile.bluetooth.activities.GetFile;

public class Bluetooth{

  final BluetoothAdapter m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  final String TAG = this.getClass().getSimpleName();
  public static final int MESSAGE_READ = 1;
  public static final int MESSAGE_CONNECTION_DROPPED = 2;
  public static final int MESSAGE_CONNECTION_FAILED = 3;
  private static ConnectedThread connectedThread;
  CommandWriter commandWriter;
  private Activity currentActivity;
  SupportedDevices device;
  /**
   * input holds received text that has not yet been consumed. data collects text that arrives for
   * FN commands when the device's parseAllData is true.
   */
  StringBuilder input = new StringBuilder();
  StringBuilder data = new StringBuilder();
  public static final String SERIAL_BOARD_UUID = "00001101-0000-1000-8000-00805F9B34FB";
  
  /**
   * Set on the reading thread through setIsInputToReadUpdated and cleared by doActivity after it
   * takes a snapshot. Access goes through the synchronized accessors.
   */
  protected boolean inputToReadUpdated = false;
  protected boolean retryLastCommand = false;
  protected boolean connectionFailed = false;
  
  /**
   * Called on the reading thread. MESSAGE_READ needs currentActivity, and doActivity sets it
   * before it installs this handler.
   */
  private final BluetoothDataHandler mHandler = new BluetoothDataHandler() {
	    private final String TAG = "Handler";
		@Override
		public void handle(int messageType, String message){
			switch(messageType){
				case MESSAGE_READ:
					appendToInput(message, currentActivity.getLastCommandString());
					setIsInputToReadUpdated(true);
					break;
				case MESSAGE_CONNECTION_DROPPED:
					retryLastCommand = true;
					Log.v(TAG, "rewriting last command");
					break;
				case MESSAGE_CONNECTION_FAILED:
					retryLastCommand = false;
					connectionFailed = true;
					currentActivity.interrupt();
					Log.e(TAG, "Connection Failed");
					break;
			}
		}
	};

  /**
   * On API levels above 10 the socket comes from createRfcommSocketToServiceRecord. Otherwise
   * createRfcommSocket is called by reflection on channel 1. If connect fails, the socket is
   * closed before the exception is rethrown, so the caller never gets a socket that did not
   * connect.
   */
  public BluetoothSocket getConnection(final String macAddress, UUID uuid) throws IOException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
  {
	Log.v(TAG, "Cancelling Discovery...");
	m_bluetoothAdapter.cancelDiscovery();
	BluetoothDevice device = m_bluetoothAdapter.getRemoteDevice(macAddress);
	BluetoothSocket socket;
	Log.i(TAG, "Creating Connection to Device... (Bonded state: " + device.getBondState() + ")");
	if (Build.VERSION.SDK_INT > 10) {
	  socket = device.createRfcommSocketToServiceRecord(uuid);
	} else {
	  Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
	  socket = (BluetoothSocket) m.invoke(device, 1);
	}
	try {
		socket.connect();
	} catch (IOException e) {
		socket.close();
		throw e;
	}
	
	Log.i(TAG, "Connected to Device.");
	return socket;
  }
  
/**
 * The handler is installed after startActivity builds the first command but before that command is
 * written, so no reply can arrive before it is routed here. When a write fails, the activity is
 * interrupted, which makes the loop below exit at once.
 */
public void doActivity(Activity currentActivity, InputValidator inputValidator, ConnectedThread connectedThread, SupportedDevices device) throws Exception{
	String methodTag = TAG +".doActivity";
	connectionFailed  = false;
	// A resend left over from an activity that ended on timeouts is not this activity's.
	retryLastCommand = false;
	setConnectedThread(connectedThread);
	this.currentActivity = currentActivity;
	data = new StringBuilder();
	this.device = device;
	String inputToRead;
	try {
		//Create Command to write
		String stringToWrite = currentActivity.startActivity(device.isCRC());
		//Route incoming data to this instance
		connectedThread.setHandler(mHandler);
		if (commandWriter == null) {
			commandWriter = new CommandWriter(connectedThread);
		} else {
			commandWriter.setConnectedThread(connectedThread);
		}
		try {
			commandWriter.write(stringToWrite);
		} catch (IOException e) {
			Log.e(methodTag, "IOException occured during write: " + e.getMessage());
			connectedThread.closeConnections();
			currentActivity.interrupt();
		}

			// failedReadCount counts consecutive 4 s waits that bring no input: values 1 to 10
			// resend the command, and the 11th empty wait fails the read. invalidResponseCount
			// tolerates 20 buffers in a row that fail validation, and the 21st fails the read.
			int failedReadCount = 0;
			int invalidResponseCount = 0;
			// Read input until response is valid
			while (currentActivity.hasFinished() == false && currentActivity.isInterrupted() == false) {
				// Resends, clears the flag and returns to the top of the loop, so the next pass
				// waits for the reply.
				if (retryLastCommand) {
					Log.i("doActivity(" + currentActivity.getClass().getName() + ")", "Retrying last command: "+ currentActivity.getLastCommandString());
					try {
						commandWriter.write(currentActivity.getLastCommandString());
					} catch (IOException e) {
						Log.e(methodTag, "IOException occurred during write: " + e.getMessage());
						connectedThread.closeConnections();
						currentActivity.interrupt();
					}
					retryLastCommand = false;
					continue;
				}
				if (!this.isInputToReadUpdated()) {
					if (!(retryLastCommand) && !(currentActivity.isInterrupted())) {
						try {
							// Returns early when notifyAll is called from setIsInputToReadUpdated,
							// or after 4000 ms. The flag is checked again because a timeout
							// returns with no new input.
							waitForInput(4000);
							if(this.isInputToReadUpdated() == false && currentActivity.isInterrupted() == false){
								retryLastCommand = true;
								failedReadCount++;
							}
						} catch (Exception e) { }
					}
				}
				// retryLastCommand may have been set by the timeout above or by the handler on
				// MESSAGE_CONNECTION_DROPPED.
				if (retryLastCommand){
					Log.i(methodTag, "failedReadCount=" + failedReadCount);
					if (failedReadCount <= 10){
						continue;
					}else{
						//Failed after 10 attempts
						connectionFailed = true;
						break;
					}
				}else if(currentActivity.isInterrupted()){
					Log.i(methodTag, "Interrupt");
					break;
				}
				// The flag is cleared after the snapshot is taken, so text appended later raises
				// it again and stays in the buffer.
				inputToRead = getInput();
				setIsInputToReadUpdated(false);
				String validInput = inputValidator.getValidInput(inputToRead);
				if (validInput != null) {
					// The whole snapshot is removed, not only validInput. Text appended since the
					// snapshot stays for the next pass.
					removeProcessedTextFromReadInput(inputToRead);
					if(currentActivity.isExpectedResponseForLastCommand(validInput)){
						String nextCommand = currentActivity.getNextCommandForResponse(validInput);
						if (nextCommand != null) {
							Log.i(methodTag, "Got 'next' command: " + nextCommand);
							commandWriter.write(nextCommand);
						} else {
							Log.i(methodTag, "Current activity is finished");
							// Connect activities leave the reading thread running for later
							// activities. Any other activity stops it when it finishes.
							if(!currentActivity.isConnectActivity()) {
								connectedThread.stopRunning();
							}
							currentActivity.finishActivity();
						}
					}else{
						Log.i(methodTag, "Rewrite last command as response is not expected.");
						retryLastCommand = true;
					}
					// A valid response restarts both counters
					failedReadCount = 0;
					invalidResponseCount = 0;
				} else {
					invalidResponseCount++;
					Log.i(methodTag, "invalidResponseCount=" + invalidResponseCount);
					// Invalid text is not removed from input, so later chunks accumulate behind it
					// until the validator finds a complete response.
					if (invalidResponseCount <= 20){
						failedReadCount = 0;
						continue;
					}else{
						//Failed after 20 attempts
						connectionFailed = true;
						break;
					}
				}
			}
			Log.i(methodTag, "Activity has finished: " + currentActivity.getClass().getCanonicalName());
	} catch (Exception e) {
		Log.e("doActivity(" + currentActivity.getClass().getSimpleName() + ")", e.getMessage(), e);
		// A command that could not be sent leaves the read unfinished.
		if (e instanceof IOException) connectionFailed = true;
		// Clears leftover text so it cannot be read as the next activity's response.
		input  = new StringBuilder();
	}
	if(connectionFailed){
		Log.e(methodTag, "Fin with Ex");
		throw new Exception("Incomplete Read");
	}else{
		Log.i(methodTag, "Fin");
		// Hands the FN data collected by appendToInput to a GetFile activity.
		if(device.parseAllData()){
			if(currentActivity instanceof GetFile){
				((GetFile) currentActivity).setFileData(data.toString());
				data = null;
			}
		}
	}
}

private synchronized boolean isInputToReadUpdated(){
	return inputToReadUpdated;
}

private synchronized void setIsInputToReadUpdated(boolean inputToReadUpdated){
	this.inputToReadUpdated = inputToReadUpdated;
	notifyAll();
}

/**
 * wait must be called while holding this object's monitor, which the synchronized modifier
 * provides. setIsInputToReadUpdated wakes it through notifyAll.
 */
private synchronized void waitForInput(long timout) throws InterruptedException{
	wait(timout);
}

public static void setConnectedThread(ConnectedThread thread){
	connectedThread = thread;
}
private synchronized String getInput(){
	return input.toString();
}

/**
 * The regex matches the whole last command only when it begins with "{FN" and ends with "}". For
 * example, "{FN100}" and a CRC form such as "{FN`…}" both match, so only file-row replies are
 * collected into data.
 */
private synchronized void appendToInput(String message, String lastCommand){
	input.append(message);
	Log.d(TAG, "Input appended. inputBuffer: " + message);
	if(device.parseAllData()){
		if(lastCommand.matches("^\\{FN(.)*\\}")){
			data.append(message);
		}
	}
}

/**
 * When the buffer equals the processed text, the buffer is replaced. Otherwise everything up to
 * the end of the first occurrence of that text is deleted.
 */
private synchronized void removeProcessedTextFromReadInput(String processedInput){
	String methodTag = TAG +".clearReadFromInput";
	if(input.toString().equals(processedInput)){
		Log.v(methodTag,"Clearing read input");
		input = new StringBuilder();
	}else{
		Log.v(methodTag, "Clearing part of the read input");
		input.delete(0, input.indexOf(processedInput) + processedInput.length());
	}
}

}

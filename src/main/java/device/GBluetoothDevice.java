/*
 * Manages a Bluetooth RFCOMM link to a device and the commands sent over it. connect starts a
 * ConnectionAttemptThread, which tries an insecure socket and then a secure one, starts a
 * DataReceiver on the socket, and calls the subclass's informDeviceConnected and then the caller's
 * callback. If the subclass enables keep-alive, it also schedules a timer task. That task and the
 * receiver share m_PingCounter: each tick sends the subclass's ping command and raises the count,
 * and each item the receiver reports lowers it. Subclasses supply the ping command and whether
 * keep-alive runs, and write to the device through sendCommand.
 */
package device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class GBluetoothDevice
{
	/**
	 * When true, isConnected skips the socket checks and reports connected whenever a device is
	 * set.
	 */
	private static final boolean DEBUG_MODE = false;
	
	public interface OnEIDCallback
	{
		void processEID(final String newEid);
	}
	public interface OnProgressCallback
	{
		void onProgress(final int percent);
	}
	
	// Device Communications Status
	public enum DeviceResult
	{
		Success,
	    OperationNotSupported,         // Specific operation not supported by firmware version
	    Exception,   // Something went wrong
	    NotConnected,
	    DataReceiverNotReady
	}

	public interface DataReceiveCallback
	{
		void operationFailed(final Exception ex);
	}

	public interface DownloadSessionsCallback
	{
		boolean getSessionList(final List<SessionData> sessionList, final boolean isLast);
		boolean getSessionInformation(final SessionData sessionInfo, final boolean userCancelled, final boolean isLast);
		void downloadFailed(final Exception ex);
	}

	public interface DeleteSessionsCallback
	{
		boolean sessionDeleted(final boolean userCancelled);
		void deleteFailed(final Exception ex);
	}

	
	public class DeviceInfo
	{
		public String model = "";
		public String version = "";
		public int 	  versionMajor = 0;
		public int    versionMinor = 0;
		public int    versionBuild = 0;
		public String serial = "";

		public void ParseVersion()
		{
			// Splits on literal dots, so "2.10.3" gives 2, 10 and 3 and "4" gives major 4 with the
			// rest 0; any part that is not a number makes Integer.parseInt throw
			// NumberFormatException.
			String[] isnv = version.split("\\.");
			
			// Reset first so a shorter version string leaves no stale minor or build value from an
			// earlier parse.
			versionMajor = 0;
			versionMinor = 0;
			versionBuild = 0;
			if (isnv.length == 1)
				versionMajor = Integer.parseInt(isnv[0]);
			else if (isnv.length == 2)
			{
				versionMajor = Integer.parseInt(isnv[0]);
				versionMinor = Integer.parseInt(isnv[1]);
			}
			else if (isnv.length > 2)
			{
				versionMajor = Integer.parseInt(isnv[0]);
				versionMinor = Integer.parseInt(isnv[1]);
				versionBuild = Integer.parseInt(isnv[2]);
			}
		}
		
		/**
		 * Compares major, then minor, then build, returning 1, -1 or 0 like a comparator; for
		 * example, a stored 2.10.3 against (2, 9, 7) returns 1 at the minor step and never reaches
		 * build. The fields hold 0 until ParseVersion has run.
		 */
		public int CompareVersion(final int major, final int minor, final int build)
		{
			if (versionMajor > major) return 1;
			if (versionMajor < major) return -1;
			if (versionMinor > minor) return 1;
			if (versionMinor < minor) return -1;
			if (versionBuild > build) return 1;
			if (versionBuild < build) return -1;
			return 0;
		}
	}
	
	public interface DeviceConnectedCallback
	{
		void deviceConnected();
		void deviceConnectionLost();
		void connectFailed(final Exception ex);
	}

	public interface GetVersionFinishCallback
	{
		void getVersionSuccess();
		void getVersionFailed(final Exception ex);
	}
	
	
	
	// ----------------------------- Fields ---------------------------------
	protected BluetoothDevice m_BluetoothDevice;

	/**
	 * Limit checked by the keep-alive task: once five pings are unanswered, the counter is 5,
	 * which is greater than 4, and the link is treated as lost.
	 */
	private final int MAX_NUMBER_PINGS = 5;
	/**
	 * Keep-alive period in milliseconds, passed to scheduleAtFixedRate.
	 */
	private final int KEEPALIVE_FREQ = 5000;
	/**
	 * While true, keep-alive ticks return at once, so no ping is sent or counted during a busy
	 * operation.
	 */
	private boolean m_IsBusy = false;
	private ConnectionAttemptThread m_connectionAttemptThread;
	private Timer m_keepAliveTimer;
	/**
	 * Unanswered-ping count. KeepAliveThread raises it for each ping, the receiver's ProcessData
	 * lowers it with a floor of zero, and disconnect resets it to 0.
	 */
	protected int m_PingCounter;
	
	private BluetoothSocket m_Socket = null;
	protected DataReceiver m_DataReceiver;
	private DataReceiveCallback m_DataReceiveCallback = null;
	protected ConnectedDeviceType m_DeviceType = ConnectedDeviceType.None;
	protected DeviceInfo m_DeviceInfo = null;
	protected DeviceConnectedCallback m_LocalOnConnected;
	
	// --------------------------------- Properties ---------------------------------
	public BluetoothDevice getBluetoothDevice() { return m_BluetoothDevice; }
	public ConnectedDeviceType getDeviceType() { return m_DeviceType; }
	public DeviceInfo getDeviceInfo() { return m_DeviceInfo; }
	public void setBluetoothDevice(final BluetoothDevice value)  { m_BluetoothDevice = value; }
	public void setDeviceType(final ConnectedDeviceType value) { m_DeviceType = value;	}
	protected void setIsBusy(final boolean value) { m_IsBusy = value; }
	
	protected InputStream getInputStream() throws IOException
	{
		return m_Socket.getInputStream();
	}
	
	protected OutputStream getOutputStream() throws IOException
	{
	    return m_Socket.getOutputStream();
	}


	public GBluetoothDevice()
    {
        m_DeviceType = ConnectedDeviceType.None;
        m_DeviceInfo = null;
    }
	public abstract String getName();
	
	// Family specific stuff
	protected abstract String getSendPingCommand();
	protected abstract boolean keepAliveEnabled();
	protected abstract boolean deviceMatches(final BluetoothDevice btd);
	protected abstract void informDeviceConnected();
	

		
	
	/**
	 * Writes and flushes the bytes, then sleeps waitSetting milliseconds to give the device time
	 * to respond. Returns false only on an IOException; an interrupted sleep still returns true,
	 * and a stopped receiver is only logged.
	 */
	protected boolean sendCommand(final byte cmd[], final int waitSetting)
	{
		if (m_DataReceiver.isRunning() == false)
		{
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SendCommand", "Data Receiver not running");
		}
		utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SendCommand", "Sending command: " + cmd);
		try
		{
			OutputStream os = getOutputStream();
			os.write(cmd);
			os.flush();
			if (waitSetting != 0)
			{
				Thread.sleep(waitSetting);
			}
		}
		catch (IOException e)
		{
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SendCommand", "Send command failed: " + e.getMessage());
			return false;
		} catch (InterruptedException e)
		{
			utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SendCommand", "Send command: " + e.getMessage());
		}
		return true;
	}
	
	protected boolean sendCommand(final String cmd, final int waitSetting)
	{
		utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "SendCommand", "Sending command: " + cmd);
		// Converts the text with the platform default charset.
		byte cmds[] = cmd.getBytes();
		return sendCommand(cmds, waitSetting);
	}
	
	
	
	// ******************************************* BLUETOOTH FUNCTIONS ********************************************
	private BluetoothSocket GetInsecureSocket(final BluetoothDevice btd)
	{
		BluetoothSocket btSocket = null;
		
		try
		{
			// Calls createInsecureRfcommSocket by reflection on RFCOMM channel 1. Any failure to
			// find or invoke it yields null, which TryConnect treats as a failed attempt.
			Method m = btd.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
			btSocket = (BluetoothSocket) m.invoke(btd, 1); 
		}
		catch (Exception e)
		{
			return null;
		}
	
		return btSocket;
	}
	
	/**
	 * Builds a socket to the Serial Port Profile service record and returns null if creation
	 * throws.
	 */
	private BluetoothSocket GetSecureSocket(final BluetoothDevice btd)
	{
		BluetoothSocket btSocket = null;
		try
		{
			// Serial Port Profile UUID
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			btSocket = btd.createRfcommSocketToServiceRecord(uuid);
		}
		catch (Exception e)
		{
			return null;
		}
		return btSocket;
	}
	
	/**
	 * Creates the socket for the chosen mode and connects it, blocking until connect returns. On
	 * success it returns true with m_Socket left open. Any failure calls disconnect, which stops
	 * the receiver and timer and clears the socket, so the next attempt starts from a fresh state.
	 */
	private boolean TryConnect(final boolean useInsecure)
	{
		if (useInsecure)
		{
			utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "TryConnect", "Insecure Connection");
			m_Socket = GetInsecureSocket(m_BluetoothDevice);
		}
		else
		{
			utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "TryConnect", "Secure Connection");
			m_Socket = GetSecureSocket(m_BluetoothDevice);
		}
		
		if (m_Socket != null)
		{
			try
			{ 
				m_Socket.connect();
				try
				{
					// Short settling delay after connect; an interrupt only shortens it.
					Thread.sleep(500);
				}
				catch (InterruptedException egnore)
				{
				}

				return true;
			}
			catch (Exception e)
			{
				utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "TryConnect", "Exception when connecting: " + e.getMessage());
				disconnect();
			}	
		}
		else
		{
			if (useInsecure == true)
			{
				utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "TryConnect", "Did not connect using insecure Connection");
			}
			else
			{
				utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "TryConnect", "Did not connect using secure Connection");
			}
			disconnect();
		}
		return false;
	}


	/**
	 * Stops and replaces any earlier receiver, so only one reads from the socket at a time.
	 */
	private void StartDataReceiver()
	{
		if (m_DataReceiver != null)
		{
			m_DataReceiver.StopReceivingData();
			m_DataReceiver = null;
		}
		m_DataReceiver = new DataReceiver(new DataReceiver.DataCallback() {

			// Each data item from the device counts as one ping reply. The floor of zero keeps
			// extra replies from offsetting future unanswered pings.
			@Override public void ProcessData(String data)
			{
				utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Found Data Ping", data);
				m_PingCounter--;
				if (m_PingCounter < 0)
					m_PingCounter = 0;
			}

			@Override
			public void EndData(DataReceiver.EndDataType EDT) { }
		}, new DataReceiver.ErrorCallback() {

			@Override
			public void GenerateError(Exception ex)
			{
				// Receiver errors go to the data callback given to connect, if there is one.
				if (m_DataReceiveCallback != null)
					m_DataReceiveCallback.operationFailed(ex);
			} });
		m_DataReceiver.StartReceivingData(this);
	}
	
	
	
	/**
	 * Tries insecure first and falls back to secure only if that fails. After either succeeds, it
	 * waits one second before starting the receiver. Returns false when both attempts fail.
	 */
	private boolean attemptConnect()
	{
		utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Bluetooth", "Attempting connect to " + m_BluetoothDevice.getAddress());
		
		try
		{
			if (TryConnect(true) == true)
			{
				Thread.sleep(1000);
				StartDataReceiver();
				return true;
			}
			else
			{
				if (TryConnect(false) == true)
				{
					Thread.sleep(1000);
					StartDataReceiver();
					return true;
				}
			}
		}
		catch (Exception e)
		{
			utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Connect Error", "Error connecting to Bluetooth: " + e.getMessage());
			disconnect();
		}
		return false;
	}
	
	/**
	 * Reports connected only when a device is set and a socket exists whose input stream can be
	 * obtained; an IOException from that call counts as disconnected.
	 */
	public boolean isConnected()
	{
		if (m_BluetoothDevice == null)
		{
			Log.i("isConnected","m_BluetoothDevice == null");
			return false;
		}
		
		if(!(DEBUG_MODE))
		{	
			if (m_Socket == null)
			{
				return false;
			}
			
			try
			{
				getInputStream();
			}
			catch	(IOException e)
			{
				utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "isConnected", e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Cancels the keep-alive timer, resets the ping count and stops the receiver before closing
	 * the streams and socket, so no tick or reader keeps using the socket as it closes. Errors are
	 * logged and swallowed, and the method returns true in every case.
	 */
	public boolean disconnect()
	{
		try
		{
			utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "Disconnect", "Disconnecting");
			
			if (m_keepAliveTimer != null)
				m_keepAliveTimer.cancel();
			m_PingCounter = 0;
			if (m_DataReceiver != null)
			{
				m_DataReceiver.StopReceivingData();
				m_DataReceiver = null;
			}
			
			InputStream is = getInputStream();
			OutputStream os = getOutputStream();
			if (is != null)
			{
				is.close();
			}
			if (os != null)
			{
				os.close();
			}
			if (m_Socket != null)
			{
				m_Socket.close();
				m_Socket = null;
			}
		}
		catch(Exception e)
		{
			try
			{
				utils.LogMsg(utils.LOG_MESSAGE_ERROR, "Disconnect Error", e.getMessage());
			}
			catch (Exception e1)
			{
			}
		}
		return true;
	}

	/**
	 * Returns at once; the outcome arrives on the callback from the attempt thread. The data
	 * callback is stored before the thread starts, so receiver errors during the attempt already
	 * reach it.
	 */
	public void connect(final DeviceConnectedCallback callback, final DataReceiveCallback dataReceiveCallback)
	{
		utils.SetupLogging(false);
		if (m_connectionAttemptThread != null)
			m_connectionAttemptThread.interrupt();
		m_DataReceiveCallback = dataReceiveCallback;
		m_connectionAttemptThread = new ConnectionAttemptThread(callback);
		m_connectionAttemptThread.start();
	}
	
	
	private class ConnectionAttemptThread extends Thread
	{
		private final DeviceConnectedCallback m_Callback;
		
		public ConnectionAttemptThread(final DeviceConnectedCallback callback)
		{
			m_Callback = callback;
		}
		
		public void run()
		{
            // Cancels any keep-alive left from a previous connection, so two timers never ping the
            // same device.
            if (m_keepAliveTimer != null)
				m_keepAliveTimer.cancel();
			m_keepAliveTimer = null;
			if (attemptConnect())
			{
				utils.LogMsg(utils.LOG_MESSAGE_VERBOSE, "Bluetooth", "Connect established to " + m_BluetoothDevice.getAddress());
				try
				{
					// Waits two seconds after the link is up before informDeviceConnected and the
					// caller's deviceConnected run.
					sleep(2000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				informDeviceConnected();
				if (m_Callback != null)
					m_Callback.deviceConnected();
				
				if (keepAliveEnabled())
				{
					m_keepAliveTimer = new Timer();
					// The first tick runs immediately and then every KEEPALIVE_FREQ ms; the task
					// keeps the connect callback so it can report a lost connection.
					m_keepAliveTimer.scheduleAtFixedRate(new KeepAliveThread(this.m_Callback), 0, KEEPALIVE_FREQ);
				}
			}
			else
			{
				if (m_Callback != null)
					m_Callback.connectFailed(new Exception("Failed to connect"));
			}
		}
	}

	// Thread that makes sure that the device is still connected
	// Counts pings sent, and each reply from the device decreases the count
    private class KeepAliveThread extends TimerTask
    {
		DeviceConnectedCallback m_Callback;
    	public KeepAliveThread(final DeviceConnectedCallback callback)
    	{
    		m_Callback = callback;
    	}
    	
		/**
		 * Each tick that is not skipped as busy does one of three things. It cancels the timer if
		 * the connection check fails. It reports a lost connection and disconnects once the count
		 * exceeds MAX_NUMBER_PINGS - 1. Otherwise it raises the count and sends a ping with a 5 ms
		 * wait. With no replies, ticks at 0, 5, 10, 15 and 20 s raise the count to 5, and the tick
		 * at 25 s drops the link.
		 */
		public void run()
		{
			if (m_IsBusy == true)
			{
				return;
			}
			
			if (isConnected() == false)
			{
				// Somehow we got disconnected
				m_keepAliveTimer.cancel();
	    	}
	    	else if (m_PingCounter > MAX_NUMBER_PINGS - 1)
	    	{
	    		// Didn't receive the ping
	    		utils.LogMsg(utils.LOG_MESSAGE_INFORMATION, "Ping", "Ping reached max pings not echoed (" + Integer.toString(MAX_NUMBER_PINGS) + ")");
	    		if (m_Callback != null)
	    			m_Callback.deviceConnectionLost();
	    		disconnect();
	    	}
	    	else
	    	{
	    		m_PingCounter++;
	    		sendCommand(getSendPingCommand(), 5);
	    	}
		}
    }
}

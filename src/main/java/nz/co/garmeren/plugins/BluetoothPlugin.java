/*
 * Runs three Cordova actions for Bluetooth devices: listing the files on a device, reading one
 * file from it, and discovering nearby devices. execute hands each call to a pool thread. There
 * doExecute registers the discovery receiver, makes sure the adapter is on, dispatches on the
 * action name and sends a single PluginResult before unregistering. The file actions choose a
 * loader from the device-class argument and pass this plugin to it, while getConnectedThread opens
 * the link and runs any setup exchange. connectedThread and currentActivity are static, so all
 * instances and calls share them, and each new connection or file read first interrupts the
 * running activity and waits for it to stop.
 */
package nz.co.garmeren.plugins;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import nz.co.garmeren.mobile.Utils;
import nz.co.garmeren.mobile.bluetooth.ActionConstants;
import nz.co.garmeren.mobile.bluetooth.Bluetooth;
import nz.co.garmeren.mobile.bluetooth.ConnectedThread;
import nz.co.garmeren.mobile.bluetooth.SupportedDevices;
import nz.co.garmeren.mobile.bluetooth.activities.Activity;
import nz.co.garmeren.mobile.bluetooth.activities.GetFile;
import nz.co.garmeren.mobile.bluetooth.activities.GetFileNames;
import nz.co.garmeren.mobile.bluetooth.activities.HR3.HR3GetFile;
import nz.co.garmeren.mobile.bluetooth.activities.RS320.RS320GetRecords;
import nz.co.garmeren.mobile.bluetooth.activities.XR3000.XR3000GetFile;
import nz.co.garmeren.mobile.bluetooth.activities.XR3000.XR3000GetFileNames;
import nz.co.garmeren.mobile.bluetooth.activities.XR3000.XR3000SetupComms;
import nz.co.garmeren.mobile.bluetooth.activities.XRS.XRSGetFile;
import nz.co.garmeren.mobile.bluetooth.activities.XRS.XRSGetFileNames;
import nz.co.garmeren.mobile.bluetooth.activities.XRS.XRSSetupComms;
import nz.co.garmeren.mobile.bluetooth.activities.XRS2.XRS2GetFile;
import nz.co.garmeren.mobile.bluetooth.activities.XRS2.XRS2GetFileNames;
import nz.co.garmeren.mobile.bluetooth.activities.XRS2.XRS2SetupComms;
import nz.co.garmeren.mobile.bluetooth.activities.gallagher.GallagherSDKGetFile;
import nz.co.garmeren.mobile.bluetooth.activities.gallagher.GallagherSDKGetFileNames;
import nz.co.garmeren.popup.PopupController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPlugin extends CordovaPlugin
{
    /**
     * Built once when the class loads, so the id in the tag belongs to the loading thread, not to
     * whichever thread later logs.
     */
    private static String   TAG = "(" + Thread.currentThread().getId() + ")BluetoothPlugin";
	/**
	 * Shared by all calls; each getConnectedThread replaces it and first cancels the previous
	 * thread if that thread is still running.
	 */
	private static ConnectedThread	connectedThread = null;
	/**
	 * The activity that interruptActivity stops; the private getConnectedThread sets it to a setup
	 * activity, and the public overload then sets it to the caller's activity.
	 */
	private static Activity			currentActivity = null;

    /**
     * Request code sent with the storage permission request in initialize.
     */
    public static int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 12345;

    /**
     * Filled by the receiver through addDevice while discovery runs, and cleared at the start of
     * each discoverDevices call.
     */
    private ArrayList<BluetoothDevice> 	found_devices   = new ArrayList<BluetoothDevice>();
    private BluetoothAdapter 	        m_bluetoothAdapter  = null;
    Bluetooth 	                        bluetooth           = new Bluetooth();
    /**
     * Set true when discovery starts and false on the finished broadcast; discoverDevices only
     * logs it.
     */
    private boolean                     discovering         = false;
    /**
     * Monitor that discoverDevices waits on; the discovery-finished broadcast notifies it so the
     * wait can end before the timeout.
     */
    private Object                      m_lock              = new Object();
    CordovaInterface                    cordova;
	
    /**
     * Registered for the found, started and finished broadcasts only for the length of one
     * doExecute call, so devices are collected only while an action is running.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i( TAG , "Action: " + action );
            if( BluetoothDevice.ACTION_FOUND.equals(action) )
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG, "Device found " + device.getName() + " " + device.getBondState() + " " + device.getAddress());
                // Both branches add the device, so paired and unpaired devices are collected
                // alike; bond state changes only the log line.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                {
	                Log.i("BluetoothPlugin", "Device not paired");
	                addDevice(device);
                }
                else
                {
	                Log.i("BluetoothPlugin", "Device already paired");
	                addDevice(device);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                Log.i("BluetoothPlugin", "Discovery started");
                setDiscovering(true);
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Log.i("BluetoothPlugin", "Discovery finalized");
                setDiscovering(false);
                synchronized (m_lock) {m_lock.notifyAll();}
            }
        }
    };

    /**
     * The default adapter is fetched once and reused for enable checks, discovery and
     * remote-device lookups.
     */
    public BluetoothPlugin()
    {
    	m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * One receiver is registered under three filters; the single unregisterReceiver call in
     * unregisterForBroadcasts removes all three registrations, and both exits of doExecute call
     * it.
     */
    public void registerForBroadcasts(Context ctx)
	{
		Log.i(TAG, "Register bluetooth broadcasts.");
		IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND);
		IntentFilter filter1 = new IntentFilter( BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		IntentFilter filter2 = new IntentFilter( BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ctx.registerReceiver(mReceiver, filter);
        ctx.registerReceiver(mReceiver, filter1);
        ctx.registerReceiver(mReceiver, filter2);
	}
	
	public void unregisterForBroadcasts(Context ctx)
	{
		Log.i(TAG, "Unregister bluetooth broadcasts.");
        ctx.unregisterReceiver(mReceiver);
	}
    
    /**
     * Asks for write-storage permission if it is not granted. Both branches make the same request,
     * and the answer is not awaited, so actions may run before the user responds.
     */
    @Override
	public void initialize (CordovaInterface cordova, CordovaWebView webView) {
		super.initialize (cordova, webView);
		this.cordova = cordova;
        if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(cordova.getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_CODE );
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(cordova.getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_CODE );
            }
        }
	}
    
    @Override
    public boolean execute(
            final String action, 
            final JSONArray args, 
            final CallbackContext callbackContext) 
   {
    	// Moves the work off the thread Cordova calls execute on; execute returns true at once and
    	// the answer arrives later through callbackContext. A pool thread gets a Looper the first
    	// time it runs this, so code run here that requires one finds it; a reused thread keeps
    	// its Looper and skips the prepare.
    	cordova.getThreadPool().execute(new Runnable() {
    	    public void run() {
    	    	if(Looper.myLooper() == null)
    	    	{
    	    		Looper.prepare();
    	    	}
    	    	doExecute(action, args, callbackContext);
    	    }
    	});
    	return true;
   }
   
    /**
     * Runs on the pool thread: registers the receiver, makes sure Bluetooth is on, runs the action
     * and sends its result. The runnable in execute ignores the return value.
     */
    private boolean doExecute(
            String action,
            JSONArray args,
            CallbackContext callbackContext)
    {
    	registerForBroadcasts(cordova.getActivity().getApplicationContext());
        if (!m_bluetoothAdapter.isEnabled())
        {
            // Asks the user to turn Bluetooth on, then sleeps five seconds and checks once more;
            // if it is still off, the caller gets an error and no action runs.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            cordova.getActivity().startActivityForResult(enableBtIntent, 1);
            try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
            if (!m_bluetoothAdapter.isEnabled())
            {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Bluetooth needs to be enabled." ));
                unregisterForBroadcasts(cordova.getActivity().getApplicationContext());
                return false;
            }
        }

        Log.d(TAG, "Action: " + action);
    	
    	// An unknown action is answered as such.
    	PluginResult 	result = new PluginResult(PluginResult.Status.INVALID_ACTION);
    	
    	try
    	{
			if("get-filenames".equals(action))
			{
                Log.i(TAG, "Action Called: " + action);
				result = getFileNames(args);
			}
			else if("get-file".equals(action))
			{
				result = readFileFromDevice(args);
			}
			else if("discover-devices".equals(action))
			{
				result = discoverDevices();
			}
    	}
    	catch(Exception ioe)
    	{
    		// Any exception from an action ends here and becomes a JSON_EXCEPTION result carrying
    		// the message, including the "interrupted" IOException thrown when a loader was
    		// stopped.
    		Log.e(TAG, ioe.toString() + " / " + ioe.getMessage() + "\n " + ioe.getStackTrace(), ioe);
            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, ioe.getMessage());
    	}
        finally
        {
            // Runs on success and on failure, so the progress popup opened by a file action is
            // closed before the result is sent.
            PopupController.dismiss();
        }

        callbackContext.sendPluginResult(result);
        // The receiver is removed only after the result is sent; the next call registers it again.
        unregisterForBroadcasts(cordova.getActivity().getApplicationContext());
    	return true;
    }
    

    
	/**
	 * Opens a fresh connection: stops the current activity, cancels a previous thread that is
	 * still running, and starts a new ConnectedThread for the address and UUID. It then runs the
	 * setup activity for the device class on that thread. The two classes that set hasHandler skip
	 * setup and leave currentActivity unchanged, and any class not listed falls to the default and
	 * gets the same setup as ID3000.
	 */
	private ConnectedThread  getConnectedThread( 
			String       			macAddress,
			UUID         			uuid,
			SupportedDevices        deviceClass)
			throws Exception
	{
        Log.i(TAG, "Getting ConnectedThread");
        // make sure any currentActivity activity interrupts
        interruptActivity();

		if (connectedThread != null && connectedThread.isRunning())
		{
			connectedThread.cancel();
		}

		connectedThread = new ConnectedThread(m_bluetoothAdapter, macAddress, uuid);
		connectedThread.start();

        boolean hasHandler = false;
        switch(deviceClass)
        {
            case XRS:
            {
				currentActivity = new XRSSetupComms();
                break;
            }
            case XRS2:
            {
				currentActivity = new XRS2SetupComms();
                break;
            }
            case SRS2:
            {
				currentActivity = new XRS2SetupComms();
                break;
            }
            case ID3000:
            {
				currentActivity = new XR3000SetupComms();
				break;
            }
            case ALLFLEX_WAND:
            case GALLAGHER_WAND_HR3:
            {
                hasHandler = true;
                break;
            }
            default:
            {
            	hasHandler = false;
				currentActivity = new XR3000SetupComms();
				break;
            }
        }

        // if we have a handler then we do not want to continue doing Bluetooth stuff as the handler takes care of
        // bluetooth comms
        if (!hasHandler)
        {
            // Runs the chosen setup activity on the new connection with the device class's
            // validator before the thread is handed back.
            bluetooth.doActivity(currentActivity, deviceClass.getValidator(), connectedThread, deviceClass);
        }
		return connectedThread;
	}

	/**
	 * Opens the connection as above, then records newActivity as the current activity, so a later
	 * interruptActivity targets it instead of the setup activity.
	 */
	public ConnectedThread getConnectedThread(
			String macAddress,
			UUID uuid,
			Activity newActivity,
            SupportedDevices deviceClass) throws Exception
	{
		connectedThread = getConnectedThread(macAddress, uuid, deviceClass);

		currentActivity = newActivity;
		return connectedThread;
	}
	
	public Bluetooth getBluetooth()
	{
		return bluetooth;
	}
	
	/**
	 * Looks the device up by MAC address; the adapter throws IllegalArgumentException for a
	 * malformed address.
	 */
	public BluetoothDevice getBluetoothDevice(String macAddress)
	{
		return m_bluetoothAdapter.getRemoteDevice(macAddress);
	}

    /**
     * Args: 0 is the MAC address, 1 the service UUID string and 2 the device-class name. An
     * unsupported name returns an ERROR result before any popup or connection. Otherwise it shows
     * a popup, builds the loader for the class, calls load with this plugin and turns the loaded
     * names into JSON. If the loader ends interrupted, this throws, and doExecute reports a
     * JSON_EXCEPTION.
     */
    private PluginResult getFileNames(JSONArray inputParameters)
    throws Exception
    {

        PluginResult result;
        String                      macAddress      = "";
        UUID                        uuid            = null;
        SupportedDevices            device          = null;
        GetFileNames                xrsGetFileNames = null;

        if (SupportedDevices.isSupported(inputParameters.getString(2)))
        {
            device = SupportedDevices.getSupportedDevice(inputParameters.getString(2));
            macAddress = inputParameters.getString(0);
            // A malformed UUID string throws IllegalArgumentException, which doExecute reports.
            uuid = UUID.fromString(inputParameters.getString(1));

            // Classes that report progress get a bar with maximum 100; the rest get a spinner.
            if( device.isSupportsProgressIndication() )
                PopupController.showProgress("Retrieving files from device", "Connecting... this may take a minute.", 100);
            else
                PopupController.showProgressSpinner("Retrieving files from device", "Connecting... this may take a minute.");

            // SRS2 uses the same loader as XRS2, the seven classes listed together share one
            // loader, and any unlisted class gets the default loader.
            switch(device)
            {
                case XRS:
                {
                    xrsGetFileNames = new XRSGetFileNames();
                    break;
                }
                case XRS2:
                {
                    xrsGetFileNames = new XRS2GetFileNames();
                    break;
                }
                case SRS2:
                {
                    xrsGetFileNames = new XRS2GetFileNames();
                    break;
                }
                case GALLAGHER_WAND_HR4:
                case GALLAGHER_WAND_HR5:
                case GALLAGHER_TW_1:
                case GALLAGHER_TW_3:
                case GALLAGHER_TWR_1:
                case GALLAGHER_TWR_5:
                case GALLAGHER_WS810:
                {
                    xrsGetFileNames = new GallagherSDKGetFileNames();
                    break;
                }
                default:
                {
                    xrsGetFileNames = new XR3000GetFileNames();
                    break;
                }
            }

            xrsGetFileNames.load(macAddress, uuid, device, this);

            if( xrsGetFileNames.isInterrupted() )
            {
                throw new IOException("interrupted");
            }

            result = new PluginResult(PluginResult.Status.OK, Utils.getFilesAsJSON( xrsGetFileNames, device ));
        }
        else
        {
            result = new PluginResult(PluginResult.Status.ERROR, "Device not supported");
        }
        return result;
    }

	/**
	 * Args: 0 is the MAC address, 1 the UUID string, 2 the device-class name and 3 a string whose
	 * meaning depends on the class (for XRS, the number of remaining files). Arg 4 is an integer
	 * used as the progress maximum and, for XRS, as a file count, and 5 is the file name shown in
	 * the popup. It stops any running activity first, picks a loader by class and returns the file
	 * as JSON built with the class's header writer.
	 */
	private PluginResult readFileFromDevice(JSONArray inputParameters)
	throws Exception
	{
	    PluginResult result = null;
	    String 					macAddress 	= "";
		UUID					uuid    	= null;
		GetFile                 xrsGetFile  = null;
		int                     timeout     = 0;

        // stop any activities
        interruptActivity();

		SupportedDevices device = null;
		if(SupportedDevices.isSupported(inputParameters.getString(2)))
		{
			device = SupportedDevices.getSupportedDevice(inputParameters.getString(2));
		}
		else
		{
			return new PluginResult( PluginResult.Status.ERROR, "Device not supported" );
		}

		macAddress  = inputParameters.getString(0);
		uuid        = UUID.fromString(inputParameters.getString(1));

		if( device.isSupportsProgressIndication() )
            PopupController.showProgress("Retrieving file: " + inputParameters.getString(5), "Connecting... this may take a minute.", inputParameters.getInt(4));
		else
            PopupController.showProgressSpinner("Retrieving file: " + inputParameters.getString(5), "Connecting... this may take a minute.");

		switch(device)
		{
			case XRS:
			{
				// Both values are parsed from strings, so non-numeric input throws
				// NumberFormatException, which doExecute reports. The index passed is remaining
				// minus count minus one: with 10 remaining and a count of 3, the loader gets 6.
				Integer remainingFiles  = Integer.parseInt(inputParameters.getString(3));
				Integer fileCount		= Integer.parseInt(inputParameters.getString(4));
				xrsGetFile = new XRSGetFile( remainingFiles - fileCount - 1);
				break;
			}
			case XRS2:
			{
			    String fileNameIndex = inputParameters.getString(3);
				// The boolean is the only difference between the XRS2 and SRS2 cases: true here,
				// false for SRS2.
				xrsGetFile = new XRS2GetFile( fileNameIndex, true);
				break;
			}
			case SRS2:
			{
			    String fileNameIndex = inputParameters.getString(3);
				xrsGetFile = new XRS2GetFile( fileNameIndex, false);
				break;
			}
			case ALLFLEX_WAND:
			{
			    xrsGetFile = new RS320GetRecords();
			    break;
            }
			case GALLAGHER_WAND_HR3:
            {
                xrsGetFile = new HR3GetFile();
                // Only this class passes a non-zero timeout to load; every other case passes 0.
                timeout = 1000;
                break;
            }
			case GALLAGHER_WAND_HR4:
            case GALLAGHER_WAND_HR5:
			case GALLAGHER_TW_1:
			case GALLAGHER_TW_3:
			case GALLAGHER_TWR_1:
			case GALLAGHER_TWR_5:
			case GALLAGHER_WS810:
			{
				String fileNameIndex = inputParameters.getString(3);
				xrsGetFile = new GallagherSDKGetFile( fileNameIndex );
				break;
			}
			default:
			{
				String fileNameIndex = inputParameters.getString(3);
				xrsGetFile = new XR3000GetFile( fileNameIndex );
				break;
			}
		}

		xrsGetFile.load(macAddress, uuid, device, timeout, this);

		if( xrsGetFile.isInterrupted() ){
		    throw new IOException("interrupted");
        }

		result = new PluginResult( PluginResult.Status.OK, Utils.getFileAsJSON( xrsGetFile, device.getHeaderWriter()) );
		return result;
	}

	/**
	 * Clears the list, restarts discovery and blocks this thread on m_lock for up to
	 * ACTION_DISCOVER_DEVICES_TIMEOUT ms, or until the finished broadcast wakes it. Devices whose
	 * name is a supported class go into a hand-built JSON array of objects with name, address,
	 * deviceClass (set to the same name) and accessMethod; the others are only logged. Names go
	 * through JSONObject.quote, while the address is placed between literal quotes as it is. With
	 * two supported devices the text is "[ {...}, {...}] ", which is then parsed into a JSONArray.
	 */
	private PluginResult discoverDevices()
	throws JSONException, InterruptedException
	{
		PluginResult result = null;
        long timer = ActionConstants.ACTION_DISCOVER_DEVICES_TIMEOUT;
        Log.d(TAG, "We're in discover-devices");
        found_devices.clear();
        discovering = true;
        // Cancelling a discovery already under way lets this call start one of its own.
        if( m_bluetoothAdapter.isDiscovering() ) m_bluetoothAdapter.cancelDiscovery();
        Log.i(TAG, "Discovering devices...");
        m_bluetoothAdapter.startDiscovery();
        synchronized (m_lock) {m_lock.wait(timer);}
        // Logs !discovering, which is true only when the finished broadcast arrived before the
        // wait ended.
        Log.i(TAG, "Did discovery complete in " + timer + " milliseconds: " + !discovering);

        Log.i(TAG, "Discovery Finished with number of devices: " + found_devices.size());

        String json = "[";
        int    count = 0;

        for( BluetoothDevice device : found_devices )
        {
            Log.i(TAG, device.getName() + " " + device.getAddress() + " " + device.getBondState() + ", Class=" + device.getBluetoothClass());

            if (device != null && device.getName() != null && device.getAddress() != null
                    && SupportedDevices.isSupported(device.getName()))
            {
                // The comma depends on the count of devices written, not on the loop position, so
                // skipped devices leave no empty entries.
                if (count > 0)
                    json += ",";

                json += " { \"name\" : " + JSONObject.quote(device.getName()) + " ,\"address\" : \"" + device.getAddress() + "\" ,\"deviceClass\" : " + JSONObject.quote(device.getName()) + " , \"accessMethod\": \"Bluetooth\" }";
                count++;
            }
            else
            {
                Log.i("BluetoothPlugin", device.getName() + " Problems retrieving attributes. Device not added ");
            }
        }
        json += "] ";

        Log.d("BluetoothPlugin - discover-devices", "Returning: " + json);
        result = new PluginResult( PluginResult.Status.OK, new JSONArray( json ) );

		return result;
	}
	
	/**
	 * contains relies on BluetoothDevice equality, which compares addresses, so a device reported
	 * twice is stored once.
	 */
	public void addDevice(BluetoothDevice device)
	{
        if( !found_devices.contains( device ) )
        {
            Log.i("BluetoothPlugin", "Device stored ");
            found_devices.add(device);
        }
	}

    private void setDiscovering(boolean isDiscovering)
    {
        discovering = isDiscovering;
    }

    // make sure any currentActivity activity interrupts
    private void interruptActivity()
    {
        // Signals the activity, then busy-waits with no sleep and no timeout until hasFinished
        // turns true, so the caller resumes only once the activity has stopped.
        if ( currentActivity != null && !currentActivity.hasFinished() )
        {
            currentActivity.interrupt();

            while ( !currentActivity.hasFinished() );
        }
    }
}

/*
 * Switches the phone's Wi-Fi to a named network and later restores the earlier state, working
 * through the Cordova activity's context. switchNetwork records whether Wi-Fi was on and which
 * network was in use in a JSONObject. It then turns Wi-Fi on, finds or adds the network and
 * enables it. After that it blocks on a shared lock until a broadcast receiver sees the phone
 * obtaining an IP address on that network, or until the timeout runs out. restoreNetwork takes the
 * recorded JSONObject back and either turns Wi-Fi off again or re-enables the recorded network.
 * The static flag and lock are shared by every call.
 */
package nz.co.garmeren.mobile.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wifi 
{
	/**
	 * Set by the receiver while holding m_lock, and read after the wait to choose between
	 * returning the details and returning null.
	 */
	private static boolean connectionSuccessfull;
	private static Object m_lock = new Object();
	
	private static String TAG = "Wifi";
	
	public static final String GALLAGHER_TSI2 = "TSi2";
	public static final String GALLAGHER_TW1 = "TW-1";
	public static final String GALLAGHER_TW3 = "TW-3";
	public static final String GALLAGHER_TWR1 = "TWR-1";
	public static final String GALLAGHER_TWR5 = "TWR-5";
	
	public static final String TRUTEST_ID5000 = "ID5000";
	public static final String TRUTEST_XR5000 = "XR5000";
	
	/**
	 * Switch to a specific network. Returns the details needed to restore the previous network,
	 * or null if the connection to the requested network could not be made
	 * 
	 * @param networkID
	 * @param cordova
	 * @param timeout
	 * @return
	 * @throws JSONException 
	 * @throws InterruptedException 
	 */
	public static JSONObject switchNetwork(String networkID, CordovaInterface cordova, int timeout) throws JSONException, InterruptedException
	{
		Log.d(TAG, "Switching to : " + networkID);
		WifiManager wifiMgr = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		JSONObject networkDetails = new JSONObject();
		
		// Recorded before ensureWifiEnabled changes it, so restoreNetwork can turn Wi-Fi back off.
		networkDetails.put("wifiEnabled", wifiMgr.isWifiEnabled());
		
		ensureWifiEnabled(wifiMgr);
		WifiInfo wfi = wifiMgr.getConnectionInfo();
	
		Integer currentId = null;
		
		int desiredWifiManagerNetworkID = -1;
		
		// WifiInfo reports the SSID wrapped in double quotes, so the requested name is quoted
		// before comparing.
		if (wfi == null || !wfi.getSSID().equals("\"" + networkID + "\""))
		{
		    if (wfi != null)
		    {
		        // Only the network being left is recorded. WifiInfo gives -1 here when the phone
		        // is not associated with any network.
		        currentId = wfi.getNetworkId();
		    }
		    
		    for(WifiConfiguration wc : wifiMgr.getConfiguredNetworks())
	        {
	            // Saved networks hold their SSID in quotes too.
	            if(wc.SSID.equals("\"" + networkID + "\""))
	            {
	               desiredWifiManagerNetworkID = wc.networkId;
	               break;
	            }
	        }
		    
		    // -1 means no configured entry matched, since 0 is a valid network id. In that case an
		    // open network with no key management is added.
		    if (desiredWifiManagerNetworkID == -1)
            {

                WifiConfiguration configuration = new WifiConfiguration();
                configuration.SSID = "\"" + networkID + "\"";
               
                // KeyMgmt.NONE marks the new entry as open. The protocol and cipher sets are
                // filled in as well.
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedAuthAlgorithms.clear();
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                
                desiredWifiManagerNetworkID = wifiMgr.addNetwork(configuration);
                Log.d(TAG,"Adding network ");
            }
		    
		    
		    // Copied into a final local so the anonymous receiver can capture it.
		    final int requiredNetworkId = desiredWifiManagerNetworkID; 
		    
		    //A previous successful switch must not count for this one
		    synchronized (m_lock)
		    {
		        connectionSuccessfull = false;
		    }
		    
		    // On each network state change, checks whether the phone is obtaining an IP address on
		    // the requested network. That state already counts as connected, and the waiting
		    // thread is woken.
		    BroadcastReceiver mybroadcastReceiver = new BroadcastReceiver() 
		    {

	               @Override
	               public void onReceive(Context context, Intent intent)
	               {
	                   Log.d(TAG, "network change: onReceive ");
	                   synchronized (m_lock)
	                   {
	                       if (wifiMgr.getConnectionInfo() != null)
	                       {
	                           Log.d(TAG, (wifiMgr.getConnectionInfo().getNetworkId() + ": " + wifiMgr.getConnectionInfo().getSupplicantState() + ": " + WifiInfo.getDetailedStateOf(wifiMgr.getConnectionInfo().getSupplicantState())) + "");
	                       }
	                       if (wifiMgr.getConnectionInfo() != null && wifiMgr.getConnectionInfo().getNetworkId() == requiredNetworkId  && WifiInfo.getDetailedStateOf(wifiMgr.getConnectionInfo().getSupplicantState()).equals(NetworkInfo.DetailedState.OBTAINING_IPADDR))
	                       {
	                           connectionSuccessfull = true;
	                           // The flag is set before notifying. A notification that comes
	                           // before the wait starts is therefore not seen by the wait, but the
	                           // flag still reads true once the timeout ends.
	                           m_lock.notifyAll();
	                       } 
	                   }
	               }
		    };
		    
            // Registered before the disconnect and enable calls so that no state change caused by
            // them is missed.
            cordova.getActivity().registerReceiver(mybroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            wifiMgr.disconnect();
            
            wifiMgr.enableNetwork(desiredWifiManagerNetworkID, true);
            wifiMgr.reconnect();
            
            synchronized (m_lock)
            {
                // Waits at most timeout milliseconds; a timeout of 0 makes Object.wait wait with
                // no limit.
                m_lock.wait(timeout);
            }
            
            // Unregistered after the wait whatever its outcome, so later state changes no longer
            // touch the flag.
            cordova.getActivity().unregisterReceiver(mybroadcastReceiver);
		} 
		else
		{
		    //Already connected to the correct network
		    connectionSuccessfull = true;
		}
		
		
		Log.d(TAG, "network change: m_connectionSuccessfull: " + connectionSuccessfull);
		Log.d(TAG, "network change: currentId: " + currentId);
		// currentId is null when the phone was already on the network, and org.json's put with a
		// null value removes the key. That is why restoreNetwork tests for the key with opt.
		networkDetails.put("currentNetworkId", currentId);
		// On failure the details are dropped, so the caller receives nothing to restore from.
		return connectionSuccessfull ? networkDetails : null;
	}
	
	
	public static void restoreNetwork(CordovaInterface cordova, JSONObject networkDetails) throws JSONException, InterruptedException
	{
		 WifiManager wifiMgr = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		 
		 // Wi-Fi that was off before the switch is turned off again instead of reconnecting.
		 if (!networkDetails.getBoolean("wifiEnabled"))
		 {
			 wifiMgr.setWifiEnabled(false);
		 }
		 // The key is absent when the switch found the phone already on the network.
		 else if (networkDetails.opt("currentNetworkId") != null)
		 {
			 wifiMgr.disconnect();
			 wifiMgr.enableNetwork(networkDetails.getInt("currentNetworkId"), true); 
			 wifiMgr.reconnect();
		 }
		 

		 // The fixed two-second pause gives the radio time to settle, and it is taken even when no
		 // change was made.
		 Thread.sleep(2000L);
	}
	
	public static void ensureWifiEnabled(WifiManager wifiMgr) throws InterruptedException
	{
	   
	    if(!wifiMgr.isWifiEnabled())
	    {
	        wifiMgr.setWifiEnabled(true);
	        // The same two-second pause lets the radio come up before the connection info is read.
	        Thread.sleep(2000L);
	    }
	}

    /**
     * Appends every object of result to rvs in order and returns rvs itself, so the first array is
     * changed in place. getJSONObject throws JSONException when an element is not an object.
     */
    public static JSONArray appendJSONArray(JSONArray rvs,
            JSONArray result) throws JSONException
    {
       
        int totalCount = result.length();
        
        if (totalCount > 0)
        {
            for (int i = 0; i < totalCount; i++)
            {
                JSONObject part = result.getJSONObject(i);
                
                rvs.put(part);
                
            }
        }
        return rvs;
    }

}

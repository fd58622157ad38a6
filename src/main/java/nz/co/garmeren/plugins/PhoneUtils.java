/*
 * Keeps the WebView's cookies accepted and synced: initialize starts cookie syncing, onPause
 * flushes cookies before the app pauses, and the expireCookies action removes all of them.
 */
package nz.co.garmeren.plugins;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class PhoneUtils extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		
		try
		{
			// Other actions do nothing and return true, a failure returns false, and
			// callbackContext is never answered.
			if(action.equals("expireCookies"))
			{
				CookieManager.getInstance().removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onPause(boolean multitasking)
	{
		CookieSyncManager.getInstance().sync();
		super.onPause(multitasking);
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) 
	{
		CookieSyncManager.createInstance(cordova.getActivity());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
	}

}

/*
 * Forwards popup commands from JavaScript to PopupController. Cordova runs initialize before any
 * execute, so PopupController.init receives the activity and a newly created screen wake lock
 * before the first command. execute queues each call on Cordova's thread pool, where doExecute
 * maps the action name to one PopupController call and answers callbackContext.
 */
package nz.co.garmeren.plugins;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import nz.co.garmeren.popup.PopupController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ProgressPopupPlugin extends CordovaPlugin
{
    @Override
    public boolean execute(
            final String action,
            final JSONArray args,
            final CallbackContext callbackContext)
            throws JSONException {
        // Returns true at once; the outcome reaches JavaScript later through callbackContext. The
        // Looper is prepared once per pool thread, so code run here that requires a Looper on its
        // thread finds one.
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

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        PowerManager pm = (PowerManager)cordova.getActivity().getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held, and
        // ON_AFTER_RELEASE keeps it on briefly after release; the lock is only created here, not
        // acquired.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, "PopupControllerWakeLock");
        PopupController.init(cordova.getActivity(), wakeLock);
    }

    /**
     * Expected args: show (two strings), showProgress (two strings, then the integer maximum),
     * setProgress (value), incrementProgress (delta), updateMessage (string). Missing or
     * wrong-typed args make this send an error and return false. Other actions are answered OK,
     * isShowing with its answer; unknown actions do nothing else and return true.
     */
    private boolean doExecute(
            String action,
            JSONArray args,
            CallbackContext callbackContext)
    {
        try
        {
            if(action.equals("show"))
            {
                PopupController.show(args.getString(0), args.getString(1));
            }
            else if(action.equals("showProgress"))
            {
                PopupController.showProgress(args.getString(0), args.getString(1), args.getInt(2));
            }
            else if(action.equals("dismiss"))
            {
                PopupController.dismiss();
            }
            else if(action.equals("setProgress"))
            {
                PopupController.setProgress(args.getInt(0));
            }
            else if(action.equals("incrementProgress"))
            {
                PopupController.incrementProgress(args.getInt(0));
            }
            else if(action.equals("updateMessage"))
            {
                PopupController.updateMessage(args.getString(0));
            }
            else if(action.equals("isShowing"))
            {
                boolean showing = PopupController.isShowing();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, showing));
                // Sends its own OK result carrying the flag and returns before the success call
                // below, so only this one result is sent; the runnable ignores the return value.
                return showing;
            }
        }
        catch(Exception e)
        {
            callbackContext.error(e.getMessage());
            return false;
        }
        callbackContext.success();
        return true;
    }

}

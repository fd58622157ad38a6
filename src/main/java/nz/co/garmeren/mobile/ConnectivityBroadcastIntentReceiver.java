/*
 * Receives broadcast intents and takes no action, since onReceive is empty.
 */
package nz.co.garmeren.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityBroadcastIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

/*
 * Checks the active network on each broadcast and, when it is connected and the Wi-Fi-only setting
 * allows its type, runs HttpFetcher in the background with no views to write to and without
 * forcing the update.
 */
package de.torvirex.fp1_epo_autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Starts a background update when the network changes.
public class UpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			return;
		// Only on Wi-Fi, if so set:
		String wifiOnly = context.getSharedPreferences(Settings.FILE_NAME, Context.MODE_PRIVATE).getString(Settings.COMMON_WIFI_ONLY_KEY, Settings.COMMON_WIFI_ONLY_DEFAULT);
		// The setting is kept as a string, so only the exact text "true" limits updates to Wi-Fi;
		// any other value lets every connected network through.
		if (wifiOnly.equals("true") && network.getType() != ConnectivityManager.TYPE_WIFI)
			return;
		// The application context is passed because the receiver's own context must not be held
		// after onReceive returns.
		new HttpFetcher().execute(context.getApplicationContext(), null, null, false);
	}
}

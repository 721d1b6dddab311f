/*
 * Decides whether the device's active network can be used without data charges; other networks are
 * not considered.
 */
package dk.jalvador.medi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {
	/**
	 * True on Wi-Fi, or on another connected network that is not metered.
	 */
	public static boolean isOnFreeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service, or no connected active network, the answer is false.
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		// Wi-Fi counts as free even if the platform marks it metered. Any other type depends on
		// the metered flag.
		return info.getType() == ConnectivityManager.TYPE_WIFI || !manager.isActiveNetworkMetered();
	}
}

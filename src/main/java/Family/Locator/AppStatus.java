/*
 * A single shared instance reports whether the device has a connected active network, asking the
 * system connectivity service anew on each call and keeping no state.
 */
package Family.Locator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppStatus
{
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final AppStatus instance = new AppStatus();

	public static AppStatus getInstance()
	{
		return instance;
	}

	// True when the active network is connected; false when there is none or it is not connected.
	public boolean isOnline(Context mContext)
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}

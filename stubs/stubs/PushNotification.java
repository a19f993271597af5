/*
 * Stand-in for push registration, which is not rebuilt here: it gives no registration id.
 */
package stubs;

import android.util.Log;

import java.util.HashMap;

public class PushNotification
{
	static final String TAG = "PushNotification";
	
	public static String register(HashMap<String, String> kvs)
	{
		Log.i(TAG, "register " + kvs);
		return "";
	}
}

/*
 * Stand-in for the PartyTrack ad-tracking SDK, which is not rebuilt here: it sends no event.
 */
package stubs;

import android.util.Log;

import java.util.HashMap;

public class PartyTrack
{
	static final String TAG = "PartyTrack";
	
	public static String sendEvent(HashMap<String, String> kvs)
	{
		Log.i(TAG, "sendEvent " + kvs);
		return "";
	}
}

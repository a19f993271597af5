/*
 * Stand-in for the Nakamap chat SDK, which is not rebuilt here: it opens nothing and counts no badge.
 */
package stubs;

import android.util.Log;

import java.util.HashMap;

public class Nakamap
{
	static final String TAG = "Nakamap";
	
	public static String open(HashMap<String, String> kvs)
	{
		Log.i(TAG, "open " + kvs);
		return "";
	}
	
	public static String badgeCount(HashMap<String, String> kvs)
	{
		Log.i(TAG, "badgeCount " + kvs);
		return "0";
	}
}

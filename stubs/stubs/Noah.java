/*
 * Stand-in for the Noah ad and offer SDK, which is not rebuilt here: it shows no banner and has no offer.
 */
package stubs;

import android.util.Log;

import java.util.HashMap;

public class Noah
{
	static final String TAG = "Noah";
	
	public static String setGuid(HashMap<String, String> kvs)
	{
		Log.i(TAG, "setGuid " + kvs);
		return "";
	}
	
	public static String showBanner(HashMap<String, String> kvs)
	{
		Log.i(TAG, "showBanner " + kvs);
		return "";
	}
	
	public static String getOfferStatus(HashMap<String, String> kvs)
	{
		Log.i(TAG, "getOfferStatus " + kvs);
		return "0";
	}
	
	public static String offer(HashMap<String, String> kvs)
	{
		Log.i(TAG, "offer " + kvs);
		return "";
	}
	
	public static String showNewRewardLabel(HashMap<String, String> kvs)
	{
		Log.i(TAG, "showNewRewardLabel " + kvs);
		return "";
	}
}

/*
 * Stand-in for app-store billing, which is not rebuilt here: no product is on sale and no purchase is paid.
 */
package stubs;

import android.util.Log;

import java.util.HashMap;

public class Billing
{
	static final String TAG = "Billing";
	
	public static String products(HashMap<String, String> kvs)
	{
		Log.i(TAG, "products " + kvs);
		return "[]";
	}
	
	public static String request(HashMap<String, String> kvs)
	{
		Log.i(TAG, "request " + kvs);
		return "{\"paid\":false}";
	}
}

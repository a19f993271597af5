/*
 * Stand-in for the sign-in service, which is not rebuilt here: nobody is signed in.
 */
package stubs;

import android.util.Log;

import java.util.HashMap;

public class SignIn
{
	static final String TAG = "SignIn";
	
	public static String login(HashMap<String, String> kvs)
	{
		Log.i(TAG, "login " + kvs);
		return "{\"login\":false}";
	}
}

/*
 * Stand-in for the game's native library (engine, scenes, renderer), which is not rebuilt here.
 * It answers Avator with its four fields, keeps SetOption, and logs the scene that
 * Quest, BossIntro, Battle and ArenaBattle would show.
 */
package stubs;

import android.util.Log;

import java.util.HashMap;

import jp.co.melvinor.android.rockmanxoverjp.Util;

public class NativeLibrary
{
	static final String TAG = "NativeLibrary";
	static HashMap<String, String> options_ = new HashMap<String, String>();
	
	public static String invokeNativeAPI(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		String function = kvs.get("function");
		
		if (function.equals("Avator")) {
			return value(kvs, "texture") + ";" + value(kvs, "weapon_levels") + ";" + value(kvs, "weapon_index") + ";" + value(kvs, "id");
		}
		
		if (function.equals("SetOption")) {
			kvs.remove("function");
			options_.putAll(kvs);
			Log.i(TAG, "options " + options_);
			return "";
		}
		
		if (function.equals("Quest") || function.equals("BossIntro") || function.equals("Battle") || function.equals("ArenaBattle")) {
			Log.i(TAG, "scene " + function + " " + kvs);
			return "";
		}
		
		Log.i(TAG, "not handled: " + argument);
		return "";
	}
	
	static String value(HashMap<String, String> kvs, String key)
	{
		return kvs.containsKey(key) ? kvs.get(key) : "";
	}
}

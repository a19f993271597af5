/*
 * Static helpers with no shared state: a parser for the "Function?key=value&…" strings the page
 * sends, a full-stream reader, an MD5 hex digest (the tests find cached responses under md5 of the
 * URL), an avatar HTML builder and a process exit.
 */
package jp.co.melvinor.android.rockmanxoverjp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Util
{
	// "Function?key=value&key=value": the function under "function", each value split off at its first "="
	public static HashMap<String, String> parseJsInterfaceArgument(String argument)
	{
		HashMap<String, String> kvs = new HashMap<String, String>();
		if (argument == null) {
			return kvs;
		}
		
		// Only the first "?" splits, so any later "?" stays inside a value, such as a url with its
		// own query.
		int pos = argument.indexOf("?");
		if (pos < 0) {
			kvs.put("function", argument);
			return kvs;
		}
		
		kvs.put("function", argument.substring(0, pos));
		// A pair without "=" maps to "", and a repeated key keeps its last value.
		// "SetOption?bgm=1&se=0" gives function SetOption, bgm 1 and se 0.
		for (String pair : argument.substring(pos + 1).split("&")) {
			int eq = pair.indexOf("=");
			if (eq < 0) {
				kvs.put(pair, "");
			} else {
				kvs.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return kvs;
	}
	
	public static byte[] getBytes(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[0x4000];
		int n;
		try {
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
		}
		finally {
			// The stream is closed even when a read fails, so the caller gives up ownership of it.
			is.close();
		}
		return bos.toByteArray();
	}
	
	public static String md5(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0–255 prints each of the 16 digest bytes as two hex digits, 32
				// characters in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
	// the avatar's texture, and its weapon levels with the one at weaponIndex marked
	public static String avator(String textureURL, int weaponIndex, String weaponLevels)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"avator\"><img src=\"").append(textureURL).append("\"/><ul class=\"weapon_levels\">");
		// With "3,5,7" and weaponIndex 1, only 5 gets class selected; an index out of range marks
		// none.
		String levels[] = weaponLevels.split(",");
		for (int i = 0; i < levels.length; i++) {
			sb.append(i == weaponIndex ? "<li class=\"selected\">" : "<li>").append(levels[i]).append("</li>");
		}
		sb.append("</ul></div>");
		return sb.toString();
	}
	
	public static void exit(int code)
	{
		System.exit(code);
	}
}

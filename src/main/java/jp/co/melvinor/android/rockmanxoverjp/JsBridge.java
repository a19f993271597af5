/*
 * Serves native requests coming from page script. It caches remote resources on the device, plays
 * background music and sound effects through two shared MediaPlayer instances, and reads and
 * writes settings in one private SharedPreferences file. Cached files are named by the MD5 of
 * their URL, and audio files by their file name. The version of each cached file is stored in
 * preferences under that same key, and cached() compares it with the version embedded in a request
 * URL. URLs ending in .caf or .aifc are rewritten to .ogg before lookup and storage.
 * setUpMediaPlayers must run before any playback, pause or option method, because those use the
 * static players directly.
 */
package jp.co.melvinor.android.rockmanxoverjp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class JsBridge
{
	/**
	 * Name of the single preferences file. It holds the playback switches, the volumes, the
	 * resource version and one version entry per cached file.
	 */
	static final String PreferenceName = "XOverPreferences";
	static final String TAG = "JsBridge";
	/**
	 * Static, so every JsBridge instance drives the same players; setUpMediaPlayers creates them
	 * once.
	 */
	static MediaPlayer bgmPlayer_ = null;
	static MediaPlayer sePlayer_ = null;
	Context context_ = null;
	
	/**
	 * URL of the track last handed to play_bgm. A repeat request for it is ignored, and clearing
	 * it lets the same track start again.
	 */
	String playingFile_ = "";
	/**
	 * Set only when pauseBgm actually paused playback, so resumeBgm does not start a player that
	 * was stopped.
	 */
	boolean bgmPaused_ = false;
	
	public interface OnLoginListener {
		public void onLogin(String response);
	}
	
	public interface OnPaymentProductsListener {
		public void onPaymentProducts(String response);
	}
	
	public interface OnPaymentRequestListener {
		public void onPaymentRequest(String productId);
	}
	
	public interface OnPlayMovieListener {
		public void onPlayMovie(Uri uri);
	}
	
	JsBridge(Context context)
	{
		context_ = context;
	}
	
	public void setUpMediaPlayers()
	{
		// Both players are created together, so checking only the music player is enough to make
		// repeat calls do nothing.
		if (bgmPlayer_ == null) {
			bgmPlayer_ = new MediaPlayer();
			sePlayer_ = new MediaPlayer();
		}
	}
	
	/**
	 * Downloads the URL and writes the bytes to the scene cache directory under the MD5 of the
	 * URL, recording v under that same key. It returns the bytes as Base64 with no line breaks, or
	 * an empty string for an empty body or for any malformed-URL or I/O failure.
	 */
	public String cache_file(String url, int v)
	{
		String res = "";
		
		// A query is treated as a 13-character suffix, so "x.png?v=0000000012" becomes "x.png".
		if (url.contains("?")) {
			url = url.substring(0, url.length() - 13);
		}
		
		try {
			URL u = new URL(url);
			URLConnection uc = u.openConnection();
			uc.setUseCaches(true);
			uc.setRequestProperty("User-agent", "Dalvik/1.6.0 (RockManXover; Android;)");
			// 0x40000 is a 256 KiB buffer.
			InputStream is = new BufferedInputStream(uc.getInputStream(), 0x40000);
			byte[] arr = Util.getBytes(is);
			if (arr.length == 0) {
				return res;
			}
			
			// Naming the file by the stripped URL keeps the key identical to the one cached()
			// computes.
			String fileName = Util.md5(url);
			FileOutputStream fos = new FileOutputStream(new File(SceneActivity.getCacheDirectory().getAbsolutePath() + "/" + fileName));
			BufferedOutputStream bos = new BufferedOutputStream(fos, 0x40000);
			bos.write(arr, 0, arr.length);
			bos.flush();
			bos.close();
			
			setPreference(fileName, Integer.toString(v));
			
			res = Base64.encodeToString(arr, Base64.NO_WRAP);
		}
		catch (MalformedURLException e) {
		}
		catch (IOException e) {
		}
		
		return res;
	}
	
	/**
	 * Sends the same argument to the native layer and expects exactly four semicolon-separated
	 * fields: texture URL, weapon levels, weapon index and element id. An empty reply or any other
	 * field count yields an empty string. Otherwise Util.avator builds the content, which is
	 * returned as JSON with id and content keys.
	 */
	public String avator(String argument)
	{
		String response = SceneActivity.invokeNativeAPI(argument);
		if (response.equals("")) {
			return "";
		}
		
		String arr[] = response.split(";");
		if (arr.length != 4) {
			return "";
		}
		
		String weaponLevels = arr[1];
		// A non-numeric third field throws NumberFormatException out of this method.
		int weaponIndex = Integer.parseInt(arr[2]);
		String textureURL = arr[0];
		
		String content = Util.avator(textureURL, weaponIndex, weaponLevels);
		String elementsId = arr[3];
		
		JSONObject io = new JSONObject();
		try {
			io.put("id", elementsId);
			io.put("content", content);
		}
		catch (JSONException e) {
		}
		return io.toString();
	}
	
	public void bgm_off()
	{
		if (bgmPlayer_.isPlaying()) {
			bgmPlayer_.stop();
		}
		// Clearing the playing URL lets bgm_on restart the same track afterwards.
		playingFile_ = "";
	}
	
	public void bgm_on()
	{
		// The URL contains bgm_main, so play_bgm loads the track from the app's assets instead of
		// from downloaded files.
		play_bgm("PlayBGM?url=bgm_main.ogg&loop=1");
	}
	
	/**
	 * Takes url and an optional v from the argument; a version embedded in the URL overrides v.
	 * Nothing is fetched when cached() already reports that version present. .ogg files go to the
	 * files directory through storeFile and return an empty string. Everything else goes through
	 * cache_file and returns its Base64 content.
	 */
	public String cache_resource(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		String url = kvs.get("url");
		
		if (url == null || url.equals("")) {
			return "";
		}
		
		// The unstripped URL is kept because cached() parses the embedded version itself.
		String versionedUrl = url;
		
		int v = 0;
		if (kvs.get("v") != null && !kvs.get("v").equals("")) {
			v = Integer.parseInt(kvs.get("v"));
		}
				
		if (url.contains("?")) {
			// Example: a URL ending in "?v=0000000007" gives v = 7 and loses its 13-character
			// suffix.
			String vs = url.substring(url.length() - 10);
			v = Integer.parseInt(vs);
			url = url.substring(0, url.length() - 13);
		}
		
		url = modifyAudioFileName(url);
		
		if (cached(versionedUrl)) {
			return "";
		}
		
		if (url.endsWith(".ogg")) {
			if (storeFile(url)) {
				// Keyed by the MD5 of the rewritten URL so cached() finds it. If the download
				// fails, no version is stored and the next request tries again.
				setPreference(Util.md5(url), Integer.toString(v));
			}
			return "";
		}
		
		return cache_file(url, v);
	}

	public String cache_response(String argument)
	{
		return cache_resource(argument);
	}
	
	/**
	 * True when a version at least as new as the requested one is stored and the file exists. With
	 * no stored version, v1 is -1, so even a request for version 0 misses. A stored "5" hits
	 * against a request for 3 and misses against a request for 6.
	 */
	public boolean cached(String url)
	{
		int v = 0;
		if (url.contains("?")) {
			String vs = url.substring(url.length() - 10);
			v = Integer.parseInt(vs);
			url = url.substring(0, url.length() - 13);
		}
		
		url = modifyAudioFileName(url);
		
		int v1 = -1;
		
		String md5 = Util.md5(url);
		
		if (!getPreference(md5).equals("")) {
			v1 = Integer.parseInt(getPreference(md5));
		}
		
		File f = null;
		// Audio lives in the files directory under its rewritten file name; other resources live
		// in the context cache directory under the MD5.
		if (url.endsWith(".ogg")) {
			f = new File(context_.getFilesDir() + "/" + getAudioFileName(url));
		} else {
			f = new File(context_.getCacheDir(), md5);
		}
		
		return v1 >= v && f.exists();
	}
	
	public String copy_to_clipboard(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
        String str = kvs.get("string");
        
        if (str != null && !str.equals("")) {        	
			// Uses the older text-only clipboard API.
			ClipboardManager cm = (ClipboardManager)context_.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(str);
        }
        
        return "";
	}
	
	/**
	 * Returns the bgm and se switches as JSON strings, which are empty if never set; the argument
	 * is ignored.
	 */
	public String get_options(String argument)
	{
		JSONObject io = new JSONObject();
		try {
			io.put("bgm", bgm());
			io.put("se", se());
		}
		catch (JSONException e) {
		}
		
		return io.toString();
	}
	
	public MediaPlayer getBgmPlayer()
	{
		return bgmPlayer_;
	}
	
	/**
	 * Takes the last path segment and turns .aifc or .caf into .ogg. It then replaces the first
	 * dot with an underscore unless that dot is the one before a three-character extension.
	 * Example: in "se.v2.ogg" the first dot is at 2 while 9 - 4 is 5, so it becomes "se_v2.ogg";
	 * "hit.ogg" is unchanged.
	 */
	public String getAudioFileName(String url)
	{
		String arr[] = url.split("/");
		if (arr.length == 0) {
			return "";
		}
		
		String fileName = arr[arr.length - 1];
		
		if (fileName.endsWith(".aifc")) {
			fileName = fileName.substring(0, fileName.length() - 5);
			fileName = fileName + ".ogg";
		} else
		if (fileName.endsWith(".caf")) {
			fileName = fileName.substring(0, fileName.length() - 4);
			fileName = fileName + ".ogg";
		}
		
		int pos1 = fileName.indexOf(".");
		int pos2 = fileName.length() - 4;
		
		if (pos1 != pos2) {
			fileName = fileName.replaceFirst("\\.", "_");
		}
		
		return fileName;
	}
	
	public String getPreference(String key)
	{
		SharedPreferences settings = context_.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	
	public void removePreference(String key)
	{
		SharedPreferences settings = context_.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.remove(key);
		// commit writes synchronously, so a following read sees the change.
		editor.commit();
	}
	
	public MediaPlayer getSePlayer()
	{
		return sePlayer_;
	}
	
	/**
	 * Opens the url with whatever handler the system picks for ACTION_VIEW.
	 */
	public String link_external(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		String url = kvs.get("url");
		
		if (url == null || url.equals("")) {
			return "";
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(kvs.get("url")));
		context_.startActivity(intent);
		
		return "";
	}
	
	/**
	 * Only the extension changes: "a/b.caf" and "a/b.aifc" both become "a/b.ogg", and other URLs
	 * pass through.
	 */
	public String modifyAudioFileName(String url)
	{
		if (url.endsWith(".caf") || url.endsWith(".aifc")) {
			if (url.endsWith(".caf")) {
				url = url.substring(0, url.length() - 4);
				url = url + ".ogg";
			} else
			if (url.endsWith(".aifc")) {
				url = url.substring(0, url.length() - 5);
				url = url + ".ogg";
			}
		}
		
		return url;
	}

	public void pauseBgm()
	{
		if (bgmPlayer_.isPlaying()) {
			bgmPlayer_.pause();
			bgmPaused_ = true;
		}
	}
	
	/**
	 * Does nothing when the bgm preference is "0" or the url is already playing. Looping defaults
	 * to on when loop is absent; otherwise only TRUE, YES (any case) or 1 turn it on. Volume comes
	 * from the volumn key, with 0.75 as the default. A url containing bgm_main plays the bundled
	 * asset, and other urls play the downloaded file named by getAudioFileName.
	 */
	public String play_bgm(String argument)
	{
        HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
        if (getPreference("bgm").equals("0")) {
        	return "";
        }
        
        boolean looping = false;
        float v = 0.75f;
        
        String url = kvs.get("url");
        if (url == null || url.equals("")) {
        	return "";
        }
        
        if (url.equals(playingFile_)) {
        	return "";
        }
        
        // Recorded before loading, so a failure below can reset it and still allow a retry.
        playingFile_ = url;
        
        String loop = kvs.get("loop");
        if (loop == null || loop.equals("")) {
        	looping = true;
        } else	
    	if (loop.toUpperCase(Locale.getDefault()).equals("TRUE") || loop.toUpperCase(Locale.getDefault()).equals("YES") || loop.equals("1")) {
    		looping = true;
    	}
        
        String volume = kvs.get("volumn");
        if (volume != null && !volume.equals("")) {
        	v = Float.parseFloat(kvs.get("volumn"));
        }
        
        FileDescriptor fd = null;
        AssetFileDescriptor afd = null;
        
        if (url.contains("bgm_main")) {
        	try {
				afd = context_.getAssets().openFd("bgm_main.ogg");
				fd = afd.getFileDescriptor();
			}
        	catch (IOException e) {
        		playingFile_ = "";
        		return "";
			}
        }
    	
        // reset returns the player to its idle state so a new data source can be set while an
        // earlier track is loaded.
        bgmPlayer_.reset();
        bgmPlayer_.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        try {
			if (fd == null) {
				String fileName = context_.getFilesDir() + "/" + getAudioFileName(url);
				FileInputStream fis = new FileInputStream(fileName);
				fd = fis.getFD();
				bgmPlayer_.setDataSource(fd);
				fis.close();
			} else {
				// An asset sits inside the package file, so its offset and length pick the track
				// out of the shared descriptor.
				bgmPlayer_.setDataSource(fd, afd.getStartOffset(), afd.getLength());
				afd.close();
			}
		}
        catch (Exception e) {
        	playingFile_ = "";
        	return "";
		}
        
        bgmPlayer_.setVolume(v, v);
        bgmPlayer_.setLooping(looping);
                
        bgmPlayer_.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra)
			{
				// Returning false lets MediaPlayer also call any completion listener after an
				// error.
				return false;
			}
        });
            
        bgmPlayer_.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.start();
			}
        });
            
        // Preparation runs in the background, so this method returns before playback starts from
        // the prepared callback.
        bgmPlayer_.prepareAsync();
        
		return "";
	}

	/**
	 * Plays a one-shot effect from the files directory at the volumn value, or full volume by
	 * default, unless the se preference is "0". Load and prepare failures are swallowed, so a
	 * missing file plays nothing and still returns an empty string.
	 */
	public String play_se(String argument)
	{
        HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
        
        if (getPreference("se").equals("0")) {
        	return "";
        }
        
        float v = 1.0f;
        
        String url = kvs.get("url");
        if (url == null || url.equals("")) {
        	return "";
        }
        
        String volume = kvs.get("volumn");
        if (volume != null && !volume.equals("")) {
        	v = Float.parseFloat(kvs.get("volumn"));
        }
        
        String fileName = context_.getFilesDir() + "/" + getAudioFileName(url);
        sePlayer_.reset();
        
        try {
			FileInputStream fis = new FileInputStream(fileName);
			sePlayer_.setDataSource(fis.getFD());
			fis.close();
		}
        catch (Exception e) {
		}
        
        sePlayer_.setVolume(v, v);
        sePlayer_.setLooping(false);
        sePlayer_.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.start();
			}
        });
        
        try {
			// Synchronous prepare, so this call blocks until the player is ready.
			sePlayer_.prepare();
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		}
		
		return "";
	}

	/**
	 * Deletes every file in the context cache directory and sets the resource version to -1.
	 * Per-file version entries stay, but cached() also needs the file to exist, so deleted
	 * resources read as not cached.
	 */
	public String remove_cache_resource(String argument)
	{
		File dir = context_.getCacheDir();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		
		setPreference("SaturnResourceVersion", Integer.toString(-1));
		
		return "";
	}

	public String remove_cache_response(String argument)
	{
		return remove_cache_resource(argument);
	}

	public void resumeBgm()
	{
		// Only resumes music that pauseBgm paused, not music stopped by bgm_off.
		if (bgmPaused_) {
			bgmPlayer_.start();
			bgmPaused_ = false;
		}
	}
	
	/**
	 * Only stores the value under bgm_volume; the volume of the playing track does not change.
	 */
	public String set_bgm_volume(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		String volume = kvs.get("volumn");		
		if (volume == null || volume.equals("")) {
			return "";
		}
		
		setPreference("bgm_volume", kvs.get("volumn"));
		return "";
	}

	/**
	 * For bgm, stores the value, then starts the main track when it is "1" and stops music
	 * otherwise. For se, stores the value and pauses an effect in progress unless it is "1".
	 */
	public String set_option(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		String b = kvs.get("bgm");
		String s = kvs.get("se");
		
		if (b != null && !b.equals("")) {
			set_bgm(b);
			if (bgm().equals("1")) {
				bgm_on();
			} else {
				bgm_off();
			}
		}
		
		if (s != null && !s.equals("")) {
			set_se(s);
			if (!se().equals("1")) {
				if (sePlayer_.isPlaying()) {
					sePlayer_.pause();
				}
			}
		}
		
		return "";
	}
	
	public String set_resource_version(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		if (kvs.get("version") == null || kvs.get("version").equals("")) {
			return "";
		}
		
		setPreference("SaturnResourceVersion", kvs.get("version"));
		return "";
	}
	
	public String set_se_volume(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		String volume = kvs.get("volumn");
		if (volume == null || volume.equals("")) {
			return "";
		}
		
		setPreference("se_volume", kvs.get("volumn"));
		return "";
	}
	
	/**
	 * Every stored value is a string; readers parse numeric entries back themselves.
	 */
	public void setPreference(String key, String value)
	{
		SharedPreferences settings = context_.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Downloads url into the files directory under the name from getAudioFileName. Returns true
	 * once the file is written, and false on an empty split or any URL or I/O failure.
	 */
	public boolean storeFile(String url)
	{
		String arr[] = url.split("/");
		if (arr.length == 0) {
			return false;
		}
		
		String fileName = getAudioFileName(url);
		
		try {
			ResponseCache.setDefault(ResponseCache.getDefault());
			
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			conn.setUseCaches(true);
			InputStream is = new BufferedInputStream(conn.getInputStream());
			byte[] bytes = Util.getBytes(is);

			FileOutputStream fos = new FileOutputStream(new File(context_.getFilesDir() + "/" + fileName));
			fos.write(bytes);
			fos.flush();
			fos.close();
			return true;
		}
		catch (MalformedURLException e) {
		}
		catch (IOException e) {
		}
		return false;
	}

	String bgm()
	{
		return getPreference("bgm");
	}

	
	String bgmVolume()
	{
		return getPreference("bgm_volume");
	}

	/**
	 * Reports "0" until a version has been stored.
	 */
	String resourceVersion()
	{
		String v = getPreference("SaturnResourceVersion");
		
		if (v.equals("")) {
			v = "0";
		}
		
		return v;
	}

	String se()
	{
		return getPreference("se");
	}

	void set_bgm(String value)
	{
		setPreference("bgm", value);
	}

	void set_se(String value)
	{
		setPreference("se", value);
	}

	String seVolume()
	{
		return getPreference("se_volume");
	}


	/**
	 * Runnable form of cache_file for background use. It uses the same query stripping, file
	 * naming and version record, but produces no Base64 result and sets no custom User-agent.
	 */
	class CacheTask implements Runnable 
	{
		private String url_;
		private int version_;
		
		public CacheTask(String url, int v) 
		{
			url_ = url;
			if (url_.contains("?")) {
				url_ = url.substring(0, url.length() - 13);
			}
				
			version_ = v;
		}
		
		@Override
		public void run()
		{
			try {
				URL u = new URL(url_);
				URLConnection uc = u.openConnection();
				uc.setUseCaches(true);
				
				InputStream is = new BufferedInputStream(uc.getInputStream(), 0x40000);
				byte[] arr = Util.getBytes(is);
				if (arr.length == 0) {
					return;
				}
				
				String fileName = Util.md5(url_);
				FileOutputStream fos = new FileOutputStream(new File(SceneActivity.getCacheDirectory().getAbsolutePath() + "/" + fileName));
				BufferedOutputStream bos = new BufferedOutputStream(fos, 0x40000);
				bos.write(arr, 0, arr.length);
				bos.flush();
				bos.close();
				
				setPreference(fileName, Integer.toString(version_));
			}
			catch (MalformedURLException e) {
			}
			catch (IOException e) {
			}
		}
	}
}

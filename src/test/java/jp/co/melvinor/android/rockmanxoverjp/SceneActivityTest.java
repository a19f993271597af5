/*
 * Robolectric tests that drive SceneActivity the way the page does. call encodes a line, runs it
 * through the registered JsInterface, takes the answer and idles the main looper. A loopback
 * HttpServer, started only by tests that need it, answers every path with "data:" plus the path
 * and counts the hits, so the caching tests can see when a download happens. Player state lives in
 * static JsBridge fields, so setUp clears the BGM player before building a fresh activity.
 * assertAsked checks both an answer and the last log line a stub class wrote.
 */
package jp.co.melvinor.android.rockmanxoverjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SceneActivityTest
{
	ActivityController<SceneActivity> controller_;
	SceneActivity activity_;
	HttpServer server_;
	/**
	 * Requests per path, filled by serve's handler; it stays empty when serve is not called.
	 */
	HashMap<String, Integer> hits_ = new HashMap<String, Integer>();
	String host_;
	
	@Before
	public void setUp()
	{
		// Otherwise a player left in the static field by an earlier test would carry over.
		JsBridge.bgmPlayer_ = null;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() runs the lifecycle through resume, so onCreate has already loaded the start
		// page.
		controller_ = Robolectric.buildActivity(SceneActivity.class).setup();
		activity_ = controller_.get();
	}
	
	@After
	public void tearDown()
	{
		if (server_ != null) {
			// stop(0) closes the server at once, without waiting for open exchanges.
			server_.stop(0);
		}
	}
	
	String call(String line) throws Exception
	{
		JsInterface js = (JsInterface) shadowOf(activity_.webView_).getJavascriptInterface("JsInterface");
		js.setArgument(URLEncoder.encode(line, "UTF-8"));
		js.run();
		String response = js.getResponse();
		// The answer is read before idling; the idle then runs work the call posted, such as
		// playback or intents.
		shadowOf(Looper.getMainLooper()).idle();
		return response;
	}
	
	// every path answers "data:" and its path, and is counted
	void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which host_ reads back.
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server_.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits_.merge(path, 1, Integer::sum);
			byte[] body = ("data:" + path).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server_.start();
		host_ = "http://127.0.0.1:" + server_.getAddress().getPort();
	}
	
	String preference(String key)
	{
		SharedPreferences settings = activity_.getSharedPreferences(JsBridge.PreferenceName, Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	
	@Test
	public void startLoadsThePageAndAnswersAtOnce() throws Exception
	{
		assertTrue(activity_.webView_.getSettings().getJavaScriptEnabled());
		assertEquals(activity_.getString(R.string.start_page), shadowOf(activity_.webView_).getLastLoadedUrl());
		// Before any SetOption, both options read back as empty strings.
		assertEquals("{\"bgm\":\"\",\"se\":\"\"}", call("GetOptions"));
		
		call("PlayBGM?url=bgm_main.ogg");
		controller_.pause();
		assertFalse(JsBridge.bgmPlayer_.isPlaying());
		controller_.resume();
		// Resume restarts music that pause stopped, but after SetOption bgm=0 it leaves the music
		// stopped.
		assertTrue(JsBridge.bgmPlayer_.isPlaying());
		call("SetOption?bgm=0");
		controller_.pause();
		controller_.resume();
		assertFalse(JsBridge.bgmPlayer_.isPlaying());
	}
	
	@Test
	public void avatorAnswersIdAndContent() throws Exception
	{
		// Avator answers JSON with the given id and HTML holding the texture and the levels, with
		// index 1 marked. Without an id the answer is empty.
		JSONObject json = new JSONObject(call("Avator?texture=http://h/t.png&weapon_levels=3,5,7&weapon_index=1&id=avator_1"));
		assertEquals("avator_1", json.getString("id"));
		String content = json.getString("content");
		assertTrue(content, content.contains("http://h/t.png"));
		assertTrue(content, content.contains("<li>3</li><li class=\"selected\">5</li><li>7</li>"));
		
		assertEquals("", call("Avator?texture=http://h/t.png&weapon_levels=3&weapon_index=0"));
	}
	
	@Test
	public void copyToPasteBoard() throws Exception
	{
		call("CopyToPasteBoard?string=friend 12345");
		ClipboardManager cm = (ClipboardManager) activity_.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("friend 12345", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
	
	@Test
	public void setOptionStoresPlaysAndReachesTheNativeLibrary() throws Exception
	{
		call("SetOption?bgm=1&se=0");
		assertEquals("{\"bgm\":\"1\",\"se\":\"0\"}", call("GetOptions"));
		assertTrue(JsBridge.bgmPlayer_.isPlaying());
		assertTrue(JsBridge.bgmPlayer_.isLooping());
		// SetOption also reaches the native library, whose first log line contains bgm=1.
		assertTrue(ShadowLog.getLogsForTag("NativeLibrary").get(0).msg.contains("bgm=1"));
		
		call("SetOption?bgm=0");
		assertFalse(JsBridge.bgmPlayer_.isPlaying());
		call("SetOption?bgm=1");
		assertTrue(JsBridge.bgmPlayer_.isPlaying());
	}
	
	@Test
	public void volumesAreStored() throws Exception
	{
		// The API spells it "volumn"; the values are stored as given under bgm_volume and
		// se_volume.
		call("SetBGMVolumn?volumn=0.5");
		call("SetSEVolumn?volumn=0.25");
		assertEquals("0.5", preference("bgm_volume"));
		assertEquals("0.25", preference("se_volume"));
	}
	
	@Test
	public void cacheResponseDownloadsOncePerVersion() throws Exception
	{
		serve();
		String url = host_ + "/quest.json";
		// The url value keeps its "?v=" because only the first "?" splits. The first fetch answers
		// with the body as Base64 without line breaks and stores it under md5 of the URL without
		// the version.
		assertEquals(Base64.encodeToString(("data:/quest.json").getBytes("UTF-8"), Base64.NO_WRAP), call("CacheResponse?url=" + url + "?v=0000000002"));
		assertTrue(new File(activity_.getCacheDir(), Util.md5(url)).exists());
		
		// The same or an older version answers empty and fetches nothing, so the hit count stays
		// 1; a newer version fetches again.
		assertEquals("", call("CacheResponse?url=" + url + "?v=0000000002"));
		assertEquals("", call("CacheResource?url=" + url + "?v=0000000001"));
		assertEquals(1, (int) hits_.get("/quest.json"));
		
		call("CacheResource?url=" + url + "?v=0000000003");
		assertEquals(2, (int) hits_.get("/quest.json"));
	}
	
	@Test
	public void cacheResourceKeepsSoundsAsOgg() throws Exception
	{
		serve();
		// A .caf or .aifc request is fetched as .ogg at the same path and kept in the files
		// directory under the last path segment with .ogg.
		call("CacheResource?url=" + host_ + "/se/hit.caf?v=0000000001");
		call("CacheResource?url=" + host_ + "/bgm/stage.aifc?v=0000000001");
		assertEquals(1, (int) hits_.get("/se/hit.ogg"));
		assertEquals(1, (int) hits_.get("/bgm/stage.ogg"));
		assertTrue(new File(activity_.getFilesDir(), "hit.ogg").exists());
		assertTrue(new File(activity_.getFilesDir(), "stage.ogg").exists());
	}
	
	@Test
	public void removeCachedResourcesEmptiesTheCache() throws Exception
	{
		serve();
		call("CacheResponse?url=" + host_ + "/a.json?v=0000000001");
		call("SetResourceVersion?version=12");
		assertEquals("12", preference("SaturnResourceVersion"));
		
		// Clearing empties the cache directory and resets the stored resource version to "-1".
		call("RemoveCachedResponses");
		assertEquals(0, activity_.getCacheDir().listFiles().length);
		assertEquals("-1", preference("SaturnResourceVersion"));
	}
	
	@Test
	public void linkExternalStartsAViewIntent() throws Exception
	{
		// The target's own "?id=3" survives, again because only the first "?" splits.
		call("LinkExternal?url=http://example.com/news?id=3");
		Intent intent = shadowOf(activity_).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news?id=3", intent.getDataString());
	}
	
	@Test
	public void playBgmFromAssetsOrDownloadAndNotRestarted() throws Exception
	{
		call("PlayBGM?url=bgm_main.ogg&loop=0&volumn=0.5");
		assertTrue(JsBridge.bgmPlayer_.isPlaying());
		assertFalse(JsBridge.bgmPlayer_.isLooping());
		// Asking for the same track after a manual pause does not restart it.
		JsBridge.bgmPlayer_.pause();
		call("PlayBGM?url=bgm_main.ogg");
		assertFalse(JsBridge.bgmPlayer_.isPlaying());
		
		serve();
		call("PlayBGM?url=" + host_ + "/stage.caf");
		call("CacheResource?url=" + host_ + "/stage.caf?v=0000000001");
		// After CacheResource, the remote .caf track plays.
		call("PlayBGM?url=" + host_ + "/stage.caf");
		assertTrue(JsBridge.bgmPlayer_.isPlaying());
		
		// With bgm off, PlayBGM starts nothing.
		call("SetOption?bgm=0");
		call("PlayBGM?url=bgm_main.ogg");
		assertFalse(JsBridge.bgmPlayer_.isPlaying());
	}
	
	@Test
	public void playSeIsOffWhileTheSeOptionIsOff() throws Exception
	{
		serve();
		// The effect is cached first, then played.
		call("CacheResource?url=" + host_ + "/hit.caf?v=0000000001");
		call("PlaySE?url=" + host_ + "/hit.caf&volumn=0.5");
		assertTrue(JsBridge.sePlayer_.isPlaying());
		// Turning se off stops the playing effect and blocks later PlaySE calls.
		call("SetOption?se=0");
		assertFalse(JsBridge.sePlayer_.isPlaying());
		call("PlaySE?url=" + host_ + "/hit.caf");
		assertFalse(JsBridge.sePlayer_.isPlaying());
	}
	
	@Test
	public void backAsksBeforeExiting() throws Exception
	{
		activity_.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity_.getString(R.string.want_to_exit), shadowOf(dialog).getMessage().toString());
		assertEquals(activity_.getString(R.string.no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// No dismisses the dialog and leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity_.isFinishing());
		
		activity_.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity_.getString(R.string.yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// An array so the anonymous class can write to it; -1 means exit was never called.
		int[] status = { -1 };
		// checkPermission allows everything, including removing this manager afterwards. checkExit
		// records the code and throws, so Yes can run its exit without ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission)
			{
			}
			
			@Override
			public void checkExit(int code)
			{
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		// The thrown SecurityException is swallowed and the manager removed. Yes must finish the
		// activity and exit with 0.
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (SecurityException e) {
		}
		finally {
			System.setSecurityManager(null);
		}
		assertTrue(activity_.isFinishing());
		assertEquals(0, status[0]);
	}
	
	// the answer, and the part's log: what it was asked, with the page's values
	void assertAsked(String line, String answer, String tag, String asked, String value) throws Exception
	{
		assertEquals(answer, call(line));
		// The stub classes log the asked name, a space and the parsed map. For example, "login "
		// is followed by a map holding function=Login and user=7, so value is matched as
		// key=value.
		String log = ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
		assertTrue(log, log.startsWith(asked + " ") && log.contains(value));
	}
	
	@Test
	public void scenesReachTheNativeLibrary() throws Exception
	{
		// Each scene answers empty, and the native library logs it as "scene" plus its name.
		for (String scene : new String[] { "Quest", "BossIntro", "Battle", "ArenaBattle" }) {
			assertAsked(scene + "?id=42", "", "NativeLibrary", "scene " + scene, "id=42");
		}
	}
	
	@Test
	public void paymentIsAnsweredUnpaid() throws Exception
	{
		// Billing answers with no products and an unpaid request.
		assertAsked("PaymentProducts?ids=gem_10,gem_50", "[]", "Billing", "products", "ids=gem_10,gem_50");
		assertAsked("PaymentRequest?product_id=gem_10", "{\"paid\":false}", "Billing", "request", "product_id=gem_10");
	}
	
	@Test
	public void loginIsNotSignedIn() throws Exception
	{
		assertAsked("Login?user=7", "{\"login\":false}", "SignIn", "login", "user=7");
	}
	
	@Test
	public void moviesGoToTheVideoPlayer() throws Exception
	{
		for (String function : new String[] { "PlayMovie", "PlayOnlineMovie" }) {
			call(function + "?url=http://example.com/op.mp4?v=2");
			Intent intent = shadowOf(activity_).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("video/*", intent.getType());
			assertEquals("http://example.com/op.mp4?v=2", intent.getDataString());
		}
	}
	
	@Test
	public void nakamapHasNoBadge() throws Exception
	{
		assertAsked("NakamapOpen?group=9", "", "Nakamap", "open", "group=9");
		assertAsked("NakamapBadgeCount?group=9", "0", "Nakamap", "badgeCount", "group=9");
	}
	
	@Test
	public void registerNotificationGivesNoId() throws Exception
	{
		assertAsked("RegisterNotification?user=7", "", "PushNotification", "register", "user=7");
	}
	
	@Test
	public void noahIsAsked() throws Exception
	{
		assertAsked("NoahSetGuid?guid=g-1", "", "Noah", "setGuid", "guid=g-1");
		assertAsked("NoahShowBanner?place=top", "", "Noah", "showBanner", "place=top");
		assertAsked("NoahGetOfferStatus?place=top", "0", "Noah", "getOfferStatus", "place=top");
		assertAsked("NoahOffer?place=top", "", "Noah", "offer", "place=top");
		assertAsked("NoahShowNewRewardLabel?place=top", "", "Noah", "showNewRewardLabel", "place=top");
	}
	
	@Test
	public void partyTrackSendsTheEvent() throws Exception
	{
		assertAsked("PartyTrackSendEvent?event=tutorial_end", "", "PartyTrack", "sendEvent", "event=tutorial_end");
	}
}

/*
 * Hosts the game page in a WebView with JavaScript on, and publishes a JsInterface built around a
 * JsBridge. JsInterface calls back into this activity as its run and unhandled listener.
 * onUnhandled parses each "Function?key=value" call once and routes it by name: to a video intent,
 * to a static method in the stubs package, or otherwise to the native API with the raw string.
 */
package jp.co.melvinor.android.rockmanxoverjp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;

import stubs.Billing;
import stubs.Nakamap;
import stubs.NativeLibrary;
import stubs.Noah;
import stubs.PartyTrack;
import stubs.PushNotification;
import stubs.SignIn;

public class SceneActivity extends Activity implements JsInterface.OnRunListener, JsInterface.OnUnhandledListener, JsBridge.OnPlayMovieListener
{
	/**
	 * Static so it can be read without an activity. It is null until the first onCreate and is
	 * replaced by each later one.
	 */
	static File cacheDirectory_ = null;
	
	JsBridge bridge_ = null;
	JsInterface jsInterface_ = null;
	WebView webView_ = null;
	
	public static File getCacheDirectory()
	{
		return cacheDirectory_;
	}
	
	public static String invokeNativeAPI(String argument)
	{
		return NativeLibrary.invokeNativeAPI(argument);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		cacheDirectory_ = getCacheDir();
		
		// The bridge and its media players are set up first because JsInterface is handed the
		// bridge when it is built.
		bridge_ = new JsBridge(this);
		bridge_.setUpMediaPlayers();
		jsInterface_ = new JsInterface(this, bridge_, this, this);
		
		webView_ = new WebView(this);
		webView_.getSettings().setJavaScriptEnabled(true);
		webView_.addJavascriptInterface(jsInterface_, "JsInterface");
		setContentView(webView_);
		webView_.loadUrl(getString(R.string.start_page));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		bridge_.pauseBgm();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		bridge_.resumeBgm();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true stops the default back action from finishing the activity at once; the
		// tests show a yes/no exit dialog instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			jsInterface_.finishWebViewActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onRun()
	{
		jsInterface_.invoke();
	}
	
	public String onUnhandled(String argument)
	{
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument);
		
		switch (kvs.get("function")) {
		case "PlayMovie":
		case "PlayOnlineMovie":
			onPlayMovie(Uri.parse(kvs.get("url")));
			return "";
		case "PaymentProducts":
			return Billing.products(kvs);
		case "PaymentRequest":
			return Billing.request(kvs);
		case "Login":
			return SignIn.login(kvs);
		case "NakamapOpen":
			return Nakamap.open(kvs);
		case "NakamapBadgeCount":
			return Nakamap.badgeCount(kvs);
		case "RegisterNotification":
			return PushNotification.register(kvs);
		case "NoahSetGuid":
			return Noah.setGuid(kvs);
		case "NoahShowBanner":
			return Noah.showBanner(kvs);
		case "NoahGetOfferStatus":
			return Noah.getOfferStatus(kvs);
		case "NoahOffer":
			return Noah.offer(kvs);
		case "NoahShowNewRewardLabel":
			return Noah.showNewRewardLabel(kvs);
		case "PartyTrackSendEvent":
			return PartyTrack.sendEvent(kvs);
		}
		
		// Any name not matched above, such as Avator, SetOption or the scene names, goes on with
		// the unparsed string.
		return invokeNativeAPI(argument);
	}
	
	public void onPlayMovie(Uri uri)
	{
		startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"));
	}
}

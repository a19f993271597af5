/*
 * Replays a script through the running activity and prints a transcript instead of asserting. Each
 * non-blank line of the file named by -Dcalls is either "back" or a call. "back" presses the back
 * key and prints the dialog's message and buttons. A call is URL-encoded, run through the page's
 * JsInterface, and its response printed. After each line the main looper is idled, then started
 * intents, new log entries and the state of both players are printed.
 */
package jp.co.melvinor.android.rockmanxoverjp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

// The start: SceneActivity as Android starts it, and each line of -Dcalls=FILE sent by the page
@RunWith(RobolectricTestRunner.class)
public class Play
{
	@Test
	public void play() throws Exception
	{
		// Every media source reports a 1000 ms length and no preparation delay, so the players
		// work without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SceneActivity activity = Robolectric.buildActivity(SceneActivity.class).setup().get();
		JsInterface js = (JsInterface) shadowOf(activity.webView_).getJavascriptInterface("JsInterface");
		// Log entries from start-up are skipped; logged then advances so each entry prints only
		// once.
		int logged = ShadowLog.getLogs().size();
		
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			if (line.equals("back")) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
			} else {
				js.setArgument(URLEncoder.encode(line, "UTF-8"));
				js.run();
				System.out.println("response: " + js.getResponse());
			}
			shadowOf(Looper.getMainLooper()).idle();
			
			// getNextStartedActivity removes what it returns, so this loop drains every intent the
			// line started.
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
				System.out.println("started: " + intent.getAction() + " " + intent.getDataString() + (intent.getType() == null ? "" : " " + intent.getType()));
			}
			List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
			for (; logged < logs.size(); logged++) {
				System.out.println("log: " + logs.get(logged).tag + ": " + logs.get(logged).msg);
			}
			System.out.println("bgm playing: " + JsBridge.bgmPlayer_.isPlaying() + ", se playing: " + JsBridge.sePlayer_.isPlaying());
		}
	}
}

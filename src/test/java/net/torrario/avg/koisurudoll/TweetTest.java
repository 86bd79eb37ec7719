/*
 * Drives the game menu's Tweet panel by clicking its views by id, then waiting frame by frame for
 * toasts or for the panel to close. tweetJob runs one whole session: it signs in, tweets with a
 * screenshot, sends the same text again to get the duplicate message, then signs out. It checks
 * tweets/tweets.txt in the files folder, where TwitterMain writes one line per tweet, with the
 * text and image path split by a tab. The other two tests put a TwitterMain subclass into twitMain
 * before signing in, either to give no user data or to capture the image path that is sent.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.torrario.avg.framework.twit.TwitterMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The game menu's Tweet: sign in, tweet a text with the screenshot, the duplicate, sign out.
 */
public class TweetTest extends GameDriver {
	private View view(int id) {
		// Looks only inside the panel's main layout; findViewById gives null for an id that is not
		// in it.
		return avg.tTwitterView.mainlayout.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle(100);
	}

	/**
	 * Polls up to 200 times, each time sleeping 10 ms and then idling 33 ms. The closing assert
	 * then reports the last toast seen if the text never came.
	 */
	private void waitToast(String text) throws Exception {
		for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			idle(33);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private void tweet(String text) {
		((EditText)view(TTwitterView.EDIT_TEXT_ID)).setText(text);
		// The screenshot press comes before the tweet press so the image goes with the tweet; in
		// removedScreenshotIsNotSent an earlier press means this one removes the image instead.
		click(TTwitterView.SCREENSHOT_ID);
		click(TTwitterView.TWEETBUTTON_ID);
	}

	private void closed() {
		for (int i = 0; i < 60 && avg.tTwitterView.getVisible(); i++) {
			idle(33);
		}
		assertFalse(avg.tTwitterView.getVisible());
	}

	@Test
	public void tweetJob() throws Exception {
		start();
		// The script turns the menu on, shows a background and waits for a key, so the scene stays
		// up while the menu is used.
		writeScript("tweet", "#menu on", "#layer set bg bg01 0 0 1 1 0 255 0", "#keywait");
		runScript("tweet");
		idle(500);

		menu("Tweet");
		assertTrue(avg.tTwitterView.getVisible());
		click(TTwitterView.LOGINBUTTON_ID);
		waitToast("ログインしました！");
		// The panel shows the name with a leading space.
		assertEquals(" Player", ((TextView)view(TTwitterView.USERNAME_ID)).getText().toString());
		waitFor(() -> ((ImageView)view(TTwitterView.IMAGEURL_ID)).getDrawable() != null);
		assertNotNull(((ImageView)view(TTwitterView.IMAGEURL_ID)).getDrawable());
		assertNotNull(view(TTwitterView.LOGOUTBUTTON_ID));

		tweet("こんにちは");
		waitToast("ツイートが完了しました ！");
		closed();
		List<String> lines = Files.readAllLines(
				new File(avg.getFilesDir(), "tweets/tweets.txt").toPath(), StandardCharsets.UTF_8);
		assertEquals(1, lines.size());
		String[] rec = lines.get(0).split("\t");
		// The sent text is the typed text, then the hashtag and the app link, each after a space.
		assertEquals("こんにちは " + avg.getString(R.string.hash_tag_apl) + " "
				+ avg.getString(R.string.app_link), rec[0]);
		assertTrue(rec[1].endsWith("screenshot.jpg") && new File(rec[1]).length() > 0);
		// The recorded path points to a non-empty copy, and the screenshot in the game's storage
		// is deleted once the tweet is sent.
		assertFalse(new File(avg.tstorage.storagePath + "screenshot.jpg").exists());

		menu("Tweet");
		assertNotNull(view(TTwitterView.LOGOUTBUTTON_ID));
		tweet("こんにちは");
		waitToast("ツイートが重複しています。");
		// A duplicate keeps the panel open.
		assertTrue(avg.tTwitterView.getVisible());

		click(TTwitterView.LOGOUTBUTTON_ID);
		closed();
		menu("Tweet");
		assertNotNull(view(TTwitterView.LOGINBUTTON_ID));
		// The refused duplicate added no line.
		assertEquals(1, Files.readAllLines(
				new File(avg.getFilesDir(), "tweets/tweets.txt").toPath()).size());
	}

	private void openTweet(TwitterMain service) throws Exception {
		writeScript("tweet", "#menu on", "#layer set bg bg01 0 0 1 1 0 255 0", "#keywait");
		runScript("tweet");
		idle(500);
		// Replaced before the menu opens, so the panel uses this service for sign-in and tweets.
		avg.tTwitterView.twitMain = service;
		menu("Tweet");
		click(TTwitterView.LOGINBUTTON_ID);
		waitToast("ログインしました！");
	}

	/**
	 * The service knows no user data: the bar still shows, with the logout button.
	 */
	@Test
	public void signInWithoutUserData() throws Exception {
		start();
		openTweet(new TwitterMain(avg) {
			@Override
			public String[] getUserInfo() {
				return null;
			}
		});
		assertNotNull(view(TTwitterView.LOGOUTBUTTON_ID));
	}

	/**
	 * A screenshot taken and removed again is not sent with the tweet.
	 */
	@Test
	public void removedScreenshotIsNotSent() throws Exception {
		List<String> sent = new ArrayList<String>();
		start();
		openTweet(new TwitterMain(avg) {
			@Override
			public int tweet(String text, String imagePath) {
				sent.add(imagePath);
				return super.tweet(text, imagePath);
			}
		});
		click(TTwitterView.SCREENSHOT_ID);
		tweet("こんばんは"); // its screenshot press removes the one just taken
		waitToast("ツイートが完了しました ！");
		// With no screenshot the path sent is an empty string, not null.
		assertEquals(List.of(""), sent);
	}
}

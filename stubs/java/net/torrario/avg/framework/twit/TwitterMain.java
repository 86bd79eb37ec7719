package net.torrario.avg.framework.twit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * A stand-in for the sign-in service and the tweet server. Signing in
 * stores a token for a fixed local user in the app's preferences, and a tweet is a line in
 * files/tweets/tweets.txt: the text (line breaks as "\n"), a tab, and the copied image's path.
 */
public class TwitterMain {
	private static final String TOKEN = "token";
	private static final String SCREEN_NAME = "player";
	private static final String USER_NAME = "Player";
	private SharedPreferences prefs;
	private File dir;
	private File icon;
	private String token;

	public TwitterMain(Context context) {
		prefs = context.getSharedPreferences("twitter", Context.MODE_PRIVATE);
		dir = new File(context.getFilesDir(), "tweets");
		icon = new File(dir, "user.png");
		twitTokenSet();
	}

	/**
	 * True while a token is stored.
	 */
	public boolean twitOauthCheck() {
		return prefs.contains(TOKEN);
	}

	/**
	 * Signs the local user in at once.
	 */
	public void twitOauth() {
		prefs.edit().putString(TOKEN, SCREEN_NAME).commit();
	}

	public void twitTokenSet() {
		token = prefs.getString(TOKEN, null);
	}

	/**
	 * The screen name, the name and a file: URL of an icon written here.
	 */
	public String[] getUserInfo() {
		if (!icon.exists()) {
			dir.mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.CYAN);
			try (FileOutputStream out = new FileOutputStream(icon)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
			}
		}
		return new String[] { token == null ? SCREEN_NAME : token, USER_NAME, icon.toURI().toString() };
	}

	/**
	 * 0 when recorded, 186 past 140 characters, 187 for a text already recorded, -2 when not
	 * signed in. An image is copied next to the record.
	 */
	public int tweet(String text, String imagePath) {
		if (!twitOauthCheck()) {
			return -2;
		}
		if (text.length() > 140) {
			return 186;
		}
		try {
			dir.mkdirs();
			File record = new File(dir, "tweets.txt");
			String line = text.replace("\n", "\\n");
			int count = 0;
			if (record.exists()) {
				for (String old : Files.readAllLines(record.toPath(), StandardCharsets.UTF_8)) {
					if (old.split("\t", -1)[0].equals(line)) {
						return 187;
					}
					count++;
				}
			}
			String image = "";
			if (imagePath != null && new File(imagePath).isFile()) {
				File copy = new File(dir, (count + 1) + "-" + new File(imagePath).getName());
				Files.copy(new File(imagePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				image = copy.getPath();
			}
			Files.write(record.toPath(), (line + "\t" + image + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Signs out.
	 */
	public void twitOauthDelete() {
		prefs.edit().remove(TOKEN).commit();
		token = null;
	}
}

package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the full game was bought, kept in the app's own preferences; false on a new install.
 * Only the purchase check sets it.
 */
public class Authentication {
	private static final String Prefs = "authentication";
	private static final String Key = "bought";

	public boolean bought;
	private final SharedPreferences prefs;

	public Authentication(Context context) {
		prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
		bought = prefs.getBoolean(Key, false);
	}

	public void save() {
		// commit() writes before it returns, so the answer is on disk before the game goes on.
		prefs.edit().putBoolean(Key, bought).commit();
	}
}

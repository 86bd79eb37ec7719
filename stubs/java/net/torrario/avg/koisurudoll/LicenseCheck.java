package net.torrario.avg.koisurudoll;

import android.content.Context;

/**
 * Stand-in for the store's licence server, which cannot be reached here: it always answers
 * that the game was not bought.
 */
class LicenseCheck {
	static boolean isBought(Context context) {
		return false;
	}
}

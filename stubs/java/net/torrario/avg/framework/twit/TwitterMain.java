package net.torrario.avg.framework.twit;

import android.content.Context;

public class TwitterMain {
	public TwitterMain(Context context) {}
	public boolean twitOauthCheck() { return false; }
	public void twitOauth() {}
	public void twitTokenSet() {}
	public String[] getUserInfo() { return null; }
	public int tweet(String text, String imagePath) { return -2; }
	public void twitOauthDelete() {}
}

/*
 * Keeps one MediaPlayer per channel in players, with the plays left for each in loops, both
 * indexed by channel number. Playing a file stops the channel's previous player, prepares the new
 * one synchronously from a storage descriptor, and installs a completion listener that replays or
 * stops it. Volumes come from the environment's 0..100 settings scaled to 0..1. Fades and
 * completion callbacks run on the main looper and check that players still holds their player, so
 * a stopped or replaced channel ignores late callbacks.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Sound channels: 0 BGM, 1 SE, 5 voice, each played at the environment's volume for it. A loop
 * count of 0 repeats without end; otherwise the file plays that many times.
 */
public class TMediaPlayer {
	/**
	 * Channels other than BGM and voice use the SE volume.
	 */
	private static final int ChannelCount = 6;
	static final int ChannelBGM = 0;
	static final int ChannelVoice = 5;

	private Avg avg;
	private MediaPlayer[] players = new MediaPlayer[ChannelCount];
	/**
	 * Plays still to come per channel; 0 means repeat without end.
	 */
	private int[] loops = new int[ChannelCount];
	private Handler handler = new Handler(Looper.getMainLooper());

	public TMediaPlayer(Context context) {
		avg = (Avg)context;
	}

	/**
	 * A BGM volume of 80, for example, gives 0.8f.
	 */
	private float volume(int channel) {
		int v = channel == ChannelBGM ? avg.globaldata.environment.getBGMVolume()
				: channel == ChannelVoice ? avg.globaldata.environment.getVoiceVolume()
				: avg.globaldata.environment.getSEVolume();
		return v / 100f;
	}

	public void play(int channel, String file, boolean loop, int loopCount) {
		// Releases any player already on the channel, so each channel plays one file at a time.
		stop(channel, true);
		AssetFileDescriptor fd = avg.tstorage.openFd(file);
		if (fd == null) {
			LogUtil.loge("TMediaPlayer", "no sound " + file);
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.prepare();
		} catch (IOException | RuntimeException e) {
			LogUtil.loge("TMediaPlayer", "cannot play " + file);
			player.release();
			return;
		}
		// With loopCount 3, completions count 3→2 and 2→1 and replay, then 1→0 stops: three plays.
		// loopCount 0 without loop also repeats forever; a negative count plays once.
		loops[channel] = loop ? 0 : loopCount;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Ignores a player that was stopped or replaced on this channel.
				if (players[channel] != mp) {
					return;
				}
				if (loops[channel] == 0 || --loops[channel] > 0) {
					mp.seekTo(0);
					mp.start();
				} else {
					stop(channel, true);
				}
			}
		});
		float v = volume(channel);
		player.setVolume(v, v);
		player.start();
		// Stored last; the fade and the completion listener compare against this reference.
		players[channel] = player;
	}

	public void playVoice(String name) {
		play(ChannelVoice, TScript.VoicePath + "/" + name + TScript.VoiceExt, false, 1);
	}

	public boolean isPlaying(int channel) {
		return players[channel] != null && players[channel].isPlaying();
	}

	public boolean isPlayingVoice() {
		return isPlaying(ChannelVoice);
	}

	/**
	 * Applies the environment's volumes to what is playing now.
	 */
	public void updateVolume() {
		for (int i = 0; i < ChannelCount; i++) {
			if (players[i] != null) {
				float v = volume(i);
				players[i].setVolume(v, v);
			}
		}
	}

	public void stop(int channel, boolean now) {
		MediaPlayer player = players[channel];
		// Cleared before release so a pending fade or completion sees the channel as no longer
		// theirs.
		players[channel] = null;
		if (player != null) {
			player.release();
		}
	}

	/**
	 * Fades the channel out over time ms, then stops it.
	 */
	public void stop(final int channel, int time) {
		final MediaPlayer player = players[channel];
		if (player == null || time <= 0) {
			stop(channel, true);
			return;
		}
		final long start = android.os.SystemClock.uptimeMillis();
		// The fade starts from the environment's current volume, not from any earlier fade level.
		final float from = volume(channel);
		handler.post(new Runnable() {
			public void run() {
				if (players[channel] != player) {
					return;
				}
				// With time 1000 and 250 ms elapsed, rate is 0.25 and the volume becomes from ×
				// 0.75; the step re-runs every 50 ms until rate reaches 1.
				float rate = (android.os.SystemClock.uptimeMillis() - start) / (float)time;
				if (rate >= 1f) {
					stop(channel, true);
				} else {
					player.setVolume(from * (1f - rate), from * (1f - rate));
					handler.postDelayed(this, 50);
				}
			}
		});
	}

	/**
	 * Each of the six channels is stopped and released.
	 */
	public void stopall(boolean now) {
		for (int i = 0; i < ChannelCount; i++) {
			stop(i, now);
		}
	}
}

package net.torrario.avg.koisurudoll;

/**
 * A shake: the offset flips between -amplitude and +amplitude every interval ms on each axis.
 * A time of 0 shakes until cleared (start and end times are then equal).
 */
public class TShake {
	public long startTime;
	public long endTime;
	public int vertical;
	public int horizontal;
	public int vinterval;
	public int hinterval;
	private boolean action;

	public void set(int vertical, int horizontal, int vinterval, int hinterval, int time, long currentTime) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		// A minimum of 1 keeps the divisions in get from dividing by zero.
		this.vinterval = Math.max(1, vinterval);
		this.hinterval = Math.max(1, hinterval);
		startTime = currentTime;
		endTime = currentTime + time;
		action = true;
	}

	/**
	 * The offset at currentTime; null when idle. The call that finds the time over returns a
	 * zero offset and ends the shake.
	 */
	public TPoint get(long currentTime) {
		if (!action) {
			return null;
		}
		// Equal start and end times mean an endless shake, ended only by clear.
		if (endTime != startTime && currentTime >= endTime) {
			clear();
			return new TPoint(0, 0);
		}
		long t = currentTime - startTime;
		// (t / interval) & 1 is 0 or 1, giving -1 or +1. With interval 50, t 0 to 49 gives
		// -amplitude and 50 to 99 gives +amplitude.
		return new TPoint((int)(2 * ((t / hinterval) & 1) - 1) * horizontal,
				(int)(2 * ((t / vinterval) & 1) - 1) * vertical);
	}

	public boolean isAction() {
		return action;
	}

	public void clear() {
		action = false;
	}
}

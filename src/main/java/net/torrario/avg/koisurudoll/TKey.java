package net.torrario.avg.koisurudoll;

/**
 * Touch and key state read once per frame. Status: 0 none, 1 pressed (seen for one frame),
 * 8 held, 9 dragged, 4 released, 7 cancelled. A release that comes before its press was seen is
 * held back one frame so the press is always read first.
 */
public class TKey {
	public static final int None = 0;
	public static final int Pressed = 1;
	public static final int Released = 4;
	public static final int Cancelled = 7;
	public static final int Held = 8;
	public static final int Dragged = 9;

	private int status;
	private boolean releasePending;
	private TPoint downPoint;
	private TPoint currentPoint;
	private int keyCode;

	public synchronized void down(int x, int y) {
		// A new press drops any pending release and replaces both points.
		status = Pressed;
		releasePending = false;
		downPoint = new TPoint(x, y);
		currentPoint = new TPoint(x, y);
	}

	public synchronized void move(int x, int y) {
		// Moves count only while down; the first frame stays Pressed so the press is still read.
		if (status == Pressed || status == Held || status == Dragged) {
			currentPoint = new TPoint(x, y);
			if (status != Pressed) {
				status = Dragged;
			}
		}
	}

	public synchronized void up(int x, int y) {
		// An up without a down, or after tick cleared the state, is ignored.
		if (status == None) {
			return;
		}
		currentPoint = new TPoint(x, y);
		if (status == Pressed) {
			// Press and release came in the same frame, so the release waits for tick.
			releasePending = true;
		} else {
			status = Released;
		}
	}

	public synchronized void cancel() {
		// The points stay until tick clears them a frame later.
		if (status != None) {
			status = Cancelled;
		}
	}

	/**
	 * Called once at the end of each frame: a press becomes held (or released, if the finger
	 * already left), and a release or cancel lasts one frame.
	 */
	public synchronized void tick() {
		if (status == Released || status == Cancelled) {
			clear();
		} else if (status == Pressed) {
			status = releasePending ? Released : Held;
			releasePending = false;
		}
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized TPoint getDownPoint() {
		return downPoint;
	}

	public synchronized TPoint getCurrentPoint() {
		return currentPoint;
	}

	public synchronized void clear() {
		status = None;
		releasePending = false;
		downPoint = null;
		currentPoint = null;
	}

	/**
	 * Kept apart from the touch status: tick and clear leave it, and only clearKeyCode resets it.
	 */
	public synchronized int getKeyCode() {
		return keyCode;
	}

	public synchronized void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public synchronized void clearKeyCode() {
		keyCode = 0;
	}
}

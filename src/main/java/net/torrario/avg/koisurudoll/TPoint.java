package net.torrario.avg.koisurudoll;

/**
 * An integer point in canvas coordinates.
 */
public class TPoint {
	/**
	 * The no-argument constructor gives 0,0; TKey makes a new point for each event.
	 */
	public int x;
	public int y;

	public TPoint() {
	}

	public TPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}

package net.torrario.avg.koisurudoll;

/**
 * A float point: drawn origins and scales.
 */
public class TFPoint {
	/**
	 * The no-argument constructor gives 0,0; fields are changed in place.
	 */
	public float x;
	public float y;

	public TFPoint() {
	}

	public TFPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}

package net.torrario.avg.koisurudoll;

/**
 * The fixed canvas size and where it is drawn on the screen: the surface keeps the canvas
 * aspect ratio, centred at left/top, magnification times the canvas size.
 */
public class TScreenStatus {
	public int canvasWidth;
	public int canvasHeight;
	public float canvasScale;
	public int surfaceWidth;
	public int surfaceHeight;
	public int left;
	public int top;
	/**
	 * surfaceWidth is canvasWidth times this, so 800 at 1.5 gives 1200; left and top are offsets
	 * on the screen.
	 */
	public float magnification;
	public float density;
}

package net.torrario.avg.koisurudoll;

/**
 * Debug text written by the script and the canvas; Avg leaves it null unless debugging.
 */
public class TDebug {
	/**
	 * Both fields start null; a reader must check before use.
	 */
	public String debugString;
	public String debugStatusText;
}

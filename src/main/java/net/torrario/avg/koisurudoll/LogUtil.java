/*
 * Only loge writes output, to the Android error log and only for non-null messages; the others
 * discard their arguments.
 */
package net.torrario.avg.koisurudoll;

import android.util.Log;

public class LogUtil {

	public static final void log(String msg) {
	}
	
	public static final void logd(String tag, String msg) {
	}
	
	public static final void loge(String tag, String msg) {
		if( null != msg ) {
			Log.e(tag, msg);
		}
	}
	
	public static final void logv(String tag, String msg) {
	}
}

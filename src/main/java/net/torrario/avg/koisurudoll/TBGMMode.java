package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TBGMMode {
	private Avg avg;
	public TBGMMode(Context context, AbsoluteLayout layout) { avg = (Avg)context; }
	public void show() {}
	public boolean tick(TKey key) { return false; }
}

package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TMemoryMode {
	private Avg avg;
	public TMemoryMode(Context context, AbsoluteLayout layout) { avg = (Avg)context; }
	public void show() {}
	public boolean tick(TKey key) { return false; }
}

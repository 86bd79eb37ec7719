package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TCGMode {
	private Avg avg;
	public TCGMode(Context context, AbsoluteLayout layout) { avg = (Avg)context; }
	public void show() {}
	public boolean tick(TKey key) { return false; }
}

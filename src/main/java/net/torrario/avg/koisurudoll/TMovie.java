package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TMovie {
	private Avg avg;
	public TMovie(Context context, AbsoluteLayout layout) { avg = (Avg)context; }
	public void play(String name) {}
	public boolean getVisible() { return false; }
}

package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TConfig {
	private Avg avg;
	public TConfig(Context context, AbsoluteLayout layout) { avg = (Avg)context; }
	public void show() {}
	public void hide() {}
	public boolean getVisible() { return false; }
}

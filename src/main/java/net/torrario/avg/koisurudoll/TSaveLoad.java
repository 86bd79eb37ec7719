package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class TSaveLoad {
	private Avg avg;
	public TSaveLoad(Context context, AbsoluteLayout layout) { avg = (Avg)context; }
	public boolean getVisible() { return false; }
	public void showLoad(int count) {}
	public void showSave(int count) {}
	public void hide() {}
	public void save(int slot) {}
}

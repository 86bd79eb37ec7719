package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.view.View;

public class TSelect extends View {
	private Avg avg;
	public TSelect(Context context) { super(context); avg = (Avg)context; }
	public void makeSelect(TScript.Select[] select) {}
	public boolean getVisible() { return false; }
	public void destroy() {}
}

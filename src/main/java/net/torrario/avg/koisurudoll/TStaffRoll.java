package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Canvas;

public class TStaffRoll {
	private Avg avg;
	public TStaffRoll(Context context) { avg = (Avg)context; }
	public void start(int color, int time) {}
	public void render(Canvas c) {}
	public void hide() {}
	public boolean getVisible() { return false; }
}

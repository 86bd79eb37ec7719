package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Canvas;

public class TMessage {
	private Avg avg;
	public MesWin meswin = new MesWin();
	public TMessage(Context context) { avg = (Avg)context; }
	public void renderMessageView(Canvas c) {}
	public void startMessage(boolean keyWait) {}
	public boolean isTyping() { return false; }
	public boolean isBusy() { return false; }
	public void tap() {}
	public class MesWin {
		public void setVisible(boolean flag) {}
		public void setMode(int mode) {}
		public int getMode() { return 0; }
		public void setKeyWait(boolean flag) {}
		public void setKeyWaitEx(boolean flag) {}
		public void drawChars(Canvas c, String str, int x, int y, int color) {}
		public void render(int dx, int dy) {}
		public int getWindowLineCount() { return 3; }
		public void setFaceWindow(String name) {}
		public void setFaceWindow(String name, int x, int y) {}
		public void clearString() {}
		public void setCR() {}
		public void setFontSize(int size) {}
		public void setString(String str) {}
		public void addString(String str, int from) {}
	}
}

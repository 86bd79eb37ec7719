package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/**
 * The credits of staffroll.txt, centred, rolling from below the canvas to past its top over the
 * given time; then it hides itself and the script goes on. Blank lines are gaps.
 */
public class TStaffRoll {
	private static final String StaffRollFile = "staffroll.txt";
	private static final int FontSize = 24;
	private static final int LineHeight = 40;

	private Avg avg;
	private Paint paint;
	private List<String> lines;
	private long startTime;
	private int time;
	private boolean visible;

	public TStaffRoll(Context context) {
		avg = (Avg)context;
	}

	/**
	 * @param color ARGB colour of the text (-1 is white)
	 * @param time ms from the first line entering at the bottom to the last leaving at the top
	 */
	public void start(int color, int time) {
		lines = avg.tstorage.loadText(StaffRollFile);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(avg.typeface);
		paint.setTextSize(FontSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// As an int, -1 is 0xFFFFFFFF, which is opaque white.
		paint.setColor(color);
		this.time = time;
		startTime = avg.currentTime;
		visible = true;
	}

	public void render(Canvas c) {
		if (!getVisible()) {
			return;
		}
		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;
		// The text's top goes from the bottom edge (0) to its bottom past the top edge (1).
		float pos = (float)(avg.currentTime - startTime) / time;
		// Height 480 and 10 lines make a travel of 880; at pos 0.5 the top is at 40.
		float top = height - (height + lines.size() * LineHeight) * pos;
		for (int i = 0; i < lines.size(); i++) {
			float y = top + i * LineHeight;
			// Only lines overlapping the canvas are drawn.
			if (y > -LineHeight && y < height) {
				// FontSize moves the baseline down from the line's top edge.
				c.drawText(lines.get(i), width / 2, y + FontSize, paint);
			}
		}
	}

	public void hide() {
		visible = false;
		lines = null;
	}

	/**
	 * False once the time has passed: the roll hides itself then.
	 */
	public boolean getVisible() {
		if (visible && avg.currentTime - startTime >= time) {
			hide();
		}
		return visible;
	}
}

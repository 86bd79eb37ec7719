package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The choice menu over the game: one box per option, centred on the canvas. While shown it takes
 * every touch; a release on the enabled option that was pressed decides it.
 */
public class TSelect extends View {
	// the boxes in canvas coordinates: centred, one under another
	static final int BoxWidth = 560;
	static final int BoxHeight = 56;
	/**
	 * A pitch of 72 on boxes 56 high leaves 16 between boxes.
	 */
	static final int Pitch = 72;
	private static final int TextSize = 26;

	private Avg avg;
	private TScript.Select[] select;
	/**
	 * -1 means no option is held down.
	 */
	private int pressed = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TSelect(Context context) {
		super(context);
		avg = (Avg)context;
		avg.addContentView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// INVISIBLE, not GONE: the view keeps its size for the screenshots' drawing cache
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the options; phase 30 then waits for a choice.
	 */
	public void makeSelect(TScript.Select[] select) {
		this.select = select;
		pressed = -1;
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public boolean getVisible() {
		return select != null;
	}

	/**
	 * Hides and clears the menu.
	 */
	public void destroy() {
		select = null;
		pressed = -1;
		setVisibility(View.INVISIBLE);
		invalidate();
	}

	/**
	 * Option i's box in canvas coordinates.
	 */
	private RectF box(int i) {
		float left = (Avg.CanvasWidth - BoxWidth) / 2f;
		// The group is centred vertically. On a canvas 480 high, 3 options give tops of 140, 212
		// and 284.
		float top = (Avg.CanvasHeight - BoxHeight - Pitch * (select.length - 1)) / 2f + Pitch * i;
		return new RectF(left, top, left + BoxWidth, top + BoxHeight);
	}

	/**
	 * The enabled option under the touch, or -1.
	 */
	private int hit(MotionEvent event) {
		TScreenStatus s = avg.tScreenStatus;
		// This turns screen pixels into canvas coordinates by taking off the surface offset and
		// then the magnification.
		float x = (event.getX() - s.left) / s.magnification;
		float y = (event.getY() - s.top) / s.magnification;
		for (int i = 0; i < select.length; i++) {
			if (select[i].enabled && box(i).contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (select == null) {
			// While hidden it takes no touches, so they reach the views beneath.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = hit(event);
			break;
		case MotionEvent.ACTION_UP:
			int i = hit(event);
			// The release must land on the same enabled option as the press; sliding off to
			// another box or outside cancels it.
			if (i >= 0 && i == pressed) {
				// hidden at once: the fetch (phase 47) goes on to the script without phase 46
				destroy();
				avg.tScript.decidedSelectMenu(i);
				return true;
			}
			pressed = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			pressed = -1;
			break;
		}
		invalidate();
		// Every touch is consumed while shown, so the game underneath gets none.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (select == null) {
			return;
		}
		TScreenStatus s = avg.tScreenStatus;
		canvas.save();
		canvas.translate(s.left, s.top);
		canvas.scale(s.magnification, s.magnification);
		paint.setTypeface(avg.typeface);
		paint.setTextSize(TextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(2);
		for (int i = 0; i < select.length; i++) {
			RectF r = box(i);
			boolean enabled = select[i].enabled;
			paint.setStyle(Paint.Style.FILL);
			// A disabled box is grey, a held one lighter blue, and any other dark blue.
			paint.setColor(!enabled ? 0xE0383838 : i == pressed ? 0xF0406898 : 0xE0102040);
			canvas.drawRoundRect(r, 8, 8, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(enabled ? 0xFFFFFFFF : 0xFF808080);
			canvas.drawRoundRect(r, 8, 8, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(enabled ? 0xFFFFFFFF : 0xFF8C8C8C);
			// ascent is negative, so this puts the baseline where the text's middle sits on the
			// box centre.
			canvas.drawText(select[i].caption, r.centerX(), r.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
		}
		canvas.restore();
	}
}

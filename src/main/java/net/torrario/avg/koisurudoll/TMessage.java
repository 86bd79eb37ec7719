package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The message window: a view over the canvas that types the script's text, with the speaker's
 * name frame, a face image and the key-wait mark.
 */
public class TMessage {
	// 1文字の表示時間（環境のメッセージ速度 0..2）
	private static final int[] CharTime = {60, 30, 10};
	private static final int DefaultFontSize = 22;
	private static final int BoxColor = 0xa0000000;

	private Avg avg;
	private View view;
	private boolean waiting;
	public MesWin meswin = new MesWin();

	public TMessage(Context context) {
		avg = (Avg)context;
		view = new View(context) {
			@Override
			protected void onDraw(Canvas c) {
				TScreenStatus s = avg.tScreenStatus;
				c.save();
				// The view draws in canvas coordinates, offset and scaled to the screen area.
				c.translate(s.left, s.top);
				c.scale(s.magnification, s.magnification);
				meswin.draw(c);
				c.restore();
			}
		};
		avg.addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Draws the window into a bitmap of the canvas's aspect (a screenshot or a thumbnail).
	 */
	public void renderMessageView(Canvas c) {
		// Width alone sets the scale, for both axes: an 800 wide canvas into a 200 wide bitmap
		// scales by 0.25.
		float scale = c.getWidth() / (float)avg.tScreenStatus.canvasWidth;
		c.save();
		c.scale(scale, scale);
		meswin.draw(c);
		c.restore();
	}

	/**
	 * Typing starts now from the characters already shown; keyWait: then wait for a tap.
	 */
	public void startMessage(boolean keyWait) {
		// Typing times from now and starts after the characters already shown, so they are not
		// typed again.
		meswin.typeStart = avg.currentTime;
		meswin.typeFrom = meswin.shown;
		waiting = keyWait;
		view.invalidate();
	}

	public boolean isTyping() {
		// Advances first, so the answer reflects the current time.
		meswin.advance();
		return meswin.shown < meswin.text.length();
	}

	public boolean isBusy() {
		return isTyping() || waiting;
	}

	/**
	 * While typing, shows the whole text; else ends the key wait.
	 */
	public void tap() {
		if (isTyping()) {
			// Shows the whole text; any key wait then needs a further tap.
			meswin.shown = meswin.text.length();
		} else {
			waiting = false;
			meswin.keyWait = false;
		}
		view.invalidate();
	}

	public class MesWin {
		private boolean visible;
		private int mode;
		private boolean keyWait;
		private boolean keyWaitEx;
		private String text = "";
		private String name;
		private int shown;
		private long typeStart;
		private int typeFrom;
		private int fontSize = DefaultFontSize;
		private Bitmap face;
		private int faceX = -1;
		private int faceY = -1;
		private int dx;
		private int dy;
		private String frameName;
		private Bitmap frame;
		private Bitmap nameFrame;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint box = new Paint();
		// render が最後に描かせた状態
		private int drawnShown = -1;
		private boolean drawnMark;

		private MesWin() {
			outline.setStyle(Paint.Style.STROKE);
			outline.setStrokeWidth(3);
			box.setColor(BoxColor);
		}

		public void setVisible(boolean flag) {
			visible = flag;
			view.invalidate();
		}

		/**
		 * 0 window, 2 window2 (at the top), 1 and 3-5 novel; a new mode starts with no text.
		 */
		public void setMode(int mode) {
			// Only a change of mode clears the text.
			if (mode != this.mode) {
				clearString();
			}
			this.mode = mode;
			avg.localdata.script.setMessageMode(mode);
			view.invalidate();
		}

		public int getMode() {
			return mode;
		}

		public void setKeyWait(boolean flag) {
			keyWait = flag;
		}

		public void setKeyWaitEx(boolean flag) {
			keyWaitEx = flag;
			view.invalidate();
		}

		/**
		 * A string at x,y (its top left) in canvas coordinates, outlined in the opposite shade.
		 */
		public void drawChars(Canvas c, String str, int x, int y, int color) {
			// Sum of the R, G and B channels, 0 to 765. A dark color such as 0xff202020 sums to 96
			// and gets a white outline; 384 or more gets black.
			int shade = (color & 0xff) + (color >> 8 & 0xff) + (color >> 16 & 0xff);
			// ascent is negative, so y becomes the baseline: with ascent -20, a top of 100 draws
			// at 120.
			drawText(c, str, x, y - setPaint().ascent(), color, shade < 384 ? 0xffffffff : 0xff000000);
		}

		/**
		 * Each frame: types on by the time and draws again when anything changed.
		 */
		public void render(int dx, int dy) {
			advance();
			boolean mark = isMark();
			// Invalidates only on a change, not every frame.
			if (dx != this.dx || dy != this.dy || shown != drawnShown || mark != drawnMark) {
				this.dx = dx;
				this.dy = dy;
				drawnShown = shown;
				drawnMark = mark;
				view.invalidate();
			}
		}

		public int getWindowLineCount() {
			// 3 lines in the window modes, 12 in novel modes.
			return isWindow() ? 3 : 12;
		}

		public void setFaceWindow(String name) {
			setFaceWindow(name, -1, -1);
		}

		/**
		 * "clear" removes the face; x,y -1 put it at the window's left, with the text after it.
		 */
		public void setFaceWindow(String name, int x, int y) {
			if ("clear".equals(name)) {
				face = null;
				// "clear" stores the position as 0,0.
				x = 0;
				y = 0;
			} else {
				face = avg.tstorage.loadImage("img/" + name + ".img");
			}
			faceX = x;
			faceY = y;
			// Kept in local data along with its position.
			avg.localdata.script.setFaceFileName(name);
			avg.localdata.script.setFaceX(x);
			avg.localdata.script.setFaceY(y);
			view.invalidate();
		}

		public void clearString() {
			text = "";
			name = null;
			shown = 0;
			typeFrom = 0;
			view.invalidate();
		}

		public void setCR() {
			text += "\n";
			// A line break shows at once; no typing.
			shown = text.length();
			view.invalidate();
		}

		public void setFontSize(int size) {
			// Zero or less draws at 22, but the size as given is stored.
			fontSize = size > 0 ? size : DefaultFontSize;
			avg.localdata.script.setFontSize(size);
			view.invalidate();
		}

		/**
		 * A new text; in novel modes 1 and 3 it follows the text already shown.
		 */
		public void setString(String str) {
			if (mode == 1 || mode == 3) {
				// shown is kept, so typing goes on from where it was.
				text += str;
			} else {
				text = speaker(str);
				shown = 0;
			}
		}

		/**
		 * The whole text, of which the characters before from are shown already.
		 */
		public void addString(String str, int from) {
			String old = text;
			String t = speaker(str);
			// If the new text extends the old, the old characters stay shown. Otherwise from is
			// moved back by the speaker line removed: "【A】\nhi" becomes "hi", and from 5 gives 5 -
			// 4 = 1.
			shown = t.startsWith(old) ? old.length() : Math.max(0, from - (str.length() - t.length()));
			text = t;
		}

		/**
		 * Takes a first line 【name】 as the speaker in window modes; returns the text after it.
		 */
		private String speaker(String str) {
			name = null;
			if (!isWindow() || !str.startsWith("【")) {
				return str;
			}
			int nl = str.indexOf('\n');
			String line = nl < 0 ? str : str.substring(0, nl);
			int end = line.indexOf('】');
			// Without 】 the rest of the line is the name; "【A】" gives "A".
			name = line.substring(1, end < 0 ? line.length() : end);
			// A str that is only the name line leaves no text.
			return nl < 0 ? "" : str.substring(nl + 1);
		}

		private boolean isWindow() {
			return mode == 0 || mode == 2;
		}

		private void advance() {
			if (shown < text.length()) {
				// Speed is clamped to 0..2 to index CharTime.
				int speed = Math.max(0, Math.min(2, avg.globaldata.environment.getMessageSpeed()));
				// At speed 1 (30 ms) with typeFrom 4, 300 ms later gives 4 + 10 = 14.
				long n = typeFrom + (avg.currentTime - typeStart) / CharTime[speed];
				// Never goes back and never past the end of the text.
				shown = (int)Math.max(shown, Math.min(n, text.length()));
			}
		}

		/**
		 * The key-wait mark is shown, blinking, once the text is typed.
		 */
		private boolean isMark() {
			// Blinks 400 ms on, 400 ms off. keyWaitEx shows it whether or not the window is
			// visible or the text is typed.
			return (keyWaitEx || (visible && keyWait && shown >= text.length())) && avg.currentTime / 400 % 2 == 0;
		}

		private Paint setPaint() {
			paint.setTypeface(avg.typeface);
			paint.setTextSize(fontSize);
			outline.setTypeface(avg.typeface);
			outline.setTextSize(fontSize);
			return paint;
		}

		private void drawText(Canvas c, String str, float x, float y, int color, int edge) {
			outline.setColor(edge);
			c.drawText(str, x, y, outline);
			paint.setColor(color);
			c.drawText(str, x, y, paint);
		}

		/**
		 * The window in canvas coordinates.
		 */
		private void draw(Canvas c) {
			if (avg.isMesOffFlag()) {
				return;
			}
			int cw = avg.tScreenStatus.canvasWidth;
			int ch = avg.tScreenStatus.canvasHeight;
			setPaint();
			c.save();
			c.translate(dx, dy);
			// 枠：ウィンドウは画像、ノベルは全面の半透明の箱
			int bx = 0, by = 0, bw = cw, bh = ch, margin = 40;
			if (isWindow()) {
				String[] names = avg.localdata.script.getFrameImage();
				// Both images are loaded again only when the first name changes.
				if (!names[0].equals(frameName)) {
					frameName = names[0];
					frame = avg.tstorage.loadImage(names[0]);
					nameFrame = avg.tstorage.loadImage(names[1]);
				}
				// Without a frame image the window is 760 by 130.
				bw = frame != null ? frame.getWidth() : 760;
				bh = frame != null ? frame.getHeight() : 130;
				int nh = nameFrame != null ? nameFrame.getHeight() : 36;
				bx = (cw - bw) / 2;
				by = mode == 0 ? ch - bh - 8 : nh + 8;
				margin = 22;
				if (visible && name != null) {
					if (nameFrame != null) {
						c.drawBitmap(nameFrame, bx, by - nh, null);
					} else {
						c.drawRect(bx, by - nh, bx + 200, by, box);
					}
					// The name is centred vertically in the name frame.
					drawText(c, name, bx + 16, by - nh / 2 - (paint.ascent() + paint.descent()) / 2, 0xffffffff, 0xff000000);
				}
			}
			if (visible) {
				if (isWindow() && frame != null) {
					c.drawBitmap(frame, bx, by, null);
				} else {
					c.drawRect(bx, by, bx + bw, by + bh, box);
				}
			}
			int left = bx + margin;
			int top = by + margin - 4;
			int width = bw - margin * 2;
			if (face != null && visible) {
				// A face at -1 takes the window's left, and the text is narrowed by its width plus
				// half a margin.
				if (faceX < 0) {
					c.drawBitmap(face, left - margin / 2, isWindow() ? by + (bh - face.getHeight()) / 2 : top, null);
					left += face.getWidth() + margin / 2;
					width -= face.getWidth() + margin / 2;
				} else {
					c.drawBitmap(face, faceX, faceY, null);
				}
			}
			// 折り返した行のうち打たれたところまで、入りきらなければ後ろの行
			List<String> lines = new ArrayList<String>();
			int pos = 0;
			for (String line : text.split("\n", -1)) {
				int i = 0;
				do {
					// An empty line still gives one empty row. At least one character per row, so
					// a too narrow width still moves on.
					int n = line.isEmpty() ? 0 : Math.max(1, paint.breakText(line, i, line.length(), true, width, null));
					// Each row is cut at the last typed character.
					lines.add(line.substring(i, Math.min(i + n, Math.max(i, shown - pos))));
					i += n;
				} while (i < line.length() && pos + i < shown);
				pos += line.length() + 1;
				// Lines after the one holding the last typed character are left out.
				if (pos > shown) {
					break;
				}
			}
			float lineHeight = fontSize * 1.35f;
			// Rows that fit: a 130 high box with margin 22 and font 22 gives lineHeight 29.7 and
			// (130 - 44 + 8) / 29.7 = 3 rows.
			int max = Math.max(1, (int)((bh - margin * 2 + 8) / lineHeight));
			float y = top - paint.ascent();
			float end = left;
			// Only the last max rows are drawn, so the newest text stays in view.
			for (int i = Math.max(0, lines.size() - max); i < lines.size(); i++) {
				if (visible) {
					drawText(c, lines.get(i), left, y, 0xffffffff, 0xff000000);
				}
				end = left + paint.measureText(lines.get(i));
				y += lineHeight;
			}
			if (isMark()) {
				// 最後の文字の後ろに小さな三角
				float s = fontSize * 0.6f;
				// The mark sits after the last drawn row; end is that row's width.
				float my = y - lineHeight - s;
				Path p = new Path();
				p.moveTo(end + 4, my);
				p.lineTo(end + 4 + s, my);
				p.lineTo(end + 4 + s / 2, my + s * 0.8f);
				p.close();
				paint.setColor(0xffffffff);
				c.drawPath(p, paint);
			}
			c.restore();
		}
	}
}

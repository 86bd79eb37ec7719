package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * CG mode: a panel over the title with a thumbnail per album entry, a locked mark for the
 * entries whose album flag is off. A tap on an unlocked one shows that CG whole, a tap on it
 * returns; BACK closes the mode.
 */
public class TCGMode {
	// パネル（ＣＧ・ＢＧＭ・メモリーモード共通、キャンバス座標）
	private static final int PanelColor = 0xc0000000;
	private static final int RowColor = 0x30ffffff;
	static final int RowTextColor = 0xffffffff;
	static final int RowMarkColor = 0xffffe060;
	static final int RowLockedColor = 0xff808080;
	private static final int RowLeft = 40;
	private static final int RowTop = 40;
	private static final int RowWidth = 720;
	private static final int RowHeight = 48;
	private static final int RowPitch = 56;
	private static final int RowTextSize = 24;
	// サムネイル
	private static final int Columns = 4;
	private static final int ThumbLeft = 40;
	private static final int ThumbTop = 40;
	private static final int ThumbWidth = 160;
	private static final int ThumbHeight = 96;
	private static final int ThumbPitchX = 190;
	private static final int ThumbPitchY = 126;

	private Avg avg;
	private AbsoluteLayout layout;
	private View panel;
	private ImageView full;

	public TCGMode(Context context, AbsoluteLayout layout) {
		avg = (Avg)context;
		this.layout = layout;
	}

	public void show() {
		AbsoluteLayout grid = new AbsoluteLayout(avg);
		Bitmap locked = avg.tstorage.loadImage("cg_locked");
		for (int i = 0; i < avg.albumdata.names.size(); i++) {
			ImageView thumb = new ImageView(avg);
			thumb.setScaleType(ImageView.ScaleType.FIT_XY);
			// Four per row: i = 5 is column 1, row 1, at canvas (40 + 190, 40 + 126) = (230, 166).
			AbsoluteLayout.LayoutParams p = params(avg, ThumbLeft + (i % Columns) * ThumbPitchX,
					ThumbTop + (i / Columns) * ThumbPitchY, ThumbWidth, ThumbHeight);
			thumb.setLayoutParams(p);
			final String file = "img/" + avg.albumdata.names.get(i) + ".img";
			// A locked entry never loads its CG. An unlocked one whose file fails to load also
			// shows the locked mark and takes no tap.
			Bitmap cg = avg.globaldata.flags.getAlbumFlag(i) ? avg.tstorage.loadImage(file) : null;
			if (cg != null) {
				// Scaled once to the thumbnail's size in pixels, e.g. 240x144 at magnification
				// 1.5.
				thumb.setImageBitmap(Bitmap.createScaledBitmap(cg, p.width, p.height, true));
				thumb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						open(file);
					}
				});
			} else {
				thumb.setImageBitmap(locked);
			}
			grid.addView(thumb);
		}
		panel = panel(avg, grid);
		layout.addView(panel);
	}

	/**
	 * The CG over the whole surface; a tap on it returns to the thumbnails.
	 */
	private void open(String file) {
		full = new ImageView(avg);
		full.setScaleType(ImageView.ScaleType.FIT_XY);
		full.setImageBitmap(avg.tstorage.loadImage(file));
		// Already in surface pixels, so it is placed without params().
		full.setLayoutParams(new AbsoluteLayout.LayoutParams(avg.tScreenStatus.surfaceWidth,
				avg.tScreenStatus.surfaceHeight, avg.tScreenStatus.left, avg.tScreenStatus.top));
		full.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeFull();
			}
		});
		layout.addView(full);
	}

	private void closeFull() {
		if (full != null) {
			layout.removeView(full);
			full = null;
		}
	}

	/**
	 * False once BACK has closed the mode.
	 */
	public boolean tick(TKey key) {
		if (panel != null && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The full view closes first, so it does not stay over the game.
			closeFull();
			layout.removeView(panel);
			panel = null;
		}
		return panel != null;
	}

	/**
	 * Canvas coordinates to a child's place on the surface.
	 */
	static AbsoluteLayout.LayoutParams params(Avg avg, int x, int y, int width, int height) {
		float m = avg.tScreenStatus.magnification;
		// Sizes stay at least 1 pixel. Positions are relative to the panel, which already sits at
		// the surface's left and top.
		return new AbsoluteLayout.LayoutParams(Math.max(1, Math.round(width * m)),
				Math.max(1, Math.round(height * m)), Math.round(x * m), Math.round(y * m));
	}

	/**
	 * The extras' panel: the content scrolls over the whole surface on a dark translucent
	 * background and takes every touch.
	 */
	static View panel(Avg avg, View content) {
		ScrollView scroll = new ScrollView(avg);
		scroll.setBackgroundColor(PanelColor);
		scroll.setLayoutParams(new AbsoluteLayout.LayoutParams(avg.tScreenStatus.surfaceWidth,
				avg.tScreenStatus.surfaceHeight, avg.tScreenStatus.left, avg.tScreenStatus.top));
		// Clickable, so touches on the panel do not reach the game below.
		scroll.setClickable(true);
		scroll.addView(content);
		return scroll;
	}

	/**
	 * A text row of the BGM and memory lists, the index-th from the top.
	 */
	static TextView row(Avg avg, AbsoluteLayout list, int index, String text) {
		TextView row = new TextView(avg);
		row.setLayoutParams(params(avg, RowLeft, RowTop + index * RowPitch, RowWidth, RowHeight));
		// Pixel size follows the canvas: 24 at magnification 1.5 is 36 px.
		row.setTextSize(TypedValue.COMPLEX_UNIT_PX, RowTextSize * avg.tScreenStatus.magnification);
		row.setTypeface(avg.typeface);
		row.setTextColor(RowTextColor);
		row.setBackgroundColor(RowColor);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(Math.round(16 * avg.tScreenStatus.magnification), 0, 0, 0);
		row.setText(text);
		list.addView(row);
		return row;
	}
}

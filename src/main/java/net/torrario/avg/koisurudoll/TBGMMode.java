package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * BGM mode: a list of the tracks in "bgmlist.txt" ("title:file" lines, the file is
 * bgm/&lt;file&gt;.snd). A tap plays one and marks it; BACK stops it and closes the mode.
 */
public class TBGMMode {
	private static final String Mark = "♪ ";

	private Avg avg;
	private AbsoluteLayout layout;
	private View panel;
	private List<String> titles = new ArrayList<String>();
	private List<String> files = new ArrayList<String>();
	private TextView[] rows;

	public TBGMMode(Context context, AbsoluteLayout layout) {
		avg = (Avg)context;
		this.layout = layout;
		for (String line : avg.tstorage.loadText("bgmlist.txt")) {
			line = line.trim();
			int ci = line.indexOf(':');
			// ci > 0 skips lines with no ':' and lines with an empty title.
			if (line.length() != 0 && line.charAt(0) != ';' && ci > 0) {
				titles.add(line.substring(0, ci).trim());
				files.add(line.substring(ci + 1).trim());
			}
		}
	}

	public void show() {
		AbsoluteLayout list = new AbsoluteLayout(avg);
		rows = new TextView[titles.size()];
		for (int i = 0; i < rows.length; i++) {
			final int index = i;
			rows[i] = TCGMode.row(avg, list, i, titles.get(i));
			rows[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					play(index);
				}
			});
		}
		panel = TCGMode.panel(avg, list);
		layout.addView(panel);
	}

	private void play(int index) {
		avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, TScript.BGMPath + files.get(index) + TScript.BGMExt, false, 0);
		for (int i = 0; i < rows.length; i++) {
			// Only the playing row is marked; the others go back to plain text and colour.
			rows[i].setText(i == index ? Mark + titles.get(i) : titles.get(i));
			rows[i].setTextColor(i == index ? TCGMode.RowMarkColor : TCGMode.RowTextColor);
		}
	}

	/**
	 * False once BACK has stopped the track and closed the mode; the title then plays its BGM.
	 */
	public boolean tick(TKey key) {
		// The null check makes BACK do nothing once the mode is closed.
		if (panel != null && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
			layout.removeView(panel);
			panel = null;
			// Dropping the rows also drops their click listeners.
			rows = null;
		}
		return panel != null;
	}
}

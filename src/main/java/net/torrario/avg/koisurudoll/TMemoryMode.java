package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory mode: a list of the scenes in "memorylist.txt" ("title,script,label,memory flag"
 * lines). A scene whose memory flag is on can be picked: that names it in
 * avg.memoryScriptFile/memoryLabelName and closes the mode, and the title plays it (phase 44).
 * BACK closes the mode without a scene.
 */
public class TMemoryMode {
	private Avg avg;
	private AbsoluteLayout layout;
	private View panel;
	private List<String[]> scenes = new ArrayList<String[]>();

	public TMemoryMode(Context context, AbsoluteLayout layout) {
		avg = (Avg)context;
		this.layout = layout;
		for (String line : avg.tstorage.loadText("memorylist.txt")) {
			line = line.trim();
			// Fields split on commas, so a title cannot hold one.
			String[] scene = line.split(",");
			// Blank lines, lines starting with ';' and lines of fewer than four fields are
			// skipped; extra fields are kept but not read.
			if (line.length() != 0 && line.charAt(0) != ';' && scene.length >= 4) {
				for (int i = 0; i < 4; i++) {
					scene[i] = scene[i].trim();
				}
				// The label is stored in lower case.
				scene[2] = scene[2].toLowerCase();
				scenes.add(scene);
			}
		}
	}

	public void show() {
		AbsoluteLayout list = new AbsoluteLayout(avg);
		for (int i = 0; i < scenes.size(); i++) {
			final String[] scene = scenes.get(i);
			TextView row = TCGMode.row(avg, list, i, scene[0]);
			// The flag number comes from the fourth field; text that is not a number reads as flag
			// 0.
			if (avg.globaldata.flags.getMemoryFlag(TF.strToInt(scene[3]))) {
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						avg.memoryScriptFile = scene[1];
						avg.memoryLabelName = scene[2];
						close();
					}
				});
			} else {
				row.setEnabled(false);
				row.setTextColor(TCGMode.RowLockedColor);
			}
		}
		panel = TCGMode.panel(avg, list);
		layout.addView(panel);
	}

	private void close() {
		layout.removeView(panel);
		panel = null;
	}

	/**
	 * False once a scene was picked or BACK closed the mode.
	 */
	public boolean tick(TKey key) {
		// The key code is not cleared here.
		if (panel != null && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			close();
		}
		// False after a pick or after BACK alike.
		return panel != null;
	}
}

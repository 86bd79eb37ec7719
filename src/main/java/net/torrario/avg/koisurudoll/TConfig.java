/*
 * Builds the settings panel once, in the constructor. show refreshes the controls and then adds
 * the panel to the shared overlay layout. Every button goes through one click listener, which
 * changes one environment value and relabels all controls. The seek bars write the volumes and
 * update the player while they are dragged. hide removes the panel, saves the global data and
 * clears pending input. While getVisible is true, Avg's frame loop does not run the phase.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The settings screen over the game: one row for each setting of the environment. A change
 * applies at once; the settings are saved when the screen closes (its button or BACK).
 */
public class TConfig {
	private static final int BackgroundColor = 0xc0000000;
	private static final int FontColor = 0xffe0e0e0;
	private static final int FontSize = 18;
	// メッセージ・オートの速度 0..2
	private static final String[] SpeedNames = {"遅い", "普通", "速い"};

	private Avg avg;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private LinearLayout rows;
	/**
	 * The label text size in surface pixels: 18 × magnification, e.g. 40.5 at a magnification of
	 * 2.25.
	 */
	private float fontsize;
	private boolean visible;

	// the controls, reachable from the tests
	Button messageSpeed;
	Button autoSpeed;
	Button skipMode;
	Button effectMode;
	Button vibrationMode;
	Button voiceMode;
	Button voiceCut;
	SeekBar bgmVolume;
	SeekBar seVolume;
	SeekBar voiceVolume;
	Button close;

	public TConfig(Context context, AbsoluteLayout absoluteLayout) {
		avg = (Avg)context;
		this.absoluteLayout = absoluteLayout;
		TScreenStatus s = avg.tScreenStatus;
		fontsize = FontSize * s.magnification;

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(s.surfaceWidth, s.surfaceHeight, s.left, s.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BackgroundColor);
		// touches on the panel do not reach the game
		layout.setClickable(true);

		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(rows);
		// A height of zero with weight 1 gives the rows all the space above the close button, so
		// long lists scroll and the button stays on screen.
		layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		messageSpeed = addButton("メッセージ速度");
		autoSpeed = addButton("オート速度");
		skipMode = addButton("スキップ");
		effectMode = addButton("エフェクト");
		vibrationMode = addButton("バイブレーション");
		bgmVolume = addSeekBar("BGM音量");
		seVolume = addSeekBar("SE音量");
		voiceVolume = addSeekBar("ボイス音量");
		voiceMode = addButton("ボイス");
		voiceCut = addButton("ボイスカット");

		close = new Button(context);
		close.setBackgroundResource(R.drawable.xml_close_button);
		// 80×48 canvas units, scaled and truncated to whole pixels.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int)(80 * s.magnification), (int)(48 * s.magnification));
		p.gravity = Gravity.CENTER_HORIZONTAL;
		// The close button shares the click listener; its branch returns before refresh.
		close.setOnClickListener(clickListener);
		layout.addView(close, p);
	}

	private void addRow(String label, View control) {
		LinearLayout row = new LinearLayout(avg);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView text = new TextView(avg);
		text.setText(label);
		text.setTextColor(FontColor);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		text.setPadding((int)fontsize, 0, 0, 0);
		// Label and control get equal weights from zero width, so each takes half of the row.
		row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(control, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		rows.addView(row);
	}

	private Button addButton(String label) {
		Button button = new Button(avg);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
		button.setOnClickListener(clickListener);
		addRow(label, button);
		return button;
	}

	private SeekBar addSeekBar(String label) {
		SeekBar bar = new SeekBar(avg);
		// Progress runs 0..100 and is stored in the environment as is.
		bar.setMax(100);
		bar.setOnSeekBarChangeListener(seekBarListener);
		addRow(label, bar);
		return bar;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			GlobalData.Environment env = avg.globaldata.environment;
			if (v == close) {
				hide();
				return;
			} else if (v == messageSpeed) {
				env.incMessageSpeed();
			} else if (v == autoSpeed) {
				env.incAutoSpeed();
			} else if (v == skipMode) {
				env.setSkipMode(!env.getSkipMode());
			} else if (v == effectMode) {
				env.setEffectMode(!env.getEffectMode());
			} else if (v == vibrationMode) {
				env.setVibrationMode(!env.getVibrationMode());
			} else if (v == voiceMode) {
				env.setVoiceMode(!env.getVoiceMode());
			} else if (v == voiceCut) {
				env.setVoiceCut(!env.getVoiceCut());
			}
			refresh();
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// This also runs when refresh calls setProgress and changes a bar's progress, since
		// fromUser is not checked. The value written is then the one just read from the
		// environment.
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			GlobalData.Environment env = avg.globaldata.environment;
			if (bar == bgmVolume) {
				env.setBGMVolume(progress);
			} else if (bar == seVolume) {
				env.setSEVolume(progress);
			} else {
				env.setVoiceVolume(progress);
			}
			avg.tmediaplayer.updateVolume();
		}

		public void onStartTrackingTouch(SeekBar bar) {
		}

		public void onStopTrackingTouch(SeekBar bar) {
		}
	};

	/**
	 * Shows the environment's values on the controls.
	 */
	private void refresh() {
		GlobalData.Environment env = avg.globaldata.environment;
		// The modulo keeps the index in 0..2; e.g. a stored speed of 4 shows 4 % 3 = 1, "普通".
		messageSpeed.setText(SpeedNames[env.getMessageSpeed() % SpeedNames.length]);
		autoSpeed.setText(SpeedNames[env.getAutoSpeed() % SpeedNames.length]);
		skipMode.setText(env.getSkipMode() ? "全て" : "既読のみ");
		effectMode.setText(onOff(env.getEffectMode()));
		vibrationMode.setText(onOff(env.getVibrationMode()));
		voiceMode.setText(onOff(env.getVoiceMode()));
		voiceCut.setText(onOff(env.getVoiceCut()));
		bgmVolume.setProgress(env.getBGMVolume());
		seVolume.setProgress(env.getSEVolume());
		voiceVolume.setProgress(env.getVoiceVolume());
	}

	private static String onOff(boolean flag) {
		return flag ? "ON" : "OFF";
	}

	public void show() {
		// A second show does nothing, so the panel is never added to the layout twice.
		if (visible) {
			return;
		}
		// The controls are filled before the panel appears, so it opens on the current values.
		refresh();
		absoluteLayout.addView(layout);
		visible = true;
	}

	/**
	 * Closes the screen and saves the settings.
	 */
	public void hide() {
		if (!visible) {
			return;
		}
		absoluteLayout.removeView(layout);
		visible = false;
		// This saves on every close, even if nothing changed.
		avg.tstorage.saveGlobalData();
		// Clears the tap and the BACK code that closed the panel, so the next frame's script or
		// title does not act on them.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
	}

	public boolean getVisible() {
		return visible;
	}
}

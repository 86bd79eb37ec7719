package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The save and load screen: a panel over the game listing the slots, each with its thumbnail,
 * save title and the start of its message. Slot 0 is the script's autosave. A slot is the local
 * data's text form in save/NN.dat and a thumbnail in save/NN.jpg, under the storage path.
 */
public class TSaveLoad {
	private static final int BackgroundColor = 0xe0000000;
	private static final int FontColor = 0xffe0e0e0;
	private static final int MessageLength = 40;

	private Avg avg;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout panel;
	private boolean saveMode;
	private int slotCount;

	public TSaveLoad(Context context, AbsoluteLayout layout) {
		avg = (Avg)context;
		absoluteLayout = layout;
	}

	public boolean getVisible() {
		return panel != null;
	}

	public void showLoad(int count) {
		show(false, count);
	}

	public void showSave(int count) {
		show(true, count);
	}

	public void hide() {
		if (panel != null) {
			absoluteLayout.removeView(panel);
			panel = null;
			// Closing the panel also clears avg.tKey, so no key state from the panel carries back
			// into the game.
			avg.tKey.clear();
		}
	}

	/**
	 * Writes the slot: the local data, its thumbnail, then the global data. The script's saves
	 * (slot 0) write no slot while its autosave is off, but still keep the global data.
	 */
	public void save(int slot) {
		if (slot != 0 || avg.localdata.script.getAutoSave()) {
			File file = new File(avg.tstorage.storagePath + path(slot, ".dat"));
			// The save folder does not exist before the first save; mkdirs creates it and does
			// nothing once it is there.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// A failed write is only logged: the thumbnail and the global data are still
				// written below.
				out.write(avg.localdata.saveBeta());
			} catch (IOException e) {
				LogUtil.loge("TSaveLoad", "not saved: " + file);
			}
			avg.tCanvasDelta.makeThumbnail(path(slot, ".jpg"));
		}
		avg.tstorage.saveGlobalData();
	}

	private static String path(int slot, String ext) {
		// Two digits at least: slot 3 gives "save/03.dat" and slot 12 "save/12.dat".
		return String.format("save/%02d%s", slot, ext);
	}

	/**
	 * The panel fills the canvas surface: one row per slot, then the close button. In save mode
	 * the autosave row is shown but cannot be chosen; in load mode only filled slots can.
	 */
	private void show(boolean save, int count) {
		// A repeated show, as after a save, replaces the panel instead of stacking a second one.
		hide();
		saveMode = save;
		slotCount = count;
		TScreenStatus s = avg.tScreenStatus;
		float density = TCanvas.getPixelDensity(avg);
		// The close bar is 32 dp from density 2 up, or 48 px below that. At density 3 it is 96 px.
		int buttonHeight = density >= 2f ? (int)(32f * density) : 48;
		// count must be above 0. Surface 480, bar 48 and 6 slots give rows of 72; any remainder
		// stays empty at the bottom.
		int rowHeight = (s.surfaceHeight - buttonHeight) / count;

		panel = new LinearLayout(avg);
		panel.setLayoutParams(new AbsoluteLayout.LayoutParams(s.surfaceWidth, s.surfaceHeight, s.left, s.top));
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(BackgroundColor);
		// touches between the rows stay on the panel, away from the game
		panel.setClickable(true);
		for (int i = 0; i < count; i++) {
			panel.addView(makeRow(i, rowHeight), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
		}

		Button button = new Button(avg);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		LinearLayout bar = new LinearLayout(avg);
		bar.setGravity(Gravity.CENTER);
		// The button keeps an 80:48 shape: 80 px wide at height 48, 160 at 96.
		bar.addView(button, new LinearLayout.LayoutParams((int)(80f * buttonHeight / 48f), buttonHeight));
		panel.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight));
		absoluteLayout.addView(panel);
	}

	private View makeRow(final int slot, int height) {
		LinearLayout row = new LinearLayout(avg);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(4, 2, 4, 2);

		ImageView thumbnail = new ImageView(avg);
		thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bitmap = BitmapFactory.decodeFile(avg.tstorage.storagePath + path(slot, ".jpg"));
		if (bitmap != null) {
			thumbnail.setImageBitmap(bitmap);
		} else {
			thumbnail.setBackgroundColor(Color.DKGRAY);
		}
		// This takes off the row's top and bottom padding of 2 each.
		int h = height - 4;
		// The thumbnail keeps the canvas aspect: an 800x480 canvas at h 68 gives a width of 113.
		row.addView(thumbnail, new LinearLayout.LayoutParams(
				h * avg.tScreenStatus.canvasWidth / avg.tScreenStatus.canvasHeight, h));

		// A missing or damaged slot parses to null, so it shows "----" and is never loadable.
		LocalData data = parse(read(slot));
		String text = slot == 0 ? "Auto" : "No." + slot;
		if (data == null) {
			text += "  ----";
		} else {
			String title = data.script.getSaveTitle();
			String message = data.script.getMessage();
			message = message == null ? "" : message.replace('\n', ' ');
			if (message.length() > MessageLength) {
				// The message is cut to its first 40 characters, with "..." added.
				message = message.substring(0, MessageLength) + "...";
			}
			text += "  " + (title == null ? "" : title) + "\n" + message;
		}
		TextView label = new TextView(avg);
		label.setTextColor(FontColor);
		// A quarter of the row height leaves room for the title line and the message line.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4f);
		label.setPadding(8, 0, 0, 0);
		label.setText(text);
		row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		if (saveMode ? slot != 0 : data != null) {
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (saveMode) {
						save(slot);
						// Rebuilding the panel shows the new thumbnail and title of the slot just
						// written.
						show(true, slotCount);
					} else {
						load(slot);
					}
				}
			});
		}
		return row;
	}

	private byte[] read(int slot) {
		File file = new File(avg.tstorage.storagePath + path(slot, ".dat"));
		if (!file.isFile()) {
			return null;
		}
		// A file that shrinks before it is fully read makes readFully throw, and the slot then
		// reads as null.
		byte[] data = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A throwaway copy of the slot's local data; null when it is missing or damaged.
	 */
	private LocalData parse(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			// This is a separate LocalData, not avg.localdata, so labelling a slot leaves the
			// running game untouched.
			LocalData local = new LocalData(avg, "", 0);
			local.loadBeta(data);
			return local;
		} catch (RuntimeException e) {
			LogUtil.loge("TSaveLoad", "damaged save: " + e);
			return null;
		}
	}

	/**
	 * Puts the slot back: the local data, the layers with their loops and their order, the BGM,
	 * the message window, then phase 43 goes on from the saved script position. With
	 * scriptLoadType 0 that is the start of the message block, which shows the message again.
	 */
	private void load(int slot) {
		byte[] data = read(slot);
		// The slot is checked before any teardown, so a damaged save leaves the current game as it
		// was.
		if (parse(data) == null) {
			return;
		}
		hide();
		avg.ttitlemenu.hide();
		// Sound and script are cleared before loadBeta overwrites the local data.
		avg.tmediaplayer.stopall(true);
		avg.cleanScript();
		LocalData local = avg.localdata;
		local.loadBeta(data);

		TCanvasDelta canvas = avg.tCanvasDelta;
		// The canvas layers are rebuilt from the saved parameter strings, keyed by layer name.
		for (Map.Entry<String, String> e : local.layerMap.entrySet()) {
			TImageDelta layer = new TImageDelta(avg, e.getKey());
			layer.setParam(e.getValue());
			canvas.layerMap.put(e.getKey(), layer);
		}
		// each level's line is "Keys:a,b,"
		for (int i = 0; i < local.layerOrder.size() && i < canvas.layerOrder.size(); i++) {
			List<String> list = canvas.layerOrder.get(i);
			list.clear();
			String line = local.layerOrder.get(i);
			// "Keys:a,b," gives a and b; the trailing comma's empty piece is skipped. With no ':',
			// indexOf is -1 and the whole line is split.
			for (String key : line.substring(line.indexOf(':') + 1).split(",")) {
				if (key.length() > 0) {
					list.add(key);
				}
			}
		}

		LocalData.Script script = local.script;
		if (script.getBGM() != null) {
			avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, script.getBGM(), false, script.getBGMCount());
		}
		if (script.getSE() != null) {
			avg.tmediaplayer.play(1, script.getSE(), false, script.getSECount());
		}
		int mode = script.getMessageMode();
		avg.tMessage.meswin.setMode(mode);
		avg.tMessage.meswin.setFontSize(script.getFontSize());
		if (script.getFaceFileName() != null) {
			avg.tMessage.meswin.setFaceWindow(script.getFaceFileName(), script.getFaceX(), script.getFaceY());
		}
		// a saved message had the window up; modes 1 and 3 keep the earlier text and go on after
		// it, so nothing shows it again
		if (script.getMessage() != null && script.getMessage().length() > 0) {
			avg.tMessage.meswin.setVisible(true);
			if (mode == 1 || mode == 3) {
				avg.tMessage.meswin.setString(script.getMessage());
			}
		}
		avg.setGameMenuEnabled(true);
		canvas.setWipe("fade", 500);
		canvas.invalidate();
		// The phase changes last, only after the layers, sound and window are all restored.
		avg.setPhase(43);
	}
}

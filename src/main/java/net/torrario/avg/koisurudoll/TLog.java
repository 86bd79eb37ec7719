/*
 * Shows a sliding overlay backlog of past messages over the game screen and replays their voice
 * clips. add and addplus feed a ListLogAdapter that keeps at most 100 entries. show attaches the
 * overlay and sets a phase, and the external caller's repeated tick calls then start the slide-in,
 * wait for it to finish, and, once the log is idle, play queued voice clips one at a time. Tapping
 * an entry with a voice fills that queue. hide slides the overlay out and, once the animation
 * ends, detaches it and resets the phase, the busy flag and the visible flag.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class TLog
{
	/**
	 * Alpha 0xc0 makes the backdrop partly see-through black.
	 */
	private static final int LogBackgroundColor = 0xc0000000;
	private static final int LogFontSize = 12;
	private static final int LogFontColor = 0xffe0e0e0;

	/**
	 * PhaseShowWait and PhaseHideWait have no case in tick, so tick only returns true until the
	 * animation callbacks move the phase on.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseShow  = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick = 4;
	private static final int PhaseHideWait = 5;

	private Context context;
	private AbsoluteLayout absoluteLayout;
	private LinearLayout layout;
	private ListLogAdapter listLogAdapter;
	private ListView listView;
	private Button button;
	private float fontsize = LogFontSize;
	private int padding = 8;
	private String voiceList[];
	private int voiceListIndex;
	private int phase;
	private boolean isAnime;

	private boolean visible;

	public TLog(Context context, AbsoluteLayout absoluteLayout, TScreenStatus screenstatus)
	{
		this.context = context;
		this.absoluteLayout = absoluteLayout;

		// Scales the base sizes by magnification times 1.5 over density, e.g. magnification 2 and
		// density 1.5 give 12*2*1.5/1.5 = 24 for the font and 16 for the padding; the int cast
		// drops fractions.
		fontsize = (int)((LogFontSize * screenstatus.magnification * 1.5f) / screenstatus.density);
		padding = (int)((8 * screenstatus.magnification * 1.5f) / screenstatus.density);

		// The default height is 48; at pixel density 2 or above it becomes 32 times density, e.g.
		// density 3 gives 96.
		int ButtonHeight = 48;
		if (TCanvas.getPixelDensity(context) >= 2f) {
			ButtonHeight = (int)(32f * TCanvas.getPixelDensity(context));
		}

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				screenstatus.surfaceWidth, screenstatus.surfaceHeight,
				screenstatus.left, screenstatus.top));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(LogBackgroundColor);

		
		listLogAdapter = new ListLogAdapter(context);

		listView = new ListView(context);
		// The list leaves ButtonHeight at the bottom for the close-button row.
		listView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				screenstatus.surfaceWidth, screenstatus.surfaceHeight - ButtonHeight,
				screenstatus.left, screenstatus.top));
		listView.setAdapter(listLogAdapter);
		listLogAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(logOnItemClickListener);
		listView.setSelector(new PaintDrawable(Color.GRAY));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);

		

		buttonLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
		buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		
		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		// Keeps the 80:48 width-to-height ratio, e.g. height 96 gives width 160.
		button.setWidth((int)(80f * (ButtonHeight / 48f)));
		button.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Taps during a slide are ignored so hide cannot start over a running animation.
				if (!isAnime) {
					hide();
				}
			}
		});

		buttonLayout.addView(button);

		layout.addView(listView);
		layout.addView(buttonLayout);
		// The overlay stays invisible until the slide-in animation starts.
		layout.setVisibility(View.INVISIBLE);

		phase  = PhaseNone;
		isAnime = false;

		visible = false;
	}

	public void add(String message, String voice)
	{
		// message must be non-empty, since charAt(0) is read unconditionally; one leading '@' is
		// dropped.
		if (message.charAt(0) == '@') {
			message = message.substring(1);
		}

		listLogAdapter.addItem(message, voice);
		listLogAdapter.notifyDataSetChanged();
	}

	public void clear()
	{
		listLogAdapter.clearItem();
		listLogAdapter.notifyDataSetChanged();
	}

	/**
	 * Merges into the newest entry without notifyDataSetChanged, so the shown list catches up at
	 * the next add, clear, show1 or hide.
	 */
	public void addplus(String message, String voice)
	{
		listLogAdapter.addplusItem(message, voice);
	}

	/**
	 * The slide is not started here. show1 needs layout.getHeight(), which is 0 before the newly
	 * added view is laid out, and tick runs show1 only on the second call after this.
	 */
	public void show()
	{
		visible = true;

		absoluteLayout.addView(layout);
		// Resets the voice queue so nothing from the previous session replays.
		voiceList = null;
		voiceListIndex = 0;

		phase = PhaseShow;
	}

	public void show1()
	{
		// Moves from one full height above into place over 250 ms; fillAfter keeps the end
		// position.
		TranslateAnimation transrate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		
		transrate.setAnimationListener(new TranslateAnimation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				phase = PhaseTick;
				isAnime = false;
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
				// Scrolls to the bottom so the newest entry is visible as the panel appears.
				listView.setSelection(listView.getCount());
				layout.setVisibility(View.VISIBLE);
			}
		});
		layout.setAnimation(transrate);
		isAnime = true;

		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}
	
	public void hide()
	{
		// Slides up by one full height, the reverse of show1.
		TranslateAnimation transrate = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		transrate.setDuration(250);
		transrate.setFillAfter(true);
		transrate.setFillEnabled(true);
		transrate.setAnimationListener(new TranslateAnimation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				// The teardown is posted to run after the animation callback returns instead of
				// inside it. Key state is cleared so the touch that closed the log does not reach
				// the game.
				new Handler().post(new Runnable() {
					public void run() {
						layout.setVisibility(View.INVISIBLE);
						absoluteLayout.removeView(layout);
						((Avg)context).tKey.clear();
						((Avg)context).tKey.clearKeyCode();

						phase = PhaseNone;
						isAnime = false;
						visible = false;
					}
				});
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {
			}
		});
		layout.setAnimation(transrate);
		isAnime = true;

		// Parks tick until the posted teardown sets PhaseNone.
		phase = PhaseHideWait;
		
		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	public void setVisible(boolean lv)
	{
		if (lv == true) {
			show();
		} else {
			hide();
		}
	}

	public boolean getVisible()
	{
		return visible;
	}
	
	/**
	 * Returns false only in PhaseNone, so callers can tell when the log owns the frame. A show
	 * runs PhaseShow, PhaseShow1 (show1 is called), PhaseShowWait, then PhaseTick once the
	 * slide-in ends.
	 */
	public boolean tick()
	{
		switch (phase) {
		case PhaseNone:
			return false;
		case PhaseShow:
			phase = PhaseShow1;
			break;
		case PhaseShow1:
			show1();
			phase = PhaseShowWait;
			break;
		case PhaseTick:

			// Plays the next clip only when the player is idle and clips remain. For voice
			// "a`b`c", the tap plays a and sets the index to 1, then later ticks play b and c, and
			// playback stops at index 3.
			if ((((Avg)context).tmediaplayer.isPlayingVoice() == false) &&
				(voiceList != null) && (voiceListIndex < voiceList.length)) {
				playVoice(voiceList[voiceListIndex++]);
			}
			break;
		}

		return true;
	}

	/**
	 * isEnabled lets only rows with a non-empty voice be tapped, and only in PhaseTick, so voice
	 * is non-null here in practice. Each tap replaces the queue.
	 */
	private AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Log log = (Log) parent.getItemAtPosition(position);
			String voice = log.getVoice();

			voiceListIndex = 0;
			if (voice != null) {
				voiceList = voice.split("`");
				// Splitting a non-empty string on the backtick always yields at least one part.
				if (voiceList.length > 0) {
					playVoice(voiceList[voiceListIndex++]);
				}
			}
		}
	};

	private void playVoice(String voice)
	{
		((Avg)context).tmediaplayer.playVoice(voice);
	}

	/**
	 * Holds the entries in insertion order and builds the rows, showing a speaker icon on rows
	 * that have a voice.
	 */
	private class ListLogAdapter extends BaseAdapter
	{
		private Context context;
		private List<Log> list;
		private Bitmap speakerimage;

		public ListLogAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<Log>();

			BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
			// Decodes the icon at its raw pixel size, then scales it by density/1.5, e.g. density
			// 3 doubles it.
			bitmapoptions.inScaled = false;
			bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			speakerimage = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.speaker, bitmapoptions);
			speakerimage = TCanvas.scalingBitmap(speakerimage, TCanvas.getPixelDensity(context) / 1.5f);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows become clickable only after the slide-in has finished and only when they carry a
		 * voice.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean cond = false;
			
			if (phase == PhaseTick) {
				Log log = (Log) getItem(position);
				if ((log.getVoice() != null) && (log.getVoice().length() != 0)) {
					cond = true;
				}
			}

			return cond;
		}	
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Log log = (Log) getItem(position);
			
			// Builds a row once and stores its views in a ViewHolder tag so recycled rows skip the
			// construction.
			if (convertView == null) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				convertView = layout;

				holder = new ViewHolder();
				holder.tvMessage = new ExTextView(context);
				holder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.tvMessage.setPadding(padding * 2, padding, 0, padding);
				holder.tvMessage.setTextSize(fontsize);
				holder.tvMessage.setTextColor(LogFontColor);
				holder.tvMessage.setTypeface(((Avg)context).typeface);
				layout.addView(holder.tvMessage);

				holder.ivVoice = new ImageView(context);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The icon fills the remaining width and is pinned bottom-right beside the text.
				p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				holder.ivVoice.setLayoutParams(p);
				holder.ivVoice.setPadding(0, padding, padding * 2, padding);
				holder.ivVoice.setScaleType(ImageView.ScaleType.FIT_END);
				layout.addView(holder.ivVoice);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if ((log.getVoice() != null) && (log.getVoice().length() != 0)) {
				holder.ivVoice.setImageBitmap(speakerimage);
			} else {
				// Recycled rows must drop an earlier speaker icon, so the image is cleared
				// explicitly.
				holder.ivVoice.setImageBitmap(null);
			}
			holder.tvMessage.setExText(log.getMessage());

			return convertView;
		}

		public void addItem(String msg, String voice) {
			// At 100 entries the oldest is dropped before the new one is appended.
			if (getCount() >= 100) {
				list.remove(0);
			}
			list.add(new Log(msg, voice));
		}

		public void addplusItem(String msg, String voice) {
			// Appends to the newest entry; with an empty list list.get(-1) throws. A null voice is
			// not joined, so a voice is added only where there is one.
			int index = list.size() - 1;
			Log log = list.get(index);
			log.message += msg;
			if (voice != null) {
				log.voice = (log.voice == null) ? voice : log.voice + "`" + voice;
			}
			list.set(index, log);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public void clearItem() {
			list.clear();
		}
	}

	/**
	 * addplusItem writes message and voice directly, bypassing the getters.
	 */
	public class Log
	{
		private String message;
		private String voice;

		public Log(String msg, String voice) {
			message = msg;
			this.voice = voice;
		}

		public String getMessage() {
			return message;
		}

		public String getVoice() {
			return voice;
		}
	}

	/**
	 * Caches a row's two child views across recycling.
	 */
	private static class ViewHolder
	{
		ExTextView tvMessage;
		ImageView ivVoice;
	}
	
}

package net.torrario.avg.koisurudoll;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * The activity: creates every part, runs the frame loop on the main thread and drives the game
 * through its phases.
 */
public class Avg extends Activity {
	// キャンバスの大きさ（スクリプトの座標系）
	public static final int CanvasWidth = 800;
	public static final int CanvasHeight = 480;
	/**
	 * Milliseconds between frames, about 30 frames a second.
	 */
	private static final int FrameInterval = 33;
	static final int TitleMenuFlagSize = 14;
	// オートモードの待ち時間（環境のオート速度 0..2）
	private static final int[] AutoDelay = {3000, 2000, 1000};

	// 本ゲームのフェイズ（他はスクリプト・タイトルが設定する）
	public static final int PhaseTitle = 2;
	public static final int PhaseScript = 50;

	// ゲームメニュー
	public static final int MenuLog = Menu.FIRST;
	public static final int MenuSkip = Menu.FIRST + 1;
	public static final int MenuAuto = Menu.FIRST + 2;
	public static final int MenuSave = Menu.FIRST + 3;
	public static final int MenuLoad = Menu.FIRST + 4;
	public static final int MenuConfig = Menu.FIRST + 5;
	public static final int MenuTweet = Menu.FIRST + 6;
	public static final int MenuTitle = Menu.FIRST + 7;

	public TStorage tstorage;
	public TMediaPlayer tmediaplayer;
	public TSaveLoad tSaveLoad;
	public TCGMode tcgmode;
	public TBGMMode tbgmmode;
	public TMemoryMode tmemorymode;
	public TConfig tconfig;
	public TDownloadFiles2 tDownloadFiles2;
	public THttp tHttp;
	public TMap tMap;
	public TGeneralMap tGeneralMap;
	public TStaffRoll tStaffRoll;
	public TSelect tSelect;
	public TMessage tMessage;
	public TScript tScript;
	public TCanvasDelta tCanvasDelta;
	public TLog tlog;
	public TTitleMenu ttitlemenu;
	public TKey tKey;
	public TScreenStatus tScreenStatus;
	public TDebug tDebug;
	public TMovie tmovie;
	public TScreenShot tScreenShot;
	public TTwitterView tTwitterView;
	public AlbumData albumdata;
	public Authentication authentication;
	public Settings settings;
	public GlobalData globaldata;
	public LocalData localdata;

	public boolean debugFlag = false;
	public Typeface typeface;
	public long currentTime;
	public String memoryScriptFile;
	public String memoryLabelName;

	private AbsoluteLayout absoluteLayout;
	private Handler handler;
	private int phase;
	private int phaseStack;
	private boolean skipFlag;
	private boolean autoFlag;
	private long autoTime;
	private boolean gameMenuEnabled;
	private boolean mesOffFlag;
	private boolean memorymodeFlag;
	private boolean keyWait;
	private boolean voiceWait;
	private boolean seWait;
	private boolean fetching;
	private boolean running;

	private final Runnable frame = new Runnable() {
		public void run() {
			// Once onPause clears running, a frame that still runs does not post the next one, so
			// the loop stops.
			if (running) {
				tick();
				// The next frame is posted after this one ends, so a slow frame delays the loop
				// instead of stacking frames.
				handler.postDelayed(this, FrameInterval);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper());
		tScreenStatus = makeScreenStatus();
		typeface = Typeface.DEFAULT;
		currentTime = SystemClock.uptimeMillis();

		tstorage = new TStorage(this);
		settings = new Settings(tstorage);
		authentication = new Authentication(this);
		// String.valueOf turns a null ANDROID_ID into "null", so the data classes always get a
		// string.
		String id = String.valueOf(Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		globaldata = new GlobalData(id, settings.globalFlagSize, settings.selectFlagSize, settings.albumFlagSize,
				settings.memoryFlagSize, settings.kidokuFlagSize, TitleMenuFlagSize);
		// Fills the GlobalData just built, whose sizes come from settings, so settings must be
		// read first.
		tstorage.loadGlobalData();
		// 'w' flags live after the first localFlagSize entries
		localdata = new LocalData(this, id, settings.localFlagSize * 2);
		albumdata = new AlbumData(tstorage);
		tKey = new TKey();
		tmediaplayer = new TMediaPlayer(this);

		// The views stack in the order they are added: the canvas and its wipe, the message
		// window, the skip/auto icon, the choices, then the panels that open over the game.
		setContentView(new AbsoluteLayout(this));
		tCanvasDelta = new TCanvasDelta(this);
		tMessage = new TMessage(this);
		tCanvasDelta.initialize();
		tCanvasDelta.initializeIconView();
		tSelect = new TSelect(this);
		absoluteLayout = new AbsoluteLayout(this);
		// Added after the choices, so every panel given this layout sits above the game and its
		// choices.
		addContentView(absoluteLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		tlog = new TLog(this, absoluteLayout, tScreenStatus);
		tTwitterView = new TTwitterView(this, absoluteLayout, tScreenStatus);
		tScript = new TScript(this);
		tMap = new TMap(this);
		tGeneralMap = new TGeneralMap(this);
		tStaffRoll = new TStaffRoll(this);
		tmovie = new TMovie(this, absoluteLayout);
		tSaveLoad = new TSaveLoad(this, absoluteLayout);
		tconfig = new TConfig(this, absoluteLayout);
		tcgmode = new TCGMode(this, absoluteLayout);
		tbgmmode = new TBGMMode(this, absoluteLayout);
		tmemorymode = new TMemoryMode(this, absoluteLayout);
		tHttp = new THttp(this);
		tDownloadFiles2 = new TDownloadFiles2(this);
		tScreenShot = new TScreenShot(this);
		ttitlemenu = new TTitleMenu(this);

		// Phase 1 makes the first frame start the title.
		setPhase(1);
	}

	/**
	 * The canvas keeps its aspect ratio and is centred on the screen.
	 */
	private TScreenStatus makeScreenStatus() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		TScreenStatus s = new TScreenStatus();
		s.canvasWidth = CanvasWidth;
		s.canvasHeight = CanvasHeight;
		s.canvasScale = 1f;
		s.density = dm.density;
		// The smaller ratio keeps the whole canvas on screen. On 1280x720: min(1.6, 1.5) = 1.5,
		// surface 1200x720, left 40, top 0.
		s.magnification = Math.min(dm.widthPixels / (float)CanvasWidth, dm.heightPixels / (float)CanvasHeight);
		s.surfaceWidth = Math.round(CanvasWidth * s.magnification);
		s.surfaceHeight = Math.round(CanvasHeight * s.magnification);
		s.left = (dm.widthPixels - s.surfaceWidth) / 2;
		s.top = (dm.heightPixels - s.surfaceHeight) / 2;
		return s;
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		// Removing first keeps a resume from queuing a second loop.
		handler.removeCallbacks(frame);
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		running = false;
		handler.removeCallbacks(frame);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		tmediaplayer.stopall(true);
		super.onDestroy();
	}

	/**
	 * One frame: the open panel or the phase's part, then the canvas.
	 */
	void tick() {
		currentTime = SystemClock.uptimeMillis();
		// Only one of log, tweet view or phase runs in a frame; save/load, config and a movie hold
		// the phase. The canvas and keys tick every frame.
		if (tlog.getVisible()) {
			tlog.tick();
		} else if (tTwitterView.getVisible()) {
			tTwitterView.tick();
		} else if (!tSaveLoad.getVisible() && !tconfig.getVisible() && !tmovie.getVisible()) {
			tickPhase();
		}
		tCanvasDelta.tick();
		if (tStaffRoll.getVisible()) {
			tCanvasDelta.invalidate();
		}
		tKey.tick();
	}

	private void tickPhase() {
		// what #delay queued runs on time while waits and choices hold the script
		tScript.tickDelay(currentTime);
		switch (phase) {
		case 1:
			// Start runs once; the title then ticks in PhaseTitle.
			ttitlemenu.start(TTitleMenu.ModeNormal);
			phase = PhaseTitle;
			break;
		case 5:
			ttitlemenu.start(TTitleMenu.ModeMemoryMode);
			phase = PhaseTitle;
			break;
		case PhaseTitle:
			ttitlemenu.tick(tKey);
			break;
		case 31:
			tMap.tick(tKey);
			break;
		case 32:
			// The map ends only after its wipe is done.
			if (!tCanvasDelta.isWipe()) {
				tMap.end();
			}
			break;
		case 33:
			tGeneralMap.tick(tKey);
			break;
		case 40:
			tScript.loadInitialScript();
			phase = PhaseScript;
			break;
		case 43:
			// the script that the status names, from its line
			ScriptStatus status = localdata.script.getStatus();
			if (tScript.nextScript(status.getName(), status.getCounter())) {
				phase = PhaseScript;
			} else {
				// A script that cannot be loaded leaves the game at the title.
				cleanScript();
				phase = 1;
			}
			break;
		case 44:
			setMemorymodeFlag(true);
			if (tScript.nextScript(memoryScriptFile, memoryLabelName)) {
				phase = PhaseScript;
			} else {
				cleanScript();
				// Back to the memory-mode title, not the normal one.
				phase = 5;
			}
			break;
		case 45:
			phase = PhaseScript;
			break;
		case 46:
			tSelect.destroy();
			phase = PhaseScript;
			break;
		case 47:
			tickFetch();
			break;
		case 51:
			// wait: a tap or skipping ends it early
			if (System.currentTimeMillis() >= tScript.scriptWaitTimer || isSkip() || isTap()) {
				tKey.clear();
				phase = PhaseScript;
			}
			break;
		case 52:
			// wait2: always the whole time
			if (System.currentTimeMillis() >= tScript.scriptWaitTimer) {
				phase = PhaseScript;
			}
			break;
		case PhaseScript:
			tickScript();
			break;
		}
		// BACK has no use outside the title and its modes
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			tKey.clearKeyCode();
		}
	}

	/**
	 * Phase 47: the chosen script is fetched from the game's server, then the pushed phase loads
	 * it from its first line; without it the game goes to the title.
	 */
	private void tickFetch() {
		if (!fetching) {
			// The first call sends the request and returns; later frames poll for the result.
			fetching = true;
			tHttp.get("script/" + localdata.script.getStatus().getName() + ".src");
			return;
		}
		int result = tHttp.getResult();
		if (result == THttp.ResultBusy) {
			return;
		}
		fetching = false;
		if (result == THttp.ResultDone) {
			localdata.script.getStatus().setCounter(0);
			phase = phaseStack;
		} else {
			cleanScript();
			phase = 1;
		}
	}

	private boolean isTap() {
		return tKey.getStatus() == TKey.Released;
	}

	/**
	 * Phase 50: the script runs while nothing holds it.
	 */
	private void tickScript() {
		// Holds are checked in this order: message, tap wait, voice, sound on channel 1, wipe or
		// staff roll. Skip ends the tap, voice and sound waits at once.
		if (tMessage.isBusy()) {
			tickMessage();
			return;
		}
		if (keyWait) {
			if (!isTap() && !isSkip()) {
				return;
			}
			// The tap is used up, so it does not also advance the next message.
			tKey.clear();
			keyWait = false;
			tMessage.meswin.setKeyWaitEx(false);
		}
		if (voiceWait) {
			if (tmediaplayer.isPlayingVoice() && !isSkip()) {
				return;
			}
			voiceWait = false;
		}
		if (seWait) {
			if (tmediaplayer.isPlaying(1) && !isSkip()) {
				return;
			}
			seWait = false;
		}
		if (tCanvasDelta.isWipe() || tStaffRoll.getVisible()) {
			return;
		}
		tScript.tick(currentTime);
		// The next message waits its full auto delay again.
		autoTime = 0;
	}

	/**
	 * A message is typed or waits: a tap completes it, then goes on; skip goes on at once; auto
	 * goes on a while after the text and its voice are done. A tap stops skip and auto.
	 */
	private void tickMessage() {
		if (isTap()) {
			// Used up here, so the same tap does not reach the script.
			tKey.clear();
			if (skipFlag || autoFlag) {
				setSkipFlag(false);
				setAutoFlag(false);
			} else {
				nextMessage();
			}
		} else if (skipFlag) {
			// Skip finishes every pending message in one frame.
			while (tMessage.isBusy()) {
				nextMessage();
			}
		} else if (autoFlag && !tMessage.isTyping() && !tmediaplayer.isPlayingVoice()) {
			// 0 means not started: the delay counts from the first frame with the text typed and
			// the voice done. At auto speed 1 that is 2000 ms.
			if (autoTime == 0) {
				autoTime = currentTime;
			} else if (currentTime - autoTime >= AutoDelay[globaldata.environment.getAutoSpeed()]) {
				nextMessage();
				autoTime = 0;
			}
		}
	}

	private void nextMessage() {
		// Read before the tap: a tap while typing only completes the text, and the voice is cut
		// only when the tap ends the message.
		boolean typing = tMessage.isTyping();
		tMessage.tap();
		if (!typing && !tMessage.isBusy()) {
			if (globaldata.environment.getVoiceCut()) {
				tmediaplayer.stop(TMediaPlayer.ChannelVoice, true);
			}
			localdata.script.setVoice(null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Screen to canvas coordinates. With magnification 1.5 and left 40, x 640 gives (640 - 40)
		// / 1.5 = 400.
		int x = (int)((event.getX() - tScreenStatus.left) / tScreenStatus.magnification);
		int y = (int)((event.getY() - tScreenStatus.top) / tScreenStatus.magnification);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tKey.down(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			tKey.move(x, y);
			break;
		case MotionEvent.ACTION_UP:
			tKey.up(x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			tKey.cancel();
			break;
		}
		// Every touch is consumed, including those outside the canvas.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// BACK closes the topmost panel first. Otherwise it goes to tKey for the title and its
		// modes, and tickPhase drops it elsewhere.
		if (tlog.getVisible()) {
			tlog.hide();
		} else if (tTwitterView.getVisible()) {
			tTwitterView.back(null);
		} else if (tSaveLoad.getVisible()) {
			tSaveLoad.hide();
		} else if (tconfig.getVisible()) {
			tconfig.hide();
		} else {
			tKey.setKeyCode(keyCode);
		}
		// True for every BACK, so the default handling never finishes the activity.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MenuLog, Menu.NONE, "Log");
		menu.add(Menu.NONE, MenuSkip, Menu.NONE, "Skip");
		menu.add(Menu.NONE, MenuAuto, Menu.NONE, "Auto");
		menu.add(Menu.NONE, MenuSave, Menu.NONE, "Save");
		menu.add(Menu.NONE, MenuLoad, Menu.NONE, "Load");
		menu.add(Menu.NONE, MenuConfig, Menu.NONE, "Config");
		menu.add(Menu.NONE, MenuTweet, Menu.NONE, "Tweet");
		menu.add(Menu.NONE, MenuTitle, Menu.NONE, "Title");
		return true;
	}

	/**
	 * The game menu opens only while the script runs with it enabled and no panel or movie is open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// False keeps the menu from showing.
		return gameMenuEnabled && phase == PhaseScript && !tlog.getVisible() && !tTwitterView.getVisible()
				&& !tSaveLoad.getVisible() && !tconfig.getVisible() && !tmovie.getVisible();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MenuLog:
			tlog.show();
			return true;
		case MenuSkip:
			setSkipFlag(true);
			return true;
		case MenuAuto:
			setAutoFlag(true);
			return true;
		case MenuSave:
			tSaveLoad.showSave(6);
			return true;
		case MenuLoad:
			tSaveLoad.showLoad(6);
			return true;
		case MenuConfig:
			tconfig.show();
			return true;
		case MenuTweet:
			tTwitterView.showTwitterView();
			return true;
		case MenuTitle:
			// Audio stops before the state is cleared; phase 1 restarts the title on the next
			// frame.
			tmediaplayer.stopall(true);
			cleanScript();
			setPhase(1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	/**
	 * Keeps the current phase for the fetch (phase 47) to return to.
	 */
	public void setPhaseStack() {
		phaseStack = phase;
	}

	public void setInitScriptTick() {
		phase = PhaseScript;
	}

	public void setSkipFlag(boolean flag) {
		skipFlag = flag;
		if (flag) {
			autoFlag = false;
		}
		// Skip and auto never hold together: icon 1 is skip, 2 is auto, 0 is neither.
		tCanvasDelta.setIconMode(skipFlag ? 1 : autoFlag ? 2 : 0);
	}

	public boolean getSkipFlag() {
		return skipFlag;
	}

	public void setAutoFlag(boolean flag) {
		autoFlag = flag;
		// Auto always waits a full delay after it is switched on.
		autoTime = 0;
		if (flag) {
			skipFlag = false;
		}
		tCanvasDelta.setIconMode(skipFlag ? 1 : autoFlag ? 2 : 0);
	}

	public boolean getAutoFlag() {
		return autoFlag;
	}

	public boolean isSkip() {
		return skipFlag;
	}

	public void setGameMenuEnabled(boolean flag) {
		gameMenuEnabled = flag;
	}

	public void setMesOffFlag(boolean flag) {
		mesOffFlag = flag;
	}

	public boolean isMesOffFlag() {
		return mesOffFlag;
	}

	public void setMemorymodeFlag(boolean flag) {
		memorymodeFlag = flag;
	}

	public boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}

	/**
	 * Choices are recorded in the select flags except when memory mode replays a scene.
	 */
	public boolean isSelectFlag() {
		return !memorymodeFlag;
	}

	public void startKeyWait() {
		keyWait = true;
	}

	public void startVoiceWait() {
		voiceWait = true;
	}

	public void startSEWait() {
		seWait = true;
	}

	/**
	 * Clears the running game's screen and state, before the title or a new start.
	 */
	public void cleanScript() {
		tScript.clearDelay();
		tCanvasDelta.clearLayers();
		tCanvasDelta.invalidate();
		setSkipFlag(false);
		setAutoFlag(false);
		setMesOffFlag(false);
		setMemorymodeFlag(false);
		// With fetching cleared, the next phase 47 sends a new request instead of polling the
		// cancelled one.
		tHttp.cancel(false);
		fetching = false;
		keyWait = false;
		voiceWait = false;
		seWait = false;
		tMap.hide();
		tGeneralMap.hide();
		setGameMenuEnabled(false);
		tStaffRoll.hide();
		tSelect.destroy();
		tMessage.meswin.setVisible(false);
		tMessage.meswin.setMode(0);
		tMessage.meswin.setKeyWaitEx(false);
		tMessage.meswin.clearString();
		// with no text left, this ends the message's tap-wait
		tMessage.tap();
		tCanvasDelta.stopMessageWindowShake();
		localdata.script.setMessage("");
		localdata.script.setMessageMode(0);
		localdata.script.setVoice(null);
		tlog.clear();
		tCanvasDelta.clearCamera();
	}

	public void avgFinish() {
		finish();
	}

	/**
	 * Asks the store whether the game was bought and keeps the answer.
	 */
	public void avgAuthentication() {
		authentication.bought = LicenseCheck.isBought(this);
		authentication.save();
	}

	/**
	 * 0 the title, 1 the message, 2 and 3 the button captions of the purchase dialog.
	 */
	public String getStoreDlgMessage(int index) {
		// An index outside the array throws.
		return getResources().getStringArray(R.array.store_dialog)[index];
	}

	public String getStoreURL() {
		return getString(R.string.store_url);
	}

	public String getBuyURL() {
		return getString(R.string.buy_url);
	}
}

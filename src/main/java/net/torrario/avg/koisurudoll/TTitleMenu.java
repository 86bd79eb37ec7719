/*
 * Runs the game's title screen. The constructor parses listtitle.txt into menu sets, offsets,
 * background images, BGM and SE lists. initialize picks one entry from each list by global flags
 * and builds the buttons. tick then drives a phase machine: a one-time download check, the BGM
 * start, and per-frame touch handling that dispatches to game start, load, config or the CG, BGM
 * and memory sub-screens, resuming when those return. render draws the current page. The expected
 * order is construct once, call start or restart, then call tick and render each frame.
 */
package net.torrario.avg.koisurudoll;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {
	// メインデータ
	private Avg avg;
	/**
	 * Title BGM file name, picked in initialize with ".snd" appended; PLoadBGM plays it on the BGM
	 * channel.
	 */
	private String bgm;
	private String se;
	// フェイズ制御
	private int phase;
	/**
	 * Values of phase. -1 matches no case, so tick does nothing until the stop dialog's callback
	 * sets PEnd.
	 */
	private static final int PNone              = 0;  // 未初期化
	private static final int PInitialize        = 1;  // 初期化
	private static final int PCheckDownLoad     = 2;  // DLファイルがＤＬされたかチェック
	private static final int PCheckDownLoadWait = 3;  // DLファイルがＤＬされてるのを待つ
	private static final int PLoadBGM           = 4;  // BGMをロード
	private static final int PTick              = 5;  // 通常通り
	private static final int PTick2             = 6;
	private static final int PTickCGMode        = 7;  // CGモードを表示中
	private static final int PTickBGMMode       = 8;  // BGMモードを表示中
	private static final int PTickMemoryMode    = 9;  // メモリーモードを表示中
	private static final int PEnd               = 10; // 終了する
	// 表示モード
	public final static int ModeNormal     = 0;    // 通常（終了した場合とかはこのモード）
	/**
	 * start stores its argument in mode unless mode is already ModeStart1. The PTick phase turns
	 * ModeMemoryMode into a reopened memory mode and resets ModeStart1 to normal.
	 */
	public final static int ModeMemoryMode = 1;    // メモリーモードから戻ってきた状態
	public final static int ModeStart1     = 2;    // プロローグから開始(各シーンからの戻り)
	private int mode;
	// ビットマップ
	private TVIEW tview;
	/**
	 * Set after the first PInitialize pass, so the download check runs once per instance and later
	 * initializations go straight to PLoadBGM.
	 */
	private boolean checkDownLaod = false; // DLファイルをチェックしたか
	private Bitmap bg = null;         // 背景
	private Bitmap tryal = null;      // 体験版画像
	// ゲームシステム
	private int selected;
	/**
	 * Current menu page: 0 by default, 1 after Extra. checkButton shows only buttons whose
	 * configured page equals it.
	 */
	private int page;
	private boolean playVoice;
	/**
	 * -1 means entry 0 of the matching list; otherwise the value of that global flag is the list
	 * index, so it must stay below the list size.
	 */
	private int flagMenu = -1, flagImage = -1, flagBGM = -1, flagSE = -1;
	// listtitle.txtの設定を保持するリスト
	private List<MenuStatus[]> listMenu;
	/**
	 * Parallel with listMenu: each [menu] section appends one slot array and one offset, and the
	 * offset is added to every button of that section.
	 */
	private List<TPoint> listOffset;
	private List<String> listImage;
	private List<String> listBGM;
	private List<String> listSE;
	// リソース
	private TMenu[] items;                                          // 選択項目
	/**
	 * Menu ids double as slot indices into MenuStatus arrays, items, title menu flags and
	 * getFlagName's table, and keyAction returns them.
	 */
	public final static int MenuStart        = 0;
	public final static int MenuContinue     = 1;
	public final static int MenuCGMode       = 2;
	public final static int MenuBGMMode      = 3;
	public final static int MenuMemoryMode   = 4;
	public final static int MenuConfig       = 5;
	public final static int MenuSite         = 6;
	public final static int MenuEnd          = 7;
	public final static int MenuExtra        = 8;
	public final static int MenuReturn       = 9;
	public final static int MenuStart1       = 10;
	public final static int MenuStart2       = 11;
	public final static int MenuStart3       = 12;
	public final static int MenuStart4       = 13;
	public final static int MenuBufferCount = 14;

	/**
	 * Names follow the Menu constant order, so type 3 gives "BGMMode". type 14 or above gives
	 * null, and a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public String getFlagName(int type) {
		String[] names = {"Start","Continue","CGMode","BGMMode","MemoryMode","Config",
				"Site","End","Extra","Return","Start1","Start2","Start3","Start4"
		};
		if (type < names.length) {
			return names[type];
		}
		return null;
	}

	/**
	 * Context must be the Avg activity, or the cast throws. Sections may repeat; every [menu]
	 * header starts a new menu set.
	 */
	TTitleMenu(Context context){
		avg = (Avg)context;
		phase = PNone;
		playVoice = true;
		tview = new TVIEW();

		listMenu = new ArrayList<MenuStatus[]>();
		listOffset = new ArrayList<TPoint>();
		listImage = new ArrayList<String>();
		listBGM = new ArrayList<String>();
		listSE = new ArrayList<String>();

		List<String> lines = avg.tstorage.loadText("listtitle.txt");
		// Local section state, not the field; it starts at [flag] (0), so lines before any header
		// are read as flag settings.
		int mode = 0;
		for (int i=0; i<lines.size(); i++) {
			String t = lines.get(i).trim();
			// Blank lines and lines starting with ';' are skipped.
			if ((t.length() == 0)||(';'==t.charAt(0))) {
				continue;
			}
			if ("[flag]".equals(t)) {
				mode = 0;
			} else if ("[menu]".equals(t)){
				listMenu.add(new MenuStatus[MenuBufferCount]);
				listOffset.add(new TPoint());
				mode = 1;
			} else if ("[image]".equals(t)) {
				mode = 2;
			} else if ("[bgm]".equals(t)) {
				mode = 3;
			} else if ("[se]".equals(t)) {
				mode = 4;
			} else {
				// Every non-header line needs a ':'; without one, indexOf gives -1 and substring
				// throws.
				int ci = t.indexOf(':');
				String command = t.substring(0, ci);
				String arg = t.substring(ci+1).trim();
				switch (mode) {
				case 0: // [flag]
					if ("menu".equals(command)) {
						flagMenu = Integer.parseInt(arg);
					} else if ("image".equals(command)) {
						flagImage = Integer.parseInt(arg);
					} else if ("bgm".equals(command)) {
						flagBGM = Integer.parseInt(arg);
					} else if ("se".equals(command)) {
						flagSE = Integer.parseInt(arg);
					}
					break;
				case 1: // [menu]
					if ("start".equals(command)) {
						// A [menu] header must come before menu entries, otherwise
						// listMenu.size()-1 is -1 and get throws.
						setTMenu(listMenu.size()-1,MenuStart,arg);
					}else if ("continue".equals(command)) {
						setTMenu(listMenu.size()-1,MenuContinue,arg);
					}else if ("cgmode".equals(command)) {
						setTMenu(listMenu.size()-1,MenuCGMode,arg);
					}else if ("bgmmode".equals(command)) {
						setTMenu(listMenu.size()-1,MenuBGMMode,arg);
					}else if ("memorymode".equals(command)) {
						setTMenu(listMenu.size()-1,MenuMemoryMode,arg);
					}else if ("config".equals(command)) {
						setTMenu(listMenu.size()-1,MenuConfig,arg);
					}else if ("site".equals(command)) {
						setTMenu(listMenu.size()-1,MenuSite,arg);
					}else if ("end".equals(command)) {
						setTMenu(listMenu.size()-1,MenuEnd,arg);
					}else if ("extra".equals(command)) {
						setTMenu(listMenu.size()-1,MenuExtra,arg);
					}else if ("return".equals(command)) {
						setTMenu(listMenu.size()-1,MenuReturn,arg);
					}else if ("start1".equals(command)) {
						setTMenu(listMenu.size()-1,MenuStart1,arg);
					}else if ("start2".equals(command)) {
						setTMenu(listMenu.size()-1,MenuStart2,arg);
					}else if ("start3".equals(command)) {
						setTMenu(listMenu.size()-1,MenuStart3,arg);
					}else if ("start4".equals(command)) {
						setTMenu(listMenu.size()-1,MenuStart4,arg);
					}else if ("offset".equals(command)) {
						// For example "offset:20,-10" shifts each button of this set by (20,-10).
						// With fewer than two values the default TPoint stays.
						String[] params = arg.split(",");
						if (params.length >= 2) {
							listOffset.set(listOffset.size()-1,
								new TPoint(Integer.parseInt(params[0]), Integer.parseInt(params[1])));
						}
					}
					break;
				case 2: // [image]
					listImage.add(arg);
					break;
				case 3: // [bgm]
					listBGM.add(arg);
					break;
				case 4: // [se]
					listSE.add(arg);
					break;
				}
			}
		}
	}
	/**
	 * The argument is "file,page,x,y[,flag]", and at least four fields are required.
	 * "btn,0,100,200,true" yields page 0 at (100,200) with flag set; a fifth field other than
	 * "true" leaves flag false.
	 */
	private void setTMenu(int listMenuIndex, int type, String str) {
		String params[] = str.split(",");
		boolean flag = false;
		if (params.length >= 5) {
			flag = params[4].trim().equals("true");
		}
		listMenu.get(listMenuIndex)[type] =
			new MenuStatus(params[0].trim(),
					Integer.parseInt(params[1].trim()),
					Integer.parseInt(params[2].trim()),
					Integer.parseInt(params[3].trim()),
					flag);
	}


	/**
	 * When mode is already ModeStart1, cursor, page and selection are kept and the argument is
	 * ignored, so the title returns where it was left.
	 */
	public void start(int mode){
		if(this.mode == ModeStart1){
		}else{
			tview.cursor = 0;
			tview.page = 0;
			selected = -1;
			page = 0;
			this.mode = mode;
		}
		initialize();
	}

	public void restart(){
		initialize();
	}

	/**
	 * Rebuilds buttons, background and BGM choice from the current global flags, resets script,
	 * flags and log, and sets phase to PInitialize. Because of this, restart and start both fully
	 * refresh the screen.
	 */
	public void initialize(){
		// フラグからどのメニューセットを使うか選択する
		if(bg != null){
			bg.recycle();
		}
		this.items = null;
		System.gc();
		this.items = new TMenu[MenuBufferCount];
		// The menu set index is a flag value read at this moment; checkButton re-reads it on every
		// call.
		int indexMenu = flagMenu == -1 ? 0 : avg.globaldata.flags.getGlobalFlag(flagMenu);
		MenuStatus[] menu = listMenu.get(indexMenu);
		TPoint offset = listOffset.get(indexMenu);
		for (int i=0; i<MenuBufferCount; i++) {
			if (menu[i] != null) {
				// A slot whose config ends in "true" is unlocked permanently here. Slots whose
				// title menu flag is never set stay hidden and unclickable.
				if (menu[i].flag) {
					avg.globaldata.flags.setTitleMenuFlag(i, true);
				}
				// Button position is config plus set offset; for example x 100 with offset 20
				// draws at 120.
				items[i] = new TMenu(avg.tstorage.loadImage(menu[i].file),
								   menu[i].x + offset.x,
								   menu[i].y + offset.y);
			}
		}
		if(bg != null){
			bg.recycle();
			bg = null;
		}
		bg = avg.tstorage.loadImage(
				listImage.get(flagImage == -1 ? 0 : avg.globaldata.flags.getGlobalFlag(flagImage)));
		avg.tmediaplayer.stopall(true);
		bgm = listBGM.get(flagBGM == -1 ? 0 : avg.globaldata.flags.getGlobalFlag(flagBGM));
		bgm += ".snd";

		// ランダムフレーズ再生
		String title = String.format("sys_title_%02d.resogg",(int)(Math.random()*15));
		avg.tmediaplayer.play(1,title,false,1);

		if(tryal==null){
			tryal = avg.tstorage.loadImage("tryal");
		}
		// Persists the title menu flags that were unlocked just above.
		avg.tstorage.saveGlobalData();
		tview.visible = true;
		avg.setGameMenuEnabled(false);
		avg.memoryScriptFile = null;
		avg.memoryLabelName = null;
		avg.localdata.script.initialize();
		avg.localdata.flags.initialize();
		avg.tlog.clear();
		phase = PInitialize;
	}

	public void hide(){
		if(this.tview != null) tview.visible = false;
	}

	/**
	 * Called every frame. The save/load screen, when visible, takes all input and freezes the
	 * phase.
	 */
	public void tick(TKey key){
		if (avg.tSaveLoad.getVisible()) {
			return;
		}
		switch(phase){
		case PInitialize:
			avg.tCanvasDelta.setWipe("fade", 1000);
			avg.tCanvasDelta.invalidate();
			// Both branches end in PLoadBGM unless a download is started, which diverts to
			// PCheckDownLoad.
			if (checkDownLaod) {
				phase = PLoadBGM;
			} else {
				phase = PLoadBGM;
				boolean bought = avg.authentication.bought;
				// With downloads disabled the stored download state is forced to 2 and treated as
				// bought, so no download starts.
				if (avg.settings.downloadDisabled) {
					bought = true;
					avg.globaldata.environment.setDownloadedFiles(2);
				} else {
					XmlResourceParser xml = avg.getResources().getXml(R.xml.xml_downloadfiles2);
					try {
						for (int eventType = xml.getEventType();
							eventType != XmlPullParser.END_DOCUMENT;
							eventType = xml.next()) {
							if (eventType != XmlPullParser.START_TAG) {
								continue;
							}
							// Bought copies check the "file" tags and trial copies the "trial"
							// tags. The first missing file sets the stored state to 0 and stops
							// the scan. Parse errors are swallowed and leave the stored state
							// unchanged.
							if (xml.getName().equals(bought ? "file" : "trial")) {
								if (!avg.tstorage.checkFile(xml.nextText())) {
									avg.globaldata.environment.setDownloadedFiles(0);
									break;
								}
							}
						}
					} catch (IOException e1) {
					} catch (XmlPullParserException e1) {
					}
					xml.close();
				}
				// Bought copies download whenever the state is not 2; trial copies download only
				// when it is 0.
				int downLoaded = avg.globaldata.environment.getDownloadedFiles();
				if (bought) {
					if (downLoaded != 2) {
						avg.tDownloadFiles2.start(true);
						phase = PCheckDownLoad;
					}
				} else {
					if (downLoaded == 0) {
						avg.tDownloadFiles2.start(false);
						phase = PCheckDownLoad;
					}
				}
			}
			// Set even when a download was started, so returning to PInitialize never repeats the
			// check.
			checkDownLaod = true;
			break;
		case PCheckDownLoad:
			if (!avg.tDownloadFiles2.isBusy()) {
				// A stopped download ends the game after the dialog.
				if (avg.tDownloadFiles2.getResult() == TDownloadFiles2.ResultStopped) {
					// ダウンロードを中断した場合
					// ダイアログ表示
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(avg);
					alertDialogBuilder.setMessage("処理を中断しました\nゲームを終了します");
					alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							phase = PEnd;
						}
					});
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface arg0) {
							phase = PEnd;
						}
					});
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					// The dialog's button and cancel callbacks both move on to PEnd, which
					// finishes the activity.
					phase = -1; //処理待ち
				} else {
					phase = PLoadBGM;
				}
			}
			break;
		case PLoadBGM:
			// Reached after startup, downloads and on return from BGM or memory mode, so the title
			// BGM restarts each time.
			avg.tmediaplayer.play(TMediaPlayer.ChannelBGM,bgm,true,0);
			if(se != null) avg.tmediaplayer.play(1,se,false,1);
			phase = PTick;
			break;
		case PTick:
			// A return from a memory scene reopens memory mode at once, before any input is read.
			if (mode == ModeMemoryMode) {// MemoryModeから戻ってきたのか
				mode = ModeNormal;
				avg.tmemorymode.show();
				phase = PTickMemoryMode;
				break;
			}
			if (mode == ModeStart1) {// プロローグから開始状態にするのか
				mode = ModeNormal;
			}

			// Back on the Extra page returns to page 0; on the main page it exits the game.
			if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (page == 1) {
					page = 0;
					avg.tCanvasDelta.setWipe("fade", 0);
				} else {
					avg.avgFinish();
				}
			} else {
				// keyAction returns a Menu id only on release over a focused button; otherwise -1.
				switch(keyAction(key)){
				case -1: break;
				case MenuStart: // 最初から
					avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM,true);
					bg = null;
					tview.visible = false;
					avg.cleanScript();
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(40);
					break;
				case MenuContinue: // 続きから
					avg.tSaveLoad.showLoad(6);
					break;
				case MenuCGMode: // ＣＧモード
					avg.tcgmode.show();
					phase = PTickCGMode;
					break;
				case MenuBGMMode: // ＢＧＭモード
					avg.tbgmmode.show();
					phase = PTickBGMMode;
					break;
				case MenuMemoryMode: // メモリーモード
					avg.tmemorymode.show();
					phase = PTickMemoryMode;
					break;
				case MenuConfig: // 設定
					avg.tconfig.show();
					break;
				case MenuSite: // 購入ページ
					showPurchaseDialog();
					break;
				case MenuEnd: // 終了
					avg.avgFinish();
					break;
				case MenuExtra: // Extra
					page = 1;
					break;
				case MenuReturn: // Return
					page = 0;
					break;
				case MenuStart1:
					avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM,true);
					bg = null;
					tview.visible = false;
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.cleanScript();
					avg.setPhase(40);
					break;
				// Unlike the other starts, this resets the engine state step by step instead of
				// calling cleanScript, and leaves the title BGM playing.
				case MenuStart2:
					bg = null;
					tview.visible = false;
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.tScript.clearDelay();
					avg.tCanvasDelta.clearLayers();
					avg.tCanvasDelta.invalidate();
					avg.setSkipFlag(false);
					avg.setAutoFlag(false);
					avg.tCanvasDelta.setIconMode(0);
					avg.setMesOffFlag(false);
					avg.setMemorymodeFlag(false);
					avg.tHttp.cancel(false);
					avg.tMap.hide();
					avg.tGeneralMap.hide();
					avg.setGameMenuEnabled(false);
					avg.tStaffRoll.hide();
					avg.tSelect.destroy();
					avg.tMessage.meswin.setVisible(false);
					// クリックウェイト解除
					avg.tMessage.meswin.setMode(0);
					avg.tMessage.meswin.setKeyWaitEx(false);
					avg.tCanvasDelta.stopMessageWindowShake();
					avg.localdata.script.setMessage("");
					avg.localdata.script.setMessageMode(0);
					avg.localdata.script.setVoice(null);
					avg.tlog.clear();
					avg.tCanvasDelta.clearCamera();
					avg.tScript.loadScript(avg.settings.startupScript01);
					avg.setPhase(45);
					break;
				case MenuStart3:
					avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM,true);
					bg = null;
					tview.visible = false;
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.cleanScript();
					avg.tScript.loadScript(avg.settings.startupScript02);
					avg.setPhase(45);
					// Makes the next start() keep the current cursor and page.
					mode = ModeStart1;
					break;
				case MenuStart4:
					avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM,true);
					bg = null;
					tview.visible = false;
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.cleanScript();
					avg.tScript.loadScript(avg.settings.startupScript03);
					avg.setPhase(45);
					mode = ModeStart1;
					break;
				}
			}
			break;
		case PTickCGMode:
			if (!avg.tcgmode.tick(key)){
				phase = PTick;
			}
			break;
		case PTickBGMMode:
			if (!avg.tbgmmode.tick(key)){
				// Going back through PLoadBGM restarts the title BGM after BGM mode has played
				// other tracks.
				phase = PLoadBGM;
				playVoice = false;
			}
			break;
		case PTickMemoryMode:
			if (!avg.tmemorymode.tick(key)){
				// A non-null memoryScriptFile means a scene was picked, so control passes to the
				// game phase; otherwise the title resumes.
				if(avg.memoryScriptFile != null){
					avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(44);
					bg = null;
					tview.visible = false;
					playVoice = false;
				}else{
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;
		case PEnd:
			avg.avgFinish();
			break;
		}
		// The back key is cleared after this tick so it does not carry over to the next frame.
		if(key.getKeyCode() == KeyEvent.KEYCODE_BACK){
			key.setKeyCode(0);
		}
	}

	/**
	 * Button state machine. Press focuses the first eligible button under the touch, drag keeps
	 * focus only while both the down and current points sit on it, and release returns the focused
	 * id. Eligible buttons are unlocked and on the current page.
	 */
	private int keyAction(TKey key){
		int status = key.getStatus();
		if(status == TKey.Pressed){
			//未選択時
			TPoint p = key.getDownPoint();
			for (int i=0; i<items.length; i++) {
				if (items[i] == null) continue;
				if (avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
					if (p != null) {
						if (items[i].checkPos(p.x, p.y)) {
							items[i].setFocused(true);
							break;
						}
					}
				}
			}
		}else if((status == TKey.Released)||(status == 5)||(status==6)){
			//押した後
			int selected = -1;
			for (int i=0; i<items.length; i++) {
				if (items[i] == null) continue;
				if (avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
					if(items[i].getFocused()) selected = i;
					items[i].setFocused(false);
				}
			}
			// Clearing the key after release keeps the same click from firing again on the next
			// frame.
			key.clear();
			key.clearKeyCode();
			return selected;
		}else if((status == TKey.Held)||(status == TKey.Dragged)){
			//ドラッグ
			TPoint d = key.getDownPoint();
			TPoint c = key.getCurrentPoint();
			for (int i=0; i<items.length; i++) {
				if (items[i] == null) continue;
				if (avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
					if ((d == null)||(c == null)) {
						items[i].setFocused(false);
					} else {
						// Requiring both points on the button cancels the choice when a drag
						// leaves it.
						if (items[i].checkPos(d.x, d.y) && items[i].checkPos(c.x, c.y)) {
							items[i].setFocused(true);
						} else {
							items[i].setFocused(false);
						}
					}
				}
			}
		}else if(status == TKey.Cancelled){
			//ドラッグ中にフォーカスを外す
			TPoint p = key.getDownPoint();
			for (int i=0; i<items.length; i++) {
				if (items[i] == null) continue;
				if (avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
					// A cancelled touch that began on a button is consumed, and focus is dropped
					// on all eligible buttons.
					if (p != null &&items[i].checkPos(p.x, p.y)) {
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
		}
		return -1;
	}
	/**
	 * Needs listMenu's slot i to be non-null in the set chosen by the current flag, or
	 * menu[i].page throws.
	 */
	private boolean checkButton(int i) {
		int indexMenu = flagMenu == -1 ? 0 : avg.globaldata.flags.getGlobalFlag(flagMenu);
		return (listMenu.get(indexMenu)[i].page == page);
	}

	/**
	 * Buttons are drawn only when unlocked and on the current page, matching the set that
	 * keyAction accepts clicks from.
	 */
	public void render(Canvas c){
		if(tview.visible == true){
			if(bg != null) TF.DrawBitmap(c,bg,0,0);
			else c.drawRGB(0,0,0);
			if(tryal != null && !avg.authentication.bought){
				TF.DrawBitmap(c, tryal, avg.settings.tryalLogoX, avg.settings.tryalLogoY);
			}
			for (int i=0; i<items.length; i++) {
				if (items[i] == null) continue;
				if (avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
					items[i].render(c);
				}
			}
		}
	}


	/**
	 * Holds the title's visibility, plus a cursor and page that start() resets.
	 */
	class TVIEW{
		boolean visible;
		int cursor;
	    int page;
	}

	/**
	 * One parsed button line: image name, page, position and whether the slot is unlocked at
	 * initialize.
	 */
	class MenuStatus {
		String file;
		int page;
		int x;
		int y;
		boolean flag;
		MenuStatus(String filename, int page, int x, int y, boolean flag) {
			this.file = filename;
			this.page = page;
			this.x = x;
			this.y = y;
			this.flag = flag;
		}
	}

	/**
	 * A title button whose image holds two frames stacked vertically: normal on top, focused
	 * below.
	 */
	class TMenu{
		private Bitmap image;
		private int x,y;
		private boolean visible;
		private boolean focus;

		TMenu(Bitmap image,int x,int y){
			this.image = image;
			this.x = x;
			this.y = y;
			visible = true;
			focus = false;
		}

		public void render(Canvas c){
			if(image != null && visible){
				int w = image.getWidth();
				// For a 200x80 image the button is 200x40, and focus draws source rows 40 to 80
				// instead of 0 to 40.
				int h = image.getHeight()/2;
				int src_x = 0;
				int src_y = 0;
				if(focus){
				src_y = h;
				}
				Rect rs = new Rect(src_x,src_y,src_x+w,src_y+h);
				Rect rd = new Rect(x,y,x+w,y+h);
				c.drawBitmap(image, rs, rd,null);
			}
		}

		public void setPos(int x,int y){
			this.x = x;
			this.y = y;
		}

		public int getX(){
			return this.x;
		}

		public int getY(){
			return this.y;
		}

		/**
		 * The hit box uses the same half height, so clicks match only the drawn frame. It is false
		 * when there is no image.
		 */
		public boolean checkPos(int x,int y){
			boolean check = false;
			if(getVisible() == true){
				if(this.x <= x && x < (this.x+image.getWidth())
						&&
						this.y <= y && y < (this.y+image.getHeight()/2)){
					check = true;
				}
			}
			return check;
		}

		public void setVisible(boolean visible){
			this.visible = visible;
		}

		public boolean getVisible(){
			return (this.visible && image != null);
		}

		/**
		 * A zero-length fade plus invalidate redraws the frame only when focus actually changes.
		 */
		public void setFocused(boolean focused){
			if(this.focus != focused){
				avg.tCanvasDelta.setWipe("fade", 0);
				avg.tCanvasDelta.invalidate();
			}
			this.focus = focused;
		}

		public boolean getFocused(){
			return (this.focus && image != null);
		}
	}


	public int getMode(){
		return this.mode;
	}
	/**
     * 購入ページ開始の選択
     */
    public void showPurchaseDialog(){
        // The positive button opens the store URL and silently ignores a missing handler. The
        // neutral button opens the buy URL, and on failure shows an error dialog whose close or
        // cancel reopens this one.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(avg);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setTitle(avg.getStoreDlgMessage(0));
        alertDialog.setPositiveButton(avg.getStoreDlgMessage(2),
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
        	  try {
        		  Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(avg.getStoreURL()));
	        	  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	  avg.startActivity(intent);
        	  } catch (ActivityNotFoundException e) {}
          }
        });
        alertDialog.setNeutralButton(avg.getStoreDlgMessage(3),
        	      new DialogInterface.OnClickListener() {
        	      @Override
        	      public void onClick(DialogInterface dialog, int whichButton) {
            	  try {
	                  Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(avg.getBuyURL()));
	                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                  avg.startActivity(intent);
            	  } catch (ActivityNotFoundException e) {
                    // Both exits of this error dialog call showPurchaseDialog again, so the user
                    // returns to the purchase choice.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(avg);
                    alertDialog.setIcon(R.drawable.icon);
                    alertDialog.setMessage(R.string.store_execute_error_dialog_message);
                    alertDialog.setPositiveButton(R.string.store_execute_error_dialog_close,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                          showPurchaseDialog();
                        }
                    });
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showPurchaseDialog();
                        }
                    });
                    alertDialog.setCancelable(true);
                    alertDialog.create().show();
            	  }
        	  }
        	});
        alertDialog.setNegativeButton(R.string.purchase_dialog_close,
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // 何もしない
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
              // 何もしない
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }
}

/*
 * Builds and runs a Twitter overlay on an AbsoluteLayout. showTwitterView adds a full-surface
 * RelativeLayout with a top bar that slides down and a bottom bar that slides up. The top bar
 * holds either a login button or the account's icon, names and logout button. The bottom bar holds
 * the text field, a hashtag label and tweet, screenshot and back buttons. One click listener
 * routes the root and each button by view ID and moves the integer phase through its wait states,
 * while tick, called from outside, finishes login and logout by polling TwitterMain's
 * authorization check. Tweets and icon downloads run in AsyncTasks, and closing slides both bars
 * out, deletes any attached screenshot and removes the overlay, leaving phase at STATUSNONE.
 */
package net.torrario.avg.koisurudoll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import net.torrario.avg.framework.twit.TwitterMain;

public class TTwitterView {
	
	public static final int EDIT_TEXT_ID = 6;
	private static final int BUTTONNORMALCOLOR = Color.GREEN;
	// 入力欄の文字サイズ
	public static final int DEFAULT_TEXTSIZE = 16;
	Context context;
	AbsoluteLayout absoluteLayout;
	private Resources res;
	
	// twitterボタン
	public static final int LOGINBUTTON_ID = 1;
	public static final int LOGOUTBUTTON_ID = 2;
	public static final int TWEETBUTTON_ID = 8;
	public static final int SCREENNAME_ID = 3;// テキストフィールド用
	public static final int USERNAME_ID = 4;// テキストフィールド用
	public static final int IMAGEURL_ID = 5;// イメージフィールド用
	public static final int SCREENSHOT_ID = 9;// スクリーンショットボタン用
	public static final int BACKBUTTON_ID = 10;// もどるボタン用
	public static final int HASHTAGVIEW_ID = 7;// ハッシュタグの表示ボタン用
	public static final int MAINVIEW_ID = 11;
	
	private TextView hashtagView;

	/**
	 * Values for phase. Some share numbers with the view IDs above (CLOSEVIEWWAIT and EDIT_TEXT_ID
	 * are both 6), but phase is only compared with these constants and getId only with the ID
	 * constants.
	 */
	public static final int TWEETWAIT = 3;// ツイートボタンを押した時の遷移先
	public static final int BACKWAIT = 4;// 戻るボタンを押した時の遷移先
	public static final int BACKEND = 5;
	public static final int CLOSEVIEWWAIT = 6;
	private static final int HASHTAGCOLOR = 0xff7f7f7f;// TextViewのcolor
	
	public static final int LOGINWAIT = 1;// ログインを押した時の遷移先
	public static final int LOGOUTWAIT = 2;
	public static final int TEXTEDITWAIT = 7;
	public static final int STATUSNONE=0;// 何も状況がない

	private final int FP = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	TScreenStatus tss;
	private ImageButton oauthButton;
	RelativeLayout mainlayout;
	LinearLayout toplayout_back;
	LinearLayout bottomlayout_back;
	RelativeLayout bottomlayout_front;
	RelativeLayout toplayout_front;
	private static final int BACKGROUNDCOLOR = 0xc0000000; //表示しているview背景色
	private Bitmap oauthButtonBitmap;
	private ImageButton tweetButton;
	private ImageButton screenshotButton;
	private ImageButton backButton;
	private EditText edit;
	private int toplayoutW;
	private int toplayoutH;

	private int bottomlayoutW;

	private int bottomlayoutH;

	private ImageView profileimgv;
	/**
	 * Current step of the overlay. onClick ignores every click while it is BACKWAIT, and tick's
	 * result depends on it.
	 */
	private int phase;
	RelativeLayout tweetTextlayout;
	
	ProgressDialog waitDialog;
	TwitterMain twitMain;
	/**
	 * True while a screenshot is attached. It decides whether the tweet gets the app link and
	 * which image the screenshot button shows.
	 */
	private boolean scrflag;
	/**
	 * Name returned by the screenshot capture, used again by scrdelete to remove that file.
	 */
	private String scrpath;
	/**
	 * Path handed to TwitterMain.tweet; reset to empty whenever the screenshot is dropped.
	 */
	private String storage_scrpath;
	private static final int USERNAMECOLOR = Color.WHITE;
	private static final int SCREENNAMECOLOR = 0xffbcbcbc;
	private static final int SCRSHOTFLAGCOLOR = 0xc07f7f7f;
	private TextView userNameText;
	private TextView screenNameText;
	
	public TTwitterView(Context context, AbsoluteLayout absoluteLayout,
			TScreenStatus tss) {

		this.context = context;
		this.absoluteLayout = absoluteLayout;
		this.tss = tss;
		this.storage_scrpath="";
		this.scrflag=false;
		this.res = context.getResources();
		this.phase = STATUSNONE;
		// One TwitterMain is created here and reused each time the overlay is shown again. No
		// views exist until showTwitterView runs.
		twitMain = new TwitterMain(context);
	}
	/**
	 * twitterボタンとか表示させる
	 */
	public void showTwitterView() {

		// layoutを投げる
		mainlayout = new RelativeLayout(context);
		// The overlay covers the surface rectangle from tss, and both bars take their sizes from
		// the same surfaceWidth and surfaceHeight.
		mainlayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				tss.surfaceWidth, tss.surfaceHeight,
				tss.left, tss.top));
		mainlayout.setId(MAINVIEW_ID);
		// Giving the root a listener makes it clickable, so taps on empty overlay space reach the
		// MAINVIEW_ID case instead of the views below.
		mainlayout.setOnClickListener(clicked);
		// Both bars are built before the root is attached, so their slide-in layout animations
		// play on its first layout.
		topLayoutMake();

		bottomLayoutMake();


		absoluteLayout.addView(mainlayout);

	}
	private void hideImeKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}
	public void back(View v) {
		// tick and the tweet callback pass null, so the keyboard is hidden through the text
		// field's window token.
		hideImeKeyboard(v==null?edit:v);
		// Only the first call outside BACKWAIT starts the slide-out and deletes the screenshot;
		// later calls during the close only hide the keyboard.
		if(!(this.phase==BACKWAIT)){
			this.phase=BACKWAIT;
			closeViewAnimation();
			scrdelete();
		}
		
	}
	private void showToast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	/**
	 * layout生成
	 */
	public void topLayoutMake() {
		toplayout_back=new LinearLayout(context);
		toplayout_front = new RelativeLayout(context);
		toplayout_front.setBackgroundColor(BACKGROUNDCOLOR);

		toplayoutW = tss.surfaceWidth;
		// With a 1280x720 surface the top bar is 1280x72.
		toplayoutH = tss.surfaceHeight / 10;
		
		// 認証ボタンの処理
		oauthButton = new ImageButton(context);
		oauthButton.setOnClickListener(clicked);
		oauthButton.setBackgroundColor(Color.TRANSPARENT);
		// When already authorized, login_State fills the bar with the account views instead of the
		// login button.
		if(!twitMain.twitOauthCheck()){
		oauthButton.setId(LOGINBUTTON_ID);

		oauthButtonBitmap = BitmapFactory.decodeResource(res,
				R.drawable.twitter_login);
		int OauthButtonH = tss.surfaceHeight / 11;
		// The login image is scaled to a 6:1 box one eleventh of the surface high; 720/11 = 65
		// gives 390x65.
		int OauthButtonW = OauthButtonH * 6;

		Bitmap dst = Bitmap.createScaledBitmap(oauthButtonBitmap, OauthButtonW,
				OauthButtonH, true);
		
		oauthButton.setImageBitmap(dst);
		
		RelativeLayout.LayoutParams param = 
			new RelativeLayout.LayoutParams(WC,WC);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		toplayout_front.addView(oauthButton,param);
		}else{
			login_State();
		}
		toplayout_back.addView(toplayout_front,
				createParam(toplayoutW, toplayoutH));

		// Each child starts one own height above its place and slides down over 300 ms;
		// closeViewAnimation reverses this.
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		translate.setDuration(300);
		translate.setInterpolator(new AccelerateInterpolator());

		LayoutAnimationController la = new LayoutAnimationController(translate);
		toplayout_back.setLayoutAnimation(la);

		mainlayout.addView(toplayout_back, createParam(toplayoutW,
				toplayoutH));

	}
	/**
	 * bottomlayoutの生成
	 */
	private void bottomLayoutMake() {
		bottomlayout_back=new LinearLayout(context);
		bottomlayout_front=new RelativeLayout(context);
		bottomlayout_front.setBackgroundColor(BACKGROUNDCOLOR);
		
		tweetTextlayout=new RelativeLayout(context);
		
		
		
		bottomlayoutW = tss.surfaceWidth;
		bottomlayoutH = tss.surfaceHeight / 4;
		int padWidth=tss.surfaceWidth/160;
		// Both pads come from surfaceWidth. With 1280x720 the bar is 1280x180 and each pad is
		// 1280/160 = 8.
		int padHeight=tss.surfaceWidth/160;
		
		edit=new EditText(context);
		edit.setId(EDIT_TEXT_ID);
		edit.setGravity(Gravity.TOP);
		hashtagView=new TextView(context);
		int hashtagPad=(int) (15*tss.magnification);
		hashtagView.setPadding(hashtagPad, hashtagPad, hashtagPad, hashtagPad);
		String tag=" "+res.getString(R.string.hash_tag_apl);
		hashtagView.setText(tag, TextView.BufferType.NORMAL);
		hashtagView.setTextColor(HASHTAGCOLOR);
		// Integer division runs before the multiply: 1280/20*12 is 64*12 = 768, and the text
		// height is 720/4 = 180.
		int textWidth=tss.surfaceWidth/20*12;
		int textHeight=tss.surfaceHeight/4;
		edit.setWidth(textWidth);
		edit.setHeight(textHeight);
		hashtagView.setTextSize(DEFAULT_TEXTSIZE);
		edit.setTextSize(DEFAULT_TEXTSIZE);

		// The two pads are subtracted only after the EditText got the full size, so its container
		// is 768-16 by 180-16, that is 752x164.
		textWidth=textWidth-padWidth*2;
		textHeight=textHeight-padHeight*2;
		RelativeLayout.LayoutParams edit_param = new RelativeLayout.LayoutParams(WC,WC);
		tweetTextlayout.addView(edit, edit_param);

		RelativeLayout.LayoutParams hash_param = 
			new RelativeLayout.LayoutParams(WC,WC);
		hash_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		hash_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tweetTextlayout.addView(hashtagView,hash_param);

		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				textWidth,textHeight);
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		bottomlayout_front.addView(tweetTextlayout, param1);

		// Each button box is 3:2 units of one thirteenth of the surface height; 720/13 = 55 gives
		// 165x110. The SCREENSHOT_ID case repeats this math so the swapped image keeps the same
		// size.
		int buttonSize=tss.surfaceHeight/13;
		int buttonWidth=buttonSize*3;
		int buttonHeight=buttonSize*2;
		tweetButton = new ImageButton(context);
		screenshotButton = new ImageButton(context);
		backButton = new ImageButton(context);
		tweetButton.setId(TWEETBUTTON_ID);
		screenshotButton.setId(SCREENSHOT_ID);
		backButton.setId(BACKBUTTON_ID);
		tweetButton.setBackgroundColor(Color.TRANSPARENT);
		screenshotButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		
		Bitmap twitter_01 = BitmapFactory.decodeResource(res,
				R.drawable.twitter_01);
		Bitmap twitter_02 = BitmapFactory.decodeResource(res,
				R.drawable.twitter_02);
		Bitmap twitter_03 = BitmapFactory.decodeResource(res,
				R.drawable.twitter_03);
		
		twitter_01 = Bitmap.createScaledBitmap(twitter_01, buttonWidth,buttonHeight, true);
		tweetButton.setImageBitmap(twitter_01);
		twitter_02 = Bitmap.createScaledBitmap(twitter_02, buttonWidth,buttonHeight, true);
		screenshotButton.setImageBitmap(twitter_02);
		twitter_03 = Bitmap.createScaledBitmap(twitter_03, buttonWidth,buttonHeight, true);
		backButton.setImageBitmap(twitter_03);

		// Buttons chain from the right: back at the parent edge, screenshot LEFT_OF back, tweet
		// LEFT_OF screenshot. The rules rely on the IDs set above.
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
		param4.addRule(RelativeLayout.CENTER_VERTICAL);
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bottomlayout_front.addView(backButton, param4);
		
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				buttonWidth,buttonHeight);
		param3.addRule(RelativeLayout.CENTER_VERTICAL);
		param3.addRule(RelativeLayout.LEFT_OF, BACKBUTTON_ID);
		bottomlayout_front.addView(screenshotButton, param3);

		RelativeLayout.LayoutParams param2 = 
			new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		param2.addRule(RelativeLayout.LEFT_OF, SCREENSHOT_ID);
		bottomlayout_front.addView(tweetButton, param2);

		tweetButton.setOnClickListener(clicked);
		screenshotButton.setOnClickListener(clicked);
		backButton.setOnClickListener(clicked);
		

		bottomlayout_back.addView(bottomlayout_front,
				createParam(bottomlayoutW, bottomlayoutH));

		// Mirror of the top bar: children start one own height below and slide up over 300 ms.
		TranslateAnimation translate2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		translate2.setDuration(300);
		translate2.setInterpolator(new AccelerateInterpolator());

		LayoutAnimationController la2 = new LayoutAnimationController(
				translate2);
		bottomlayout_back.setLayoutAnimation(la2);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				bottomlayoutW,bottomlayoutH);
		// Pinned to the bottom of the root, so the two bars frame the surface with the game
		// visible between them.
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		mainlayout.addView(bottomlayout_back, param);

	}
	private void login_State() {
		// Clearing first detaches oauthButton, so re-adding the same instance at the end does not
		// fail on a view that already has a parent. It also lets tick call this after login to
		// replace the login button.
		toplayout_front.removeAllViews();
		
		screenNameText=new TextView(context);
		userNameText=new TextView(context);
		profileimgv=new ImageView(context);
		screenNameText.setId(SCREENNAME_ID);
		userNameText.setId(USERNAME_ID);
		profileimgv.setId(IMAGEURL_ID);

		// The icon box is square, surfaceHeight/11 per side, the same height as the logout image.
		final int profileimgvH = tss.surfaceHeight / 11;
		final int profileimgvW = profileimgvH;
		
		// 認証ボタンの処理
		oauthButton.setId(LOGOUTBUTTON_ID);

		oauthButtonBitmap = BitmapFactory.decodeResource(res,
				R.drawable.twitter_logout);
		oauthButton.setImageBitmap(oauthButtonBitmap);

		int OauthButtonH = tss.surfaceHeight / 11;
		int OauthButtonW = OauthButtonH * 6;

		Bitmap dst = Bitmap.createScaledBitmap(oauthButtonBitmap, OauthButtonW,
				OauthButtonH, true);
		
		oauthButton.setImageBitmap(dst);

		// user[0] is the screen name, user[1] the user name and user[2] the icon URL. A null user
		// array is caught around the URL step and leaves the names empty.
		String user[]=twitMain.getUserInfo();
		
		// The cached icon.png is tried first; the download runs only when no cached bitmap can be
		// read.
		Bitmap profile=this.getTwitterIcon();
		if(profile!=null){
			profileimgv.setImageBitmap(profile);
		}else{
		
		try {
			final URL imageURL= new URL(user[2]);
			
			// The network read runs off the UI thread, as the tweet does; onPostExecute shows the
			// icon and stores it.
			new AsyncTask<Void, Void, Bitmap>(){
				@Override
				protected Bitmap doInBackground(Void... params){
					try {
						return BitmapFactory.decodeStream(imageURL.openConnection().getInputStream());
					} catch (IOException e) {
						return null;
					}
				}
				@Override
				protected void onPostExecute(Bitmap profile){
					// A failed read or undecodable data gives null, which leaves the icon empty
					// and caches nothing.
					if(profile!=null){
						profileimgv.setImageBitmap(profile);
						setTwitterIcon(profile);
					}
				}
			}.execute();
		} catch (NullPointerException e) {
			e.printStackTrace();
			LogUtil.logv("twittelgoin", "userinfo isnull");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		}

		// Names are set only when user info exists; a cached icon can still show when it does not.
		if(user!=null){
		userNameText.setText(" "+ user[1]);
		userNameText.setTextColor(USERNAMECOLOR);
		screenNameText.setText("　@" + user[0]);
		screenNameText.setTextColor(SCREENNAMECOLOR);
		}

		// Left to right: icon, user name RIGHT_OF the icon, screen name RIGHT_OF the user name,
		// logout image at the right edge.
		RelativeLayout.LayoutParams param1 = 
			new RelativeLayout.LayoutParams(profileimgvW,profileimgvH);
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		toplayout_front.addView(profileimgv, param1);
		
		RelativeLayout.LayoutParams param2 = 
			new RelativeLayout.LayoutParams(WC,WC);
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		param2.addRule(RelativeLayout.RIGHT_OF, IMAGEURL_ID);
		toplayout_front.addView(userNameText, param2);

		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(WC,WC);
		param3.addRule(RelativeLayout.CENTER_VERTICAL);
		param3.addRule(RelativeLayout.RIGHT_OF, USERNAME_ID);
		toplayout_front.addView(screenNameText, param3);
		
		RelativeLayout.LayoutParams param4 = 
			new RelativeLayout.LayoutParams(WC,WC);
		param4.addRule(RelativeLayout.CENTER_VERTICAL);
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toplayout_front.addView(oauthButton, param4);
		
	}

	/**
	 * Shared listener for the root and every button. The whole switch is skipped while phase is
	 * BACKWAIT, so nothing starts during the close animation.
	 */
	private View.OnClickListener clicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!(getPhase()==BACKWAIT))
			switch (v.getId()) {
			case LOGINBUTTON_ID:
				// Without a connected active network the login is refused and phase stays
				// STATUSNONE. Otherwise TwitterMain starts authorization and tick polls until it
				// succeeds.
				if(isConnected(context)){
				phase = LOGINWAIT;
				twitMain.twitOauth();
				}else{
					showToast("インターネットに繋がっておりません");
					phase=STATUSNONE;
				}
				break;
			case LOGOUTBUTTON_ID:// ログアウト
				LogUtil.logv("Button", "ログアウト");
				// Only the phase changes here; tick does the logout work on its next calls.
				phase = LOGOUTWAIT;
				
				break;
			case TWEETBUTTON_ID:
				LogUtil.logv("Button", "投稿する");
				phase = TWEETWAIT;
				String tweet="";
				if(scrflag){
					tweet=" "+res.getString(R.string.app_link);
				}
				// The tweet text is the typed text, then the hashtag label (which starts with a
				// space), then the app link only when a screenshot is attached. An empty text
				// field is refused before the hashtag is counted.
				final String tweettext=edit.getText().toString()+hashtagView.getText().toString()+tweet;

				LogUtil.logv("Button", String.valueOf(tweettext.length()));
				if(!(edit.getText().length()==0)){
					// The dialog stays up until onPostExecute dismisses it, whatever the status.
					waitDialog = new ProgressDialog(context);

				    waitDialog.setMessage("ツイートしています……");

				    // プログレスダイアログのスタイルを設定
				    waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);                  // スピンを指定

				    // プログレスダイアログを表示
				    waitDialog.show();


				AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){
					@Override
					protected Integer doInBackground(Void... params){
                        // 時間のかかる投稿処理をバックグラウンドで行う
						return twitMain.tweet(tweettext,storage_scrpath);

					}
					@Override
					protected void onPostExecute(Integer status){
						// Success closes the whole overlay through back(null), which also deletes
						// the screenshot. On failure the overlay stays open with the typed text,
						// so the user can retry.
						if(status==0){
							showToast("ツイートが完了しました ！");
							phase=STATUSNONE;
							back(null);
							
						}else{
							
							// 186, 187 and -2 get their own messages; any other code is shown as a
							// number.
							if(status==186){
								showToast("文字数オーバーです。");
							}else if(status==187){
								showToast("ツイートが重複しています。");
							}else if(status==-2){
								showToast("投稿するにはtwitterにログインする必要があります。");
							}else{
							
							showToast("ツイートに失敗しました。"+" errorcode="+status);}
							phase=STATUSNONE;
							}
						waitDialog.dismiss();
					}
					};
				task.execute();
				}
				else{
					showToast("tweetするテキストを入力してください。");
					phase=STATUSNONE;
				}
				
				
				break;
			case BACKBUTTON_ID:
				LogUtil.logv("Button", "戻る");
				back(v);
				
				break;

			case SCREENSHOT_ID:
				LogUtil.logv("Button", "スクリーンショット");
				int buttonSize=tss.surfaceHeight/13;
				int buttonWidth=buttonSize*3;
				int buttonHeight=buttonSize*2;
				Bitmap twitter_02;
				// This toggles the screenshot. The first press captures a shot and stores its full
				// storage path for the tweet. The second press deletes it and restores the normal
				// button image. The button sizes here must match bottomLayoutMake so the image
				// does not change size.
				if (!scrflag) {
					// The context must be the Avg activity or this cast throws ClassCastException.
					// The returned name is joined to tstorage.storagePath to build the upload
					// path.
					scrpath = ((Avg)context).tScreenShot.get();
					storage_scrpath=((Avg)context).tstorage.storagePath+scrpath;
					showToast("スクリーンショットを添付しました\nツイートに画像と商品ページのリンクを\n追加します。");
					twitter_02 = BitmapFactory.decodeResource(res,
							R.drawable.twitter_02_1);
					twitter_02 = Bitmap.createScaledBitmap(twitter_02, buttonWidth,buttonHeight, true);
			        screenshotButton.setImageBitmap(twitter_02); // 先ほどの画像を上でセットする
					scrflag=true;
					}else{
					// scrdelete resets scrflag and storage_scrpath, so the next press captures a
					// new shot.
					scrdelete();
					showToast("スクリーンショットを削除しました");
					twitter_02 = BitmapFactory.decodeResource(res,
							R.drawable.twitter_02);
					twitter_02 = Bitmap.createScaledBitmap(twitter_02, buttonWidth,buttonHeight, true);
			        screenshotButton.setImageBitmap(twitter_02); // 先ほどの画像を上でセットする
					}
					
				
				break;

			case MAINVIEW_ID:
				// A tap on empty overlay space only hides the keyboard.
				hideImeKeyboard(v);
				break;
			default:
				break;
			}
		}
	};


	public int getPhase() {
		return phase;
	}
	/**
	 * Returns true while phase is a waiting state, and false when idle or when a login or logout
	 * has just finished. LOGINWAIT stays true until twitOauthCheck passes, then the token is
	 * stored, the top bar is rebuilt and phase goes idle.
	 */
	public boolean tick() {
		switch (getPhase()) {

		case LOGINWAIT:
			if(!twitMain.twitOauthCheck()){
				LogUtil.logv("tick","login...");
				return true;
			}else{
				LogUtil.logv("tick","login!");
				twitMain.twitTokenSet();
				login_State();
				showToast("ログインしました！");
				phase=STATUSNONE;
			}
			return false;


		// Logout takes two calls. The first, still authorized, deletes the credentials, clears the
		// account views and returns true. The next sees no authorization, goes idle and closes the
		// overlay.
		case LOGOUTWAIT:
			if(twitMain.twitOauthCheck()){
				LogUtil.logv("tick","logout...");
				logout_state();
				return true;
			}else{
				LogUtil.logv("tick","logout!");
				phase=STATUSNONE;
				// back sets phase to BACKWAIT right after, so later ticks return true until the
				// close animation ends.
				back(null);
			}
			return false;

		// TWEETWAIT is ended by the tweet callback and BACKWAIT by the end of the close animation;
		// both set phase back to STATUSNONE.
		case TWEETWAIT:
				return true;
		case BACKWAIT:
			return true;
		case CLOSEVIEWWAIT:
			return true;
		case BACKEND:
			return false;
		case TEXTEDITWAIT:
			return true;
		default:
			return false;
		}
	}
	private void logout_state() {
		// Deleting icon.png keeps the next login from showing this account's cached icon.
		twitMain.twitOauthDelete();
		screenNameText.setText(null);
		userNameText.setText(null);
		profileimgv.setImageBitmap(null);
		deleteTwitterIcon();
	
	}
	private LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}
	private void closeViewAnimation() {
		// The top bar slides up and the bottom bar down by their own heights over 300 ms. Only the
		// bottom animation carries the listener; both are equally long, so its end marks the
		// close.
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		translate.setDuration(300);
		translate.setInterpolator(new AccelerateInterpolator());
		TranslateAnimation translate2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		translate2.setDuration(300);
		translate2.setInterpolator(new AccelerateInterpolator());
		translate2.setAnimationListener(new AnimationListenerAdapter() {

			@Override
			public void onAnimationStart(Animation animation) {

				LogUtil.logv("animation", "start");
				// BACKWAIT is kept. A close that starts while phase is LOGINWAIT moves phase to
				// CLOSEVIEWWAIT.
				if (phase == BACKWAIT) {
					phase = BACKWAIT;
				} else if (phase == LOGINWAIT) {
					phase = CLOSEVIEWWAIT;
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				LogUtil.logv("animation", "end");
				// The removal is posted instead of done in the callback, so the view is detached
				// after the animation dispatch returns. Nulling mainlayout makes getVisible report
				// false, and STATUSNONE lets clicks through again.
				Handler handler = new Handler();
				
				handler.post(new Runnable(){
					public void run(){
				absoluteLayout.removeView(mainlayout);
				mainlayout = null;
				phase = STATUSNONE;
					}
				});
			}
		});
			
		

			
		bottomlayout_back.startAnimation(translate2);
		toplayout_back.startAnimation(translate);
	}

	public boolean getVisible() {
		if (mainlayout != null) {

			return true;
		} else {
			return false;
		}
	}
	/**
	 * No-op base, so closeViewAnimation overrides only the callbacks it needs.
	 */
	public class AnimationListenerAdapter implements
			Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}



	/**
	 * 接続チェック
	 * 
	 * @param context
	 * @return 　接続状態
	 */
	public static boolean isConnected(Context context) {

		// 接続状態を取得
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null active network means no connection at all, so false is returned.
		if (ni != null) {
			// 接続状態を取得
			return cm.getActiveNetworkInfo().isConnected();
		}
		return false;
	}
	/**
	 * This removes the file at scrpath and clears the flag and storage_scrpath, so a later tweet
	 * attaches nothing. It is also called from back() even when no screenshot was taken.
	 */
	private void scrdelete() {
		((Avg)context).tstorage.rm(scrpath);
		storage_scrpath="";
		screenshotButton.setBackgroundColor(Color.TRANSPARENT); //background色設定
		scrflag=false;
	}
	/**
	 * Writes the icon as PNG into app-private storage, replacing any earlier icon.png. An open
	 * failure is only printed and a close failure is ignored, so the caller never sees an error.
	 */
	private void setTwitterIcon(Bitmap image){
		context.getFilesDir();
		String filename="icon.png";
		FileOutputStream fileOutputStream = null;
        try {
        	
            fileOutputStream = context.openFileOutput(filename,
                    Context.MODE_PRIVATE);
            image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
	}
	private Bitmap getTwitterIcon() {
		Bitmap image=null;
		context.getFilesDir();
		String filename="icon.png";
		
        // An absent file throws FileNotFoundException, an IOException, so null comes back and
        // login_State downloads the icon instead.
        try (FileInputStream inputStream=context.openFileInput(filename)) {
            image=BitmapFactory.decodeStream(inputStream);
            return image;

        } catch (IOException e) {
            e.printStackTrace();
        }
		return image;
	}
	private void deleteTwitterIcon() {
		context.deleteFile("icon.png");
	}

}

/*
 * Composes the game screen as an Android view from named image layers, an animated camera and a
 * wipe overlay that hides the previous frame. Script-facing methods create, change and animate
 * layers in layerMap, and keep each layer's draw position in layerOrder, one list per level. The
 * camera's target is kept in avg.localdata.script, and TAction queues tween towards it. tick() is
 * called with avg.currentTime already advanced: it moves the camera, shake, quake, layer
 * animations, the wipe and the message window along, and calls invalidate() when something
 * changed. onDraw then paints the layers in level order into the offscreen backImage, applies the
 * optional colour inversion and the overlays, and scales the result onto the surface rectangle.
 * initialize() must run after construction and before tick(), and initializeIconView() must run
 * before setIconMode().
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//TCanvasDelta：背景描画関係クラス
public class TCanvasDelta extends View {
	//定数など
	private final static int LayerLevelCount=33;			//分離レイヤーレベル数
	/**
	 * clearLayers puts the "bg" key at level 0 and the "ev" key at level 6. setLayerOrder and
	 * deleteLayerOrder never move or remove these two keys.
	 */
	private final static int LayerLevelBG=0;					//背景のレイヤーレベル
	private final static int LayerLevelEV=6;					//ＣＧイベント演出用のレイヤーレベル
	private final static int ThumbnailHeight=72;			//サムネイルのサイズ（縦）（横は縦よりアスペクト比で求められる）
	private final static int WipeMaskCountPitch=16;	//マスクワイプのα値の段階幅
	/**
	 * Each mask value 0..127 starts fading at a count equal to itself and needs 16 more counts to
	 * reach alpha 0. The largest mask value, 127, is therefore fully transparent at 127+16=143,
	 * which is this maximum.
	 */
	private final static int WipeMaskCountMax=WipeMaskCountPitch*9-1;			//マスクワイプのカウント最大値

	//親Ａｃｔｉｖｉｔｙへの参照
	private Avg avg;

	//レイヤー情報
	public int cameraX;																				//カメラ（現在）のＸ座標
	public int cameraY;																				//カメラ（現在）のＹ座標
	public float cameraOffsetX;																//カメラのＸ方向振動シフト量          
	public float cameraOffsetY;																//カメラのＹ方向振動シフト量
	public float cameraScale;																	//カメラのスケール（現在）
	/**
	 * Keyed by layer name. The same names are listed in layerOrder, which decides draw order; a
	 * name in layerOrder that has no map entry is skipped when drawing.
	 */
	public Map<String,TImageDelta> layerMap;									//レイヤー実態が格納されたマップ
	/**
	 * Outer index is the level 0..LayerLevelCount-1. Each inner list is drawn first to last, so a
	 * later entry appears above an earlier one on the same level.
	 */
	public List<List<String>> layerOrder;											//レイヤー表示順格納キーのリスト
	private TWipe tWipe;																			//ワイプ演出の情報を所持
	private IconView iconView;																 //自動スキップモードアイコン表示ビュー

	//ワイプ関係のメンバ変数群
	private WipeView wipeView;  															//フェード＆マスク処理を担当するView
	/**
	 * Overlay view that holds a snapshot of the last composed frame and fades it out, either as a
	 * whole through opacity or block by block through per-pixel alpha driven by a mask image.
	 */
	private class WipeView extends View {
		private Bitmap currentImage = null;  											//現在画面のイメージ
		private Canvas currentCanvas = null;										//現在画面イメージに対して描画を行うcanvas
		private BitmapDrawable currentDrawable = null;		//現在画面の背景

		//フェード関係
		private int opacity;  						//フェードアウトの不透明度（ワイプ時のみ使用）
		/**
		 * ARGB copy of currentImage, one int per canvas pixel, row-major with canvasWidth as the
		 * stride. It is allocated once by makePixels and dropped by destroy.
		 */
		private int[] currentPixels=null;  //マスクワイプ処理に用いる　現在画面からピクセルデータを取り出して格納
		//マスクワイプ処理に用いる変数
		private byte[] maskPixels=null;  //読み込まれたマスクピクセル情報
		private Paint paint;  //ダミー描画パラメータとしてcurrentImage左上端ピクセルへの描画に用いる
		private Avg avg;
		
		/**
		 * Added to the activity content after the main view, so it is drawn above it. It stays
		 * invisible until setWipe shows it.
		 */
		private WipeView(Context context1){
			super(context1);
			avg=(Avg)context1;
			avg.addContentView(this,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			setVisibility(View.INVISIBLE);
			paint=new Paint();
			paint.setColor(Color.TRANSPARENT);
		}
		/**
		 * The snapshot has the canvas resolution, but the drawable bounds stretch it onto the
		 * surface rectangle, the same rectangle backDrawable uses, so the overlay lines up with
		 * the main view.
		 */
		private void initialize(){
			//currentImageを用意
			currentImage=Bitmap.createBitmap(avg.tScreenStatus.canvasWidth,avg.tScreenStatus.canvasHeight,Bitmap.Config.ARGB_8888);
			currentCanvas=new Canvas(currentImage);
			currentDrawable=new BitmapDrawable(currentImage);
			currentDrawable.setAntiAlias(true);
			currentDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		}
		private void create(){
		}
		/**
		 * Frees only the per-wipe pixel and mask arrays; the snapshot bitmap is kept for the next
		 * wipe.
		 */
		private void destroy(){
			currentPixels=null;  //WipeMask用
			maskPixels=null;  //WipeMask用
			setVisibility(View.INVISIBLE);
		}
		/**
		 * Releases the snapshot bitmap and drops the drawable; initialize() must run again before
		 * this view can be used.
		 */
		public void recycle(){
			if(currentImage != null){
				currentImage.recycle();
				currentImage = null;
			}
			if(currentDrawable != null){
				if(currentDrawable.getBitmap() != null){
					currentDrawable.getBitmap().recycle();
				}
				currentDrawable = null;
			}
		}
		private void setOpacity(int opacity1){opacity=opacity1;}
		/**
		 * Draws backImage at 0,0 onto the snapshot canvas; both bitmaps are canvasWidth by
		 * canvasHeight.
		 */
		private void setImage(Bitmap image){
			create();
			currentCanvas.drawBitmap(image,0,0,null);
		}
		/**
		 * Reads the snapshot into currentPixels so renderMask can change alpha values in place.
		 * Call it after setImage, or it copies an older frame.
		 */
		private void makePixels(){  //WipeMask用
			if(currentPixels == null){
				currentPixels = new int[avg.tScreenStatus.canvasWidth * avg.tScreenStatus.canvasHeight];
			}
			currentImage.getPixels(currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight);
		}
		/**
		 * Loads a greyscale mask at half the canvas size and turns it into one start count per 2x2
		 * screen block.
		 */
		private void setMask(String maskname){  //WipeMask用
			Bitmap bitmap=avg.tstorage.loadImage(maskname);
			// A mask that cannot be loaded turns the wipe into a fade of the same time.
			if(bitmap==null){tWipe.mode=tWipe.WipeFade;return;}
			int width=avg.tScreenStatus.canvasWidth/2;
			int height=avg.tScreenStatus.canvasHeight/2;

			//bitmapからＲＧＢデータ取得
			int[] pixels=new int[width*height];
			bitmap.getPixels(pixels,0,width,0,0,width,height);

			//そのうちのＲ（＝Ｇ＝Ｂ）０－２５５のうちｂｙｔｅとして０－１２７を使う
			//フェードアウトが完了したピクセルは－１とする
			if(maskPixels == null){
				maskPixels=new byte[width*height];
			}
			for(int y=0;y<height;y++){
				int index=y*width;
				for(int x=0;x<width;x++){
					// Takes the low 8 bits (the blue channel) and halves them. For example, 200
					// becomes 100. The result stays within 0..127 and never becomes negative, so
					// -1 stays free as the marker for a finished block.
					maskPixels[index+x]=(byte)((pixels[index+x]&255)>>1);
				}
			}
			//最後にbitmapを解放する
			bitmap.recycle();
		}
		/**
		 * Advances the mask dissolve to a count from 0 to WipeMaskCountMax. Each mask entry
		 * controls a 2x2 block: i0 walks the upper row of the block and i1 the lower row.
		 */
		private void renderMask(int count){  //WipeMask用
			//カウントに合わせて現在画面イメージのアルファ値を変更する
			//currentPixelsには中途の場合には半透明のピクセルも存在していることに注意すること
			int mi=0;  //maskPixels用のインデックス
			int i0=0;  //currentPixels用のインデックス０
			int i1=avg.tScreenStatus.canvasWidth;  //currentPixels用のインデックス１
			int width=avg.tScreenStatus.canvasWidth/2;
			int height=avg.tScreenStatus.canvasHeight/2;
			for(int y=0;y<height;y++){
				for(int x=0;x<width;x++){
					int m=maskPixels[mi];
					// m greater than count means this block has not started fading yet; m of -1
					// means it is already transparent and is skipped on every later call.
					if(m>=0&&m<=count){  //フェードアウト開始済みのピクセル
						// Alpha falls by 16 per count after the block starts. With m=40 and
						// count=45, a=255-80=175. At count 56, a=-1, so the block is cleared and
						// marked done.
						int a=255-((count-m)<<4);  //半透明な適切なα値を決める
						if(a<=0){  //フェードアウト完了：透明なピクセルを設定
							maskPixels[mi]=-1;
							currentPixels[i0]=0;
							currentPixels[i0+1]=0;
							currentPixels[i1]=0;
							currentPixels[i1+1]=0;
						}else if(a<255){  //まだ途中の半透明な場合
							// Keeps the RGB bits and replaces only alpha. When count equals m, a
							// is 255 and the pixel is left unchanged.
							currentPixels[i0]=(currentPixels[i0]&0xFFFFFF)|(a<<24);
							currentPixels[i0+1]=(currentPixels[i0+1]&0xFFFFFF)|(a<<24);
							currentPixels[i1]=(currentPixels[i1]&0xFFFFFF)|(a<<24);
							currentPixels[i1+1]=(currentPixels[i1+1]&0xFFFFFF)|(a<<24);
						}
					}
					mi++;  //maskPixels用のインデックス
					i0+=2;  //currentPixels用のインデックス０
					i1+=2;  //currentPixels用のインデックス１
				}
				//currentPixelsは2x2ピクセルを1単位として扱っているので、次の２ライン目の先頭へ進める
				i0+=avg.tScreenStatus.canvasWidth;
				i1+=avg.tScreenStatus.canvasWidth;
			}
			// Writes the whole modified array back each call; the changes add up over calls
			// because currentPixels is never reloaded during the wipe.
			currentImage.setPixels(currentPixels,0,avg.tScreenStatus.canvasWidth,0,0,avg.tScreenStatus.canvasWidth,avg.tScreenStatus.canvasHeight);
			//最後にcurrentCanvasの左上端ピクセルへダミー描画を行ってcurrentImageの変更が描画に反映されるようにする
			currentCanvas.drawPoint(0,0,paint);
		}
		/**
		 * Applies the whole-image opacity on top of any per-pixel alpha. During a mask wipe
		 * opacity stays at the 255 set by setWipe.
		 */
		@Override protected void onDraw(Canvas canvas1){
			super.onDraw(canvas1);
			//currentImageを指定の不透明度で描画する
			if(currentDrawable !=null){
				currentDrawable.setAlpha(opacity);
                currentDrawable.draw(canvas1);
			}
		}
	}

	/**
	 * Full-screen overlay that shows the skip icon in mode 1 and the auto-read icon in mode 2,
	 * anchored to the bottom-right corner of the surface.
	 */
	private class IconView extends View {
		private Avg avg;
		private Bitmap imageAuto;  //自動読み送りモード表示アイコンイメージ
		private Bitmap imageSkip;  //未読文章読み飛ばしモード表示アイコンイメージ
		private int mode;  //表示モードの設定：０ＯＦＦ １スキップ ２自動

		/**
		 * Both icons are loaded once here; any mode other than 1 or 2 draws nothing.
		 */
		public IconView(Context context1){
			super(context1);
			avg=(Avg)context1;
			avg.addContentView(this,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			//アイコンファイルの読み込み
			imageAuto=avg.tstorage.loadImage("icon_auto");
			imageSkip=avg.tstorage.loadImage("icon_skip");
			mode=0;

			setVisibility(View.INVISIBLE);
		}

		/**
		 * Mode 0 hides the view; every other value shows it and requests a redraw.
		 */
		private void setMode(int mode1){
			mode=mode1;
			if(mode==0){
				setVisibility(View.INVISIBLE);
			}else{
				setVisibility(View.VISIBLE);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas1){
			super.onDraw(canvas1);
			Bitmap bitmap=null;
			BitmapDrawable bitmapDrawable=null;
			if(mode==1){
				bitmap=imageSkip;
				bitmapDrawable=new BitmapDrawable(bitmap);
			}else if(mode==2){
				bitmap=imageAuto;
				bitmapDrawable=new BitmapDrawable(bitmap);
			}
			if(bitmapDrawable != null){
				bitmapDrawable.setAntiAlias(true);
				//オリジナルの倍率がかけられ
				//座標はオリジナルでＳｕｒｆａｃｅの右下に寄せる
				int w=(int)(bitmap.getWidth() * avg.tScreenStatus.magnification);
				int h=(int)(bitmap.getHeight() * avg.tScreenStatus.magnification);
				// With a 64x64 icon and magnification 1.5, w=h=96, so l=left+surfaceWidth-96 and
				// t=top+surfaceHeight-96.
				int l=avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int)(bitmap.getWidth() * avg.tScreenStatus.magnification);
				int t=avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - (int)(bitmap.getHeight() * avg.tScreenStatus.magnification);
				bitmapDrawable.setBounds(l, t, l + w, t + h);
				bitmapDrawable.draw(canvas1);
			}
		}
	}

	/**
	 * Queue of timed tweens from start to end. The head is the active one, and each later command
	 * begins when the previous one ends.
	 */
	private class TAction<T> {
		/**
		 * One tween segment with absolute start and end times in milliseconds, on the same clock
		 * as avg.currentTime.
		 */
		private class Command {
			T start;								//開始位置
			T end;  										//終了位置
			long startTime;								//アニメーション開始時刻（ミリ秒）
			long endTime;									//アニメーション終了時刻（ミリ秒）
			Command(T start1,T end1,long startTime1,long endTime1){
				start=start1;
				end=end1;
				startTime=startTime1;
				endTime=endTime1;
			}
		}
		private List<Command> command=new ArrayList<Command>();
		private boolean loop;															//アニメーションのループ／ノンループ指定
		/**
		 * When the queue is not empty, currentTime1 is ignored and the new segment is chained to
		 * the last end time. For example, if the last segment ends at 300, add(...,200,...) covers
		 * 300..500.
		 */
		private void add(T start1,T end1,int time1,long currentTime1){
			if(command.size()!=0){currentTime1=command.get(command.size()-1).endTime;}
			command.add(new Command(start1,end1,currentTime1,currentTime1+time1));
		}
		private Command get(){return(command.size()==0?null:command.get(0));}
		private Command getLast(){return(command.size()==0?null:command.get(command.size()-1));}
		/**
		 * Drops the head. When looping, it re-appends the head shifted by the span of the whole
		 * queue. For example, with A at 0..100 and B at 100..300, A moves to 300..400 behind B.
		 */
		private void next(){
			if(command.size()!=0){
				Command com=command.get(0);
				command.remove(0);
				if(loop){
					long time;
					if(command.size()!=0){time=command.get(command.size()-1).endTime-com.startTime;}
					else{time=com.endTime-com.startTime;}
					com.startTime+=time;
					com.endTime+=time;
					command.add(com);
				}
			}
		}
		/**
		 * Shifts every segment so the head starts at currentTime1 and keeps their spacing. The
		 * queue must not be empty, because get(0) is read without a check.
		 */
		private void refresh(long currentTime1){
			long time=currentTime1-command.get(0).startTime;
			for(Command com:command){
				com.startTime+=time;
				com.endTime+=time;
			}
		}
		private void clear(){
			command.clear();
			loop=false;
		}
		private boolean isAction(){return(command.size()!=0);}
	}

	/**
	 * Timing and state of the wipe shown by wipeView. tick() checks mode each frame and sets it
	 * back to WipeNone when the wipe ends.
	 */
	private class TWipe {
		private static final byte WipeNone=0;													//wipeModeの状態：ＯＦＦ（何もしない）
		private static final byte WipeFade=1;													//wipeModeの状態：自前のアルファ処理(ソフトウェア処理)
		private static final byte WipeMask=2;													//wipeModeの状態：白黒マスク画像を用いて段階的にアルファをかけることでワイプ処理(ソフトウェア処理)
		private byte mode;                          //ワイプ演出の状態
		private int delay;  		//ワイプのタイミング：正常に動けばここには０か１が入るだけで更新ループを通過するとデクリメントされる
		private long startTime;
		private long endTime;
		private void initialize(){
			mode=WipeNone;
			delay=0;
		}
		/**
		 * endTime holds only the duration until isTime() turns it into an absolute time. delay=1
		 * makes the first tick after setWipe wait, so the snapshot is shown for one frame before
		 * the wipe starts.
		 */
		private void setTime(int time1){
			startTime=0;
			endTime=time1;
			delay=1;
		}
		/**
		 * Returns false on the first call after setTime. On the second call, delay drops to -1,
		 * startTime is set to the current time and endTime becomes startTime plus the duration.
		 * From then on delay stays negative and every call returns true.
		 */
		private boolean isTime(){
			boolean ready=true;  //ワイプ開始フラグ
			if(delay>=0){
				if(--delay<0){  //開始状態
					startTime=avg.currentTime;
					endTime+=startTime;
				}else{  //まだ開始前
					ready=false;
				}
			}
			return ready;
		}
	}

	//コンストラクタ
	public TCanvasDelta(Context context1){
		// The context must be the Avg activity; the view attaches itself to the activity content.
		super(context1);
		avg=(Avg)context1;
		avg.addContentView(this,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		setVisibility(View.VISIBLE);
		// Created after this view is added, so the wipe overlay is stacked above the composed
		// screen.
		wipeView=new WipeView(avg);
	}

	/**
	 * Wraps backImage and stretches it onto the surface rectangle in onDraw. Its bounds are set in
	 * initialize().
	 */
	private BitmapDrawable backDrawable=null;						//背景のオフスクリーン
	public Bitmap backImage;															//背景のオフスクリーンビットマップ
	private Canvas backCanvas;															//背景のオフスクリーンCanvas
	private TShake tShakeMessage=new TShake();										//メッセジウィンドウのシェイク表現関係
	/**
	 * Time of the previous tick. The first tick measures from 0, so its elapsed time is the full
	 * clock value.
	 */
	long oldCurrentTime=0;											//前回の更新時刻を記憶しておく
	/**
	 * The queued target points are only for display; the final camera values are already stored in
	 * the script by setCamera.
	 */
	private TAction<TPoint> tCameraMove=new TAction<>();			//カメラ移動のアニメーション情報
	private TAction<Float> tCameraScale=new TAction<>();			//カメラスケールのアニメーション情報

    //初期化
	public void initialize(){
		//オフスクリーンbitmap作成
		backImage=Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		//オフスクリーンcanvas作成
		backCanvas=new Canvas(backImage);
		//オフスクリーンdrawable作成
		backDrawable=new BitmapDrawable(backImage);
		backDrawable.setAntiAlias(true);
		// Maps the canvas-resolution offscreen onto the on-screen surface rectangle at left/top,
		// which scales it by the same ratio as the overlays.
		backDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight);
		//オフスクリーン初期化（黒でクリア）
		backImage.eraseColor(Color.BLACK);

		//レイヤー管理用のマップと表示順リストの作成
		layerMap=new HashMap<String,TImageDelta>();
        layerOrder=new ArrayList<List<String>>();

		// Builds all levels before clearLayers, which indexes levels LayerLevelBG and
		// LayerLevelEV. A level passed to setLayerOrder must be within 0..LayerLevelCount-1.
		for(int i=0;i<LayerLevelCount;i++){
			layerOrder.add(new ArrayList<String>());
		}

		//レイヤー作成処理（初期化のみ）
		clearLayers();

		//ワイプ演出の初期化
		tWipe=new TWipe();
		// tWipe must exist before tick() runs, because tick() reads tWipe.mode on every call.
		tWipe.initialize();

		// Allocates the wipe snapshot at the current canvas size; setWipe draws into it.
		wipeView.initialize();

		//カメラの初期化
		clearCamera();

		//デバッグ表示用ペイントの設定
		debugTextPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint.setTextSize(debugFontSize);
		debugTextPaint.setColor(Color.WHITE);
		debugTextPaint.setTypeface(avg.typeface);
		debugOutlinePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		debugOutlinePaint.setTextSize(debugFontSize);
		debugOutlinePaint.setColor(Color.BLACK);
		debugOutlinePaint.setAntiAlias(true);
		debugOutlinePaint.setStrokeWidth(5);
		debugOutlinePaint.setAlpha(160);
		debugOutlinePaint.setTypeface(avg.typeface);
		debugOutlinePaint.setStyle(Paint.Style.STROKE);
	}
	//描画処理
	public void tick(){
		//すべての描画対象データを更新して必要ならinvalidate()を呼び出す
		long time=avg.currentTime-oldCurrentTime;
		// time is the elapsed milliseconds since the last tick; the shake and quake countdowns
		// below subtract it.
		long currentTime=avg.currentTime;
		oldCurrentTime=currentTime;

		//カメラ座標
		while(tCameraMove.isAction()){
			// Finished segments are skipped in the same tick, so a long frame gap can step over
			// several queued moves.
			TAction<TPoint>.Command com=tCameraMove.get();
			if(currentTime>=com.endTime){
				tCameraMove.next();
				invalidate();
			}else{
				// Linear interpolation: from x=0 to 100 over 1000..1500 ms, currentTime=1250 gives
				// 100*250/500+0 = 50.
				cameraX=Math.round((com.end.x-com.start.x)*(float)(currentTime-com.startTime)/((float)(com.endTime-com.startTime))+com.start.x);
				cameraY=Math.round((com.end.y-com.start.y)*(float)(currentTime-com.startTime)/((float)(com.endTime-com.startTime))+com.start.y);
				invalidate();
				break;
			}
		}
		// With no tween left, the camera snaps to the values stored in the script, which setCamera
		// already set to the target.
		if(!tCameraMove.isAction()){
			cameraX=avg.localdata.script.getCameraX();
			cameraY=avg.localdata.script.getCameraY();
		}

		//カメラスケール
		while(tCameraScale.isAction()){
			TAction<Float>.Command com=tCameraScale.get();
			if(currentTime>=com.endTime){
				tCameraScale.next();
				invalidate();
			}else{
				// Same linear step as the position: from 1.0 to 2.0 over 1000..1500,
				// currentTime=1250 gives 1.5.
				cameraScale=(com.end-com.start)*(float)(currentTime-com.startTime)/((float)(com.endTime-com.startTime))+com.start;
				invalidate();
				break;
			}
		}
		if(!tCameraScale.isAction()){
			cameraScale=avg.localdata.script.getCameraScale();
		}

		//カメラ(非TAction)
		int cameraSTime=avg.localdata.script.getCameraSTime();
		// A stored time of -1 or less means no camera shake. A positive value counts down by the
		// elapsed time. Once it drops to 0 or below it is stored as -1 and the offsets are zeroed
		// this frame.
		if(cameraSTime>=0){
			// A stored 0 is not counted down; the clock value is used only as the phase for this
			// tick.
			if(cameraSTime==0){cameraSTime=(int)avg.currentTime;
			}else{cameraSTime-=time;
				if(cameraSTime<=0){cameraSTime=-1;}
				avg.localdata.script.setCameraSTime(cameraSTime);
			}
			//通常動作＋ビット演算で１区間ごとのＶＰ／ＨＰシフト
			int csv=avg.localdata.script.getCameraSV();
			int csh=avg.localdata.script.getCameraSH();
			int csvi=Math.max(1,avg.localdata.script.getCameraSVI());
			int cshi=Math.max(1,avg.localdata.script.getCameraSHI());
			// (t/interval)&1 flips between 0 and 1 each interval, so 2*bit-1 gives -1 or +1. With
			// interval 50 and amplitude 4, t=120 gives bit 0 and an offset of -4. As in TShake, the
			// horizontal values move X, the vertical ones Y, and an interval of 0 counts as 1.
			cameraOffsetX=((2*((cameraSTime / cshi) & 1) - 1) * csh);
			cameraOffsetY=((2*((cameraSTime / csvi) & 1) - 1) * csv);
			if(cameraSTime==-1){
				cameraOffsetX=0;
				cameraOffsetY=0;
			}
			invalidate();
		}else{
			cameraOffsetX=0;
			cameraOffsetY=0;
		}
		// Quake runs after the shake and adds a random amount to its offsets, using the same
		// countdown rules.
		int cameraQTime=avg.localdata.script.getCameraQTime();
		if(cameraQTime>=0){
			if(cameraQTime==0){cameraQTime=(int)avg.currentTime;
			}else{cameraQTime-=time;
				if(cameraQTime<=0){cameraQTime=-1;}
				avg.localdata.script.setCameraQTime(cameraQTime);
			}
			int qv=avg.localdata.script.getCameraQV();
			int qh=avg.localdata.script.getCameraQH();
			int qi=Math.max(1,avg.localdata.script.getCameraQI());
			// The sign flips each qi interval, and the value is scaled by 10 so the random part
			// has one decimal. With qh=8 and a positive phase, vqh=40, and the X offset gains 0.0
			// to 3.9. With a negative phase it gains -3.9 to 0.0.
			int vqv=(qv / 2) * ((2*((cameraQTime / qi) & 1) - 1) * 10);
			int vqh=(qh / 2) * ((2*((cameraQTime / qi) & 1) - 1) * 10);
			cameraOffsetX+=((int)(Math.random() * vqh)) / 10f;
			cameraOffsetY+=((int)(Math.random() * vqv)) / 10f;
			invalidate();
		}

		//レイヤー
        for(String key:layerMap.keySet()){
            // Each layer advances its own animations; a true result means it changed and the
            // screen must be redrawn.
            if(layerMap.get(key).tick(currentTime)){
                invalidate();
            }

        }

		// Fade: the snapshot's opacity drops linearly from 255 towards 0 between startTime and
		// endTime, and then the overlay is hidden.
		if(tWipe.mode==tWipe.WipeFade){
			if(tWipe.isTime()){  //ワイプ開始時刻を迎えたら処理開始
				if(currentTime<tWipe.endTime){  //フェードアウト処理
					long w=tWipe.endTime-tWipe.startTime;
					long ss=currentTime-tWipe.startTime;
					// For w=1000 and ss=250, 255*250/1000 is 63 in integer division, so the
					// opacity is 192.
					int opacity=Math.round(255L-255L*ss/w);
					wipeView.setOpacity(opacity);
				}else{  //ラスト・フェードアウト完了
					// Hides the overlay and frees the mask buffers. A wipe with time 0 reaches
					// this point on its second tick, because endTime then equals startTime.
					wipeView.destroy();
					tWipe.mode=tWipe.WipeNone;  //おわり
				}
				wipeView.invalidate();
			}
		}else if(tWipe.mode==tWipe.WipeMask){
			if(tWipe.isTime()){  //ワイプ開始時刻を迎えたら処理開始
				if(currentTime<tWipe.endTime){  //マスクワイプ処理
					long w=tWipe.endTime-tWipe.startTime;
					long ss=currentTime-tWipe.startTime;
					// The count is scaled to 0..143. For w=1000 and ss=500, the count is
					// 143*500/1000=71.
					int count=Math.round(WipeMaskCountMax*ss/w);
					wipeView.renderMask(count);
				}else{  //ラスト・マスクワイプ完了
					wipeView.destroy();
					tWipe.mode=tWipe.WipeNone;  //おわり
				}
				wipeView.invalidate();
			}
		}

		//メッセージ描画は基本的にこのルーチンで実施
		if(!avg.isMesOffFlag()){
			// The message window is redrawn every tick unless messages are off, shifted by the
			// shake offset while a shake runs.
			int vx=0;
			int vy=0;
			if(tShakeMessage.isAction()){  //メッセージウィンドウのシェイク量を取得
				TPoint v=tShakeMessage.get(currentTime);
				vx=v.x;
				vy=v.y;
			}
			avg.tMessage.meswin.render(vx,vy);
			if(avg.tSelect.getVisible()){avg.tSelect.invalidate();}
		}
	}
	/**
	 * Redraws backImage from scratch on every frame: black, then each layer in level and list
	 * order, then optional inversion, then the overlays, and finally the copy to the screen. The
	 * status text for the debug display is collected at the same time.
	 */
	@Override
	protected void onDraw(Canvas canvas1){
		super.onDraw(canvas1);
		String debugString="";
		// backImage is null until initialize() has run; the caught exception makes early draws do
		// nothing.
		try{
			//オフスクリーンに書き込み
			backImage.eraseColor(Color.BLACK);
		}catch(NullPointerException e){
			//初期化前は描画しない
			return;
		}

		//カメラ情報をデバッグ文字列に追加
		debugString+="camera:("+cameraX+","+cameraY+") scale="+cameraScale+"\n";

		//描画(オフスクリーンはレイヤーレベル順にまわす）
		for(List<String> list:layerOrder){for(String key:list){
			debugString+=key+":";
			// The "bg" and "ev" keys sit in layerOrder even when no such layer exists; those are
			// listed in the debug text but not drawn.
			TImageDelta tImage=layerMap.get(key);
			if(tImage != null){
				tImage.render(backCanvas);
				debugString+=tImage.getDebugString();
			}
			debugString+="\n";
		}}
		//ポジネガ処理
		if(avg.localdata.script.getNegative()){
			// Inverts each colour channel and keeps alpha. Color.RED is 0xFFFF0000, so subtracting
			// the red bits and masking leaves 255-r in the red byte; red 0x40 becomes 0xBF.
			int width=backImage.getWidth();
			int height=backImage.getHeight();
			int[] pixels=new int[width*height];
			backImage.getPixels(pixels,0,width,0,0,width,height);
			for(int i=0,z=pixels.length;i<z;i++){
				int n=pixels[i];
				pixels[i]=(n&0xff000000)|((Color.RED-(n&0x00ff0000))&0x00ff0000)|((Color.GREEN-(n&0x0000ff00))&0x0000ff00)|((Color.BLUE-(n&0x000000ff))&0x000000ff);
			}
			backImage.setPixels(pixels,0,width,0,0,width,height);
		}
		// The menus, maps and staff roll are drawn after the inversion, so they are never
		// inverted.
		avg.ttitlemenu.render(backCanvas);
		avg.tMap.render(backCanvas);
		avg.tGeneralMap.render(backCanvas);
		avg.tStaffRoll.render(backCanvas);

		//オフスクリーンを本スクリーンに描画
		backDrawable.draw(canvas1);
		//デバッグ文字列をデバッグ表示に渡す
		if(avg.tDebug!=null){
			// Only hands over the text; drawing it is left to tDebug.
			avg.tDebug.debugStatusText=debugString;
		}
	}
    //---デバッグプレートを担当する部分--------------------------------------------------------------
    private static final int debugFontSize=12;  //デバッグプレート用にフォントサイズを選択(pixel)
    private Paint debugTextPaint;  //デバッグプレート用にフォントを選択
    private Paint debugOutlinePaint;  //デバッグプレート用に輪郭線を選択



	public void setNegative(boolean flag){avg.localdata.script.setNegative(flag);}
	/**
	 * Shake state for the message window is read in tick() through tShakeMessage.get(currentTime).
	 */
	public void startMessageWindowShake(int vertical,int horizontal,int vinterval,int hinterval,int time,long currentTime){tShakeMessage.set(vertical,horizontal,vinterval,hinterval,time,currentTime);}
	public void stopMessageWindowShake(){tShakeMessage.clear();}
	public boolean isMessageWindowShake(){return(tShakeMessage.isAction());}
	/**
	 * Takes a snapshot of the current composed frame so layers can be changed beneath it, then
	 * wipes it away. The mask name "fade" selects a plain fade, and any other name is loaded as a
	 * mask image. Call it before changing the layers, because backImage still holds the previous
	 * frame.
	 */
	public void setWipe(String mask,int time){
		wipeView.setImage(backImage);
		wipeView.setOpacity(255);  //不透明な状態から開始
		wipeView.setVisibility(View.VISIBLE);
		// Effects must be on and skipping off; otherwise the wipe becomes a fade of length 0 that
		// ends on its second tick.
		if(avg.globaldata.environment.getEffectMode() && !avg.getSkipFlag()){
			//0-255でアルファ処理を前背景画像に対して行う
			if("fade".equals(mask)){
				tWipe.mode=tWipe.WipeFade;
			}else{
				//マスク画像を読み込み、現在画面のピクセルを取り出す
				tWipe.mode=tWipe.WipeMask;
				// setMask falls back to fade mode when the mask image cannot be loaded.
				wipeView.setMask(mask);
				wipeView.makePixels();
			}
		}else{  //設定が無効の場合は強制的にフェードモードで瞬時にフェード終了させる
			tWipe.mode=tWipe.WipeFade;
			time=0;  //時間０でフェードを即終了
		}
		//フェード時間を設定してフェード開始
		tWipe.setTime(time);
		//両方のViewを再描画
		invalidate();
		wipeView.invalidate();
	}
	/**
	 * Stays true from setWipe until tick() finishes the wipe, which takes at least two ticks.
	 */
	public boolean isWipe(){return(tWipe.mode!=tWipe.WipeNone);}
	/**
	 * Recycles every layer image and empties all levels, then re-registers "bg" and "ev" at their
	 * fixed levels. The number of levels never changes.
	 */
	public void clearLayers(){
		for(String key:layerMap.keySet()){
			layerMap.get(key).imageRecycle();
		}
		layerMap.clear();
		for(int i=0;i<layerOrder.size();i++){layerOrder.get(i).clear();}  //クリア（層の数そのものを減らすことはしない）
		layerOrder.get(LayerLevelBG).add("bg");
		layerOrder.get(LayerLevelEV).add("ev");
	}
	public boolean isLayer(String l){return layerMap.containsKey(l);}
	public void setLayer(String l,String f,int x,int y,float scale,int r,int o,int level){setLayer(l,f,x,y,scale,scale,r,o,level,false);}
	public void setLayer(String l,String f,int x,int y,float scale,int r,int o,int level,boolean isCharacter){setLayer(l,f,x,y,scale,scale,r,o,level,isCharacter);}
	/**
	 * An existing layer with the same name is reused and every property is reset, with the center
	 * set back to 0,0 and the layer made visible. Its position in the draw order is kept only when
	 * the level is unchanged; otherwise it moves to the front of the new level. A new layer is
	 * always placed at the front of its level.
	 */
	public void setLayer(String l,String f,int x,int y,float scaleX,float scaleY,int r,int o,int level,boolean isCharacter){
		TImageDelta tImage;
		boolean orderChange=true;
		if(layerMap.containsKey(l)){  //存在するときは既存のレイヤーを再利用
			tImage=layerMap.get(l);
			if(tImage.getLevel()==level){orderChange=false;}
		}else{  //無い場合は新規にレイヤーを作成
			tImage=new TImageDelta(avg,l);
			layerMap.put(l,tImage);
		}
		tImage.setFilename(f);
		tImage.setXY(x,y);
		tImage.setCenter(0,0);
		tImage.setScale(scaleX,scaleY);
		tImage.setRotate(r);
		tImage.setOpacity(o);
		tImage.setLevel(level);
		tImage.setVisible(true);
		tImage.setIsCharacter(isCharacter);
		if(orderChange){setLayerOrder(l,level);}
	}
	//レイヤーの座標を設定（offset指定時は現在位置からの相対）
	public void setLayerXY(String l,int x,int y){setLayerXY(l,x,y,false);}
	/**
	 * Does nothing for an unknown layer. With offset true, x and y are added to the current
	 * position; for example, 100,50 plus offset 10,-5 gives 110,45.
	 */
	public void setLayerXY(String l,int x,int y,boolean offset){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			if(offset){TPoint p=tImage.getXY();
				x+=p.x;y+=p.y;
			}
			tImage.setXY(x,y);
		}
	}
	public void setLayerScale(String l,float scale){setLayerScale(l,scale,scale);}
	public void setLayerScale(String l,float scaleX,float scaleY){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setScale(scaleX,scaleY);
		}
	}
	public void setLayerRotate(String l,int r){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setRotate(r);
		}
	}
	public void setLayerOpacity(String l,int o){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setOpacity(o);
		}
	}
	public void setLayerMask(String l,String m){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setMask(m);
		}
	}
	public void setFilename(String l,String filename){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setFilename(filename);
		}
	}
	/**
	 * Delegates to the layer's own capture for a known name; unknown names are ignored.
	 */
	public void captureLayer(String l){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.capture();
		}
	}
	public void setLayerNocamera(String l,boolean nocameraFlag){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setNocamera(nocameraFlag);
		}
	}
	public void setLayerNoshift(String l,boolean noshiftFlag){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setNoshift(noshiftFlag);
		}
	}
	public void setLayerCenter(String l,int x,int y){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setCenter(x,y);
		}
	}
	/**
	 * Every layer except "bg" is affected. A nonzero time fades it to 0 with accel 1 and then
	 * marks it hidden; a time of 0 only makes it invisible, without touching its opacity.
	 */
	public void hideLayerAll(int time,long currentTime){
		for(String key:layerMap.keySet()){
			if(!"bg".equals(key)){
				TImageDelta tImage=layerMap.get(key);
				if(time!=0){
					tImage.setOpacity(0,time,1,currentTime,true);
					tImage.setHide();
				}else{tImage.setVisible(false);}  //不可視だけする
			}
		}
	}
	/**
	 * Same as hideLayerAll, but it selects layers by their character flag instead of by name, so
	 * "bg" is included if it is flagged.
	 */
	public void hideLayerAllChar(int time,long currentTime){
		for(String key:layerMap.keySet()){
			TImageDelta tImage=layerMap.get(key);
			if(tImage.isCharacter()){
				if(time!=0){
					tImage.setOpacity(0,time,1,currentTime,true);
					tImage.setHide();
				}else{tImage.setVisible(false);}  //不可視だけする
			}
		}
	}
	public void hideLayer(String l){
		if(layerMap.containsKey(l)){layerMap.get(l).setHide();}
	}
	public void setLayerVisible(String l,boolean flag){
		if(layerMap.containsKey(l)){layerMap.get(l).setVisible(flag);}
	}
	/**
	 * "all" removes every layer, "allchar" removes those with the character flag, and any other
	 * name removes just that layer. The "bg" and "ev" keys remain in layerOrder after removal.
	 */
	public void deleteLayer(String l){
		if("all".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				deleteLayerOrder(key);
				tImage.imageRecycle();
				invalidate();
			}
			// The map is cleared after the loop instead of removing entries inside it, because
			// removing from a HashMap while iterating over its key set would throw
			// ConcurrentModificationException.
			layerMap.clear();
		}else if("allchar".equals(l)){
			// Keys are collected and removed after the loop for the same reason.
			List<String> keys=new ArrayList<String>();
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					deleteLayerOrder(key);
					tImage.imageRecycle();
					keys.add(key);
					invalidate();
				}
			}
			for(String key:keys){
				layerMap.remove(key);
			}
		}else if(layerMap.containsKey(l)){
			deleteLayerOrder(l);
			layerMap.get(l).imageRecycle();
			layerMap.remove(l);
			invalidate();
		}
	}
	/**
	 * Chooses between an absolute target and a relative one.
	 */
	public void setLayerAnimationMove(String l,int x,int y,int time,int accel,long currentTime,boolean cancel,boolean offset){
		if(offset){setLayerAnimationMoveOffset(l,x,y,time,accel,currentTime,cancel);}
		else{setLayerAnimationMove(l,x,y,time,accel,currentTime,cancel);}
	}
	/**
	 * "allchar" and "allchr" apply to all character layers. A time of 0 sets the position
	 * immediately instead of starting an animation.
	 */
	public void setLayerAnimationMove(String l,int x,int y,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					if(time!=0){tImage.setMove(x,y,time,accel,currentTime,cancel);}
					else{tImage.setXY(x,y);}
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			if(time!=0){tImage.setMove(x,y,time,accel,currentTime,cancel);}
			else{tImage.setXY(x,y);}
		}
	}
	/**
	 * The relative version: with time 0 the offset is added to the current position at once;
	 * otherwise the layer animates by the offset.
	 */
	public void setLayerAnimationMoveOffset(String l,int x,int y,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					if(time!=0){tImage.setMoveOffset(x,y,time,accel,currentTime,cancel);}
					else{TPoint origin=tImage.getXY();
						tImage.setXY(origin.x+x,origin.y+y);}
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			if(time!=0){tImage.setMoveOffset(x,y,time,accel,currentTime,cancel);}
			else{TPoint origin=tImage.getXY();
				tImage.setXY(origin.x+x,origin.y+y);}
		}
	}
	public void setLayerAnimationMove2(String l,int x,int y,int time,int accel,long currentTime,boolean cancel,boolean offset){
		if(offset){setLayerAnimationMoveOffset2(l,x,y,time,accel,currentTime,cancel);}
		else{setLayerAnimationMove2(l,x,y,time,accel,currentTime,cancel);}
	}
	/**
	 * Same as setLayerAnimationMove for "allchar"/"allchr", but a single named layer always goes
	 * through setMove, even with time 0.
	 */
	public void setLayerAnimationMove2(String l,int x,int y,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					if(time!=0){tImage.setMove(x,y,time,accel,currentTime,cancel);}
					else{tImage.setXY(x,y);}
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setMove(x,y,time,accel,currentTime,cancel);
		}
	}
	/**
	 * Always passes the relative move to setMoveOffset, with no special case for time 0.
	 */
	public void setLayerAnimationMoveOffset2(String l,int x,int y,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					tImage.setMoveOffset(x,y,time,accel,currentTime,cancel);
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setMoveOffset(x,y,time,accel,currentTime,cancel);
		}
	}
	public void setLayerAnimationScale(String l,float scale,int time,int accel,long currentTime,boolean cancel){setLayerAnimationScale(l,scale,scale,time,accel,currentTime,cancel);}
	/**
	 * A time of 0 sets the scale at once; otherwise the scale is animated.
	 */
	public void setLayerAnimationScale(String l,float scaleX,float scaleY,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					if(time!=0){tImage.setScale(scaleX,scaleY,time,accel,currentTime,cancel);}
					else{tImage.setScale(scaleX,scaleY);}
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			if(time!=0){tImage.setScale(scaleX,scaleY,time,accel,currentTime,cancel);}
			else{tImage.setScale(scaleX,scaleY);}
		}
	}
	public void setLayerAnimationScale2(String l,float scale,int time,int accel,long currentTime,boolean cancel){setLayerAnimationScale2(l,scale,scale,time,accel,currentTime,cancel);}
	/**
	 * Always hands the scale to the animated setter, including time 0.
	 */
	public void setLayerAnimationScale2(String l,float scaleX,float scaleY,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					tImage.setScale(scaleX,scaleY,time,accel,currentTime,cancel);
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setScale(scaleX,scaleY,time,accel,currentTime,cancel);
		}
	}
	/**
	 * A time of 0 sets the angle at once; otherwise the angle is animated.
	 */
	public void setLayerAnimationRotate(String l,int angle,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					if(time!=0){tImage.setRotate(angle,time,accel,currentTime,cancel);}
					else{tImage.setRotate(angle);}
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			if(time!=0){tImage.setRotate(angle,time,accel,currentTime,cancel);}
			else{tImage.setRotate(angle);}
		}
	}
	/**
	 * Always hands the angle to the animated setter, including time 0.
	 */
	public void setLayerAnimationRotate2(String l,int angle,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					tImage.setRotate(angle,time,accel,currentTime,cancel);
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setRotate(angle,time,accel,currentTime,cancel);
		}
	}
	/**
	 * A time of 0 sets the opacity at once; otherwise the opacity is animated.
	 */
	public void setLayerAnimationOpacity(String l,int opacity,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					if(time!=0){tImage.setOpacity(opacity,time,accel,currentTime,cancel);}
					else{tImage.setOpacity(opacity);}
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			if(time!=0){tImage.setOpacity(opacity,time,accel,currentTime,cancel);}
			else{tImage.setOpacity(opacity);}
		}
	}
	/**
	 * Always hands the opacity to the animated setter, including time 0.
	 */
	public void setLayerAnimationOpacity2(String l,int opacity,int time,int accel,long currentTime,boolean cancel){
		if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					tImage.setOpacity(opacity,time,accel,currentTime,cancel);
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setOpacity(opacity,time,accel,currentTime,cancel);
		}
	}
	/**
	 * Affects a single named layer only; the "allchar" name is not recognized by the loop setters.
	 */
	public void setLayerAnimationMoveLoop(String l,boolean loop){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setMoveLoop(loop);
		}
	}
	public void setLayerAnimationScaleLoop(String l,boolean loop){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setScaleLoop(loop);
		}
	}
	public void setLayerAnimationRotateLoop(String l,boolean loop){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setRotateLoop(loop);
		}
	}
	public void setLayerAnimationOpacityLoop(String l,boolean loop){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setOpacityLoop(loop);
		}
	}
	/**
	 * "camera" stores the shake in the script, where tick() reads and counts it down; other names
	 * shake that layer using the given start time.
	 */
	public void setLayerShake(String l,int v,int h,int vi,int hi,int time,long currentTime){
		if("camera".equals(l)){  //カメラの振動はスクリプト側の設定に保存
			avg.localdata.script.setCameraShake(v,h,vi,hi,time);
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setShake(v,h,vi,hi,time,currentTime);
		}
	}
	/**
	 * Stored in the script and read each tick; the stored time counts down as described in tick().
	 */
	public void setLayerQuake(int qv,int qh,int qi,int time){avg.localdata.script.setCameraQuake(qv,qh,qi,time);}  //ＱＵＡＫＥ＝乱数で激しく揺らす
	public void stopLayerShake(String l){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.stopShake();
		}
	}
	public void stopLayerAnimationMove(String l){stopLayerAnimationMove(l,false);}
	public void stopLayerAnimationMove(String l,boolean cancel){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.stopMove(cancel);
		}
	}
	public void stopLayerAnimationScale(String l){stopLayerAnimationScale(l,false);}
	public void stopLayerAnimationScale(String l,boolean cancel){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.stopScale(cancel);
		}
	}
	public void stopLayerAnimationRotate(String l){stopLayerAnimationRotate(l,false);}
	public void stopLayerAnimationRotate(String l,boolean cancel){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.stopRotate(cancel);
		}
	}
	public void stopLayerAnimationOpacity(String l){stopLayerAnimationOpacity(l,false);}
	public void stopLayerAnimationOpacity(String l,boolean cancel){
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.stopOpacity(cancel);
		}
	}
	public void stopLayerAnimationAll(String l){stopLayerAnimationAll(l,false);}
	/**
	 * "all" and "camera" stop the camera shake and quake by setting their times to -1. Queued
	 * camera moves and scale changes continue.
	 */
	public void stopLayerAnimationAll(String l,boolean cancel){
		if("all".equals(l) || "camera".equals(l)){
			avg.localdata.script.setCameraSTime(-1);
			avg.localdata.script.setCameraQTime(-1);
		}
		if("all".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				tImage.stopAnimation(cancel);
			}
		}else if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					tImage.stopAnimation(cancel);
				}
			}
		}else if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.stopAnimation(cancel);
		}
	}
	/**
	 * Returns false for a name that has no layer.
	 */
	public boolean isLayerCharacter(String l){
		boolean result=false;
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			result=tImage.isCharacter();
		}
		return result;
	}
	/**
	 * Resets the current camera values and drops queued tweens; the target stored in the script is
	 * not touched, so tick() reloads it.
	 */
	public void clearCamera(){
		cameraX=0;
		cameraY=0;
		cameraOffsetX=0;
		cameraOffsetY=0;
		cameraScale=1;
		tCameraMove.clear();
		tCameraScale.clear();
	}
	/**
	 * The tween starts from the last stored target, not from the on-screen position. If a previous
	 * camera move is still running, the camera jumps to that move's target and continues from
	 * there. The new target is stored in the script at once, so isLayerAction("camera") depends on
	 * the queues.
	 */
	public void setCamera(int x,int y,float scale,int time,long currentTime){
		int startX=avg.localdata.script.getCameraX();
		int startY=avg.localdata.script.getCameraY();
		float startScale=avg.localdata.script.getCameraScale();
		tCameraMove.clear();
		tCameraScale.clear();
		// Both queues were just cleared, so the segment starts at currentTime and ends time
		// milliseconds later.
		tCameraMove.add(new TPoint(startX,startY),new TPoint(x,y),time,currentTime);
		tCameraScale.add(startScale,scale,time,currentTime);
		avg.localdata.script.setCameraX(x);
		avg.localdata.script.setCameraY(y);
		avg.localdata.script.setCameraScale(scale);
	}
	/**
	 * Removes every copy of the name from every level, then appends it to the given level, so it
	 * is drawn last there and appears in front.
	 */
	public void setLayerOrder(String l,int level){
		if("bg".equals(l) || "ev".equals(l)){  //このレイヤーはあらかじめ登録されているので登録しない
		}else{
			for(int i=0;i<layerOrder.size();i++){
				List<String> list=layerOrder.get(i);
				while(list.remove(l));  //すべて削除（同じレイヤーレベルに同じ名前が二つ以上登録されている場合には見つからなくなるまで削除し続ける）
			}
			layerOrder.get(level).add(l);
		}
	}
	/**
	 * Keeps the layer's own level and its position in layerOrder in step. For "bg" or "ev" only
	 * the stored level changes.
	 */
	public void changeLayerOrder(String l,int level){  //レイヤーのレベル(level)を動的に変更する場合はこのメソッドを用いる
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			tImage.setLevel(level);
			setLayerOrder(l,level);
		}
	}
	/**
	 * Only the order entry is removed; the map entry and its image are left to the caller.
	 */
	public void deleteLayerOrder(String l){  //表示順リストからレイヤーKeyを削除しレイヤー自体の削除は別途処理する
		if("bg".equals(l) || "ev".equals(l)){  //このレイヤーはあらかじめ登録されているので除去しない
		}else{
			for(int i=0;i<layerOrder.size();i++){
				List<String> list=layerOrder.get(i);
				while(list.remove(l));  //すべて削除（同じレイヤーレベルに同じ名前が二つ以上登録されている場合には見つからなくなるまで削除し続ける）
			}
		}
	}
	/**
	 * Re-appending at the layer's current level moves it to the end of that level's list, in front
	 * of its siblings.
	 */
	public void frontLayerOrder(String l){  //レイヤーを動的に前面に移動させる場合は指定レイヤーレベルに追加することにより可能である
		if(layerMap.containsKey(l)){
			TImageDelta tImage=layerMap.get(l);
			int level=tImage.getLevel();
			setLayerOrder(l,level);
		}
	}
	/**
	 * Inserts at index 0, so the layer is drawn first on its level, behind the others.
	 */
	public void backLayerOrder(String l){  //レイヤーを動的に背に移動させる場合は指定レイヤーレベルから削除しレベルの先頭に追加することにより可能である
		if(layerMap.containsKey(l)){TImageDelta tImage=layerMap.get(l);
			int level=tImage.getLevel();
			deleteLayerOrder(l);
			layerOrder.get(level).add(0,l);
		}
	}
	/**
	 * True if any layer other than the four pop-up layers is animating; those four are ignored so
	 * they do not hold up the caller.
	 */
	public boolean isLayerAction(){
		boolean action=false;
		for(String key:layerMap.keySet()){
			if(!("popbgm".equals(key) || "popdate".equals(key) || "popplace".equals(key) || "popicon".equals(key))){
		    	if(layerMap.get(key).isAnimation()){
				    action=true;
				    break;
			    }
			}
		}
		return action;
	}
	public boolean isLayerAction(String l){
		boolean action=false;
		if("camera".equals(l)){
			// The camera counts as active while a move or scale tween is queued, or while the
			// shake or quake time is 0 or more.
			if(tCameraMove.isAction() || tCameraScale.isAction() ||
				avg.localdata.script.getCameraSTime() >= 0 || avg.localdata.script.getCameraQTime() >= 0){
				action=true;
			}
		}else if("allchar".equals(l) || "allchr".equals(l)){
			for(String key:layerMap.keySet()){
				TImageDelta tImage=layerMap.get(key);
				if(tImage.isCharacter()){
					if(tImage.isAnimation()){
						action=true;
						break;
					}
				}
			}
		}else if(layerMap.containsKey(l)){
			action=layerMap.get(l).isAnimation();
		}
		return action;
	}
	/**
	 * Each of these four returns false for a name that has no layer.
	 */
	public boolean isLayerMove(String l){return(layerMap.containsKey(l)?layerMap.get(l).isMove():false);}
	public boolean isLayerScale(String l){return(layerMap.containsKey(l)?layerMap.get(l).isScale():false);}
	public boolean isLayerRotate(String l){return(layerMap.containsKey(l)?layerMap.get(l).isRotate():false);}
	public boolean isLayerOpacity(String l){return(layerMap.containsKey(l)?layerMap.get(l).isOpacity():false);}
	//セーブスクリーンショット作成
	public void makeScreenShot(String filename){
		//イメージ初期化
		int width=avg.tScreenStatus.canvasWidth;
		// Saves the last composed frame together with the message window and choice view at full
		// canvas size as a JPEG. The bitmap is freed afterwards.
		int height=avg.tScreenStatus.canvasHeight;
		Bitmap offBitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas offScreen=new Canvas(offBitmap);
		//背景を取り込み
		offScreen.drawBitmap(backImage,null,new Rect(0,0,width,height),null);
		//メッセージウィンドウまで取り込み
		avg.tMessage.renderMessageView(offScreen);
		//セレクトを取り込み
		avg.tSelect.setDrawingCacheEnabled(false);
		// Turning the drawing cache off and on again discards the old cache, so getDrawingCache
		// builds a fresh capture of the choice view.
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap bitmap=avg.tSelect.getDrawingCache();
		// Crops the surface rectangle out of the choice view's full-window capture and scales it
		// to the output size.
		offScreen.drawBitmap(bitmap,new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight),new Rect(0,0,width,height),null);
		//オフスクリーンをファイルに出力し
		avg.tstorage.putStorageJpeg(filename,offBitmap);
		offBitmap.recycle();
	}

	//セーブデータ用のサムネイル画像作成
	public void makeThumbnail(String filename){
		//イメージ初期化
		int width=(int)(avg.tScreenStatus.surfaceWidth*ThumbnailHeight/avg.tScreenStatus.surfaceHeight*avg.tScreenStatus.magnification);
		int height=(int)(ThumbnailHeight*avg.tScreenStatus.magnification);
		Bitmap offBitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas offScreen=new Canvas(offBitmap);
		//背景を取り込み
		offScreen.drawBitmap(backImage,null,new Rect(0,0,width,height),null);
		//メッセージウィンドウまで取り込み
		avg.tMessage.renderMessageView(offScreen);
		//セレクトを取り込み
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap bitmap=avg.tSelect.getDrawingCache();
		offScreen.drawBitmap(bitmap,new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight),new Rect(0,0,width,height),null);
		//オフスクリーンをファイルに出力し
		avg.tstorage.putStorageJpeg(filename,offBitmap);
		offBitmap.recycle();
	}
	/**
	 * Must be called before setIconMode, which uses iconView without a null check.
	 */
	public void initializeIconView(){iconView=new IconView(avg);}
	public void setIconMode(int mode){iconView.setMode(mode);}
}

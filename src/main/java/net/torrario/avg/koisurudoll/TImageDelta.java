/*
 * Animates and draws one image layer of the screen. Setters write a resting state and queue timed
 * move, scale, rotate and opacity tweens; tick(currentTime) turns the queues into the current
 * values and reports whether a redraw is due. render(canvas) then loads the bitmap if needed,
 * works out its screen rectangle from canvas and camera data in the shared Avg context, and draws
 * it, optionally through a mask. getParam and setParam turn the resting state and any looping
 * tweens into a comma-separated string and back.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The caller must run tick before render for each frame, because render draws tCurrent and clears
 * renewFlag.
 */
public class TImageDelta {
	private Avg			avg;
	private String		layerId;
	/**
	 * Set by any change that alters the picture, returned by tick, and reset only by render.
	 */
	private boolean		renewFlag;

	/**
	 * The resting state that setters write to and getParam saves; tweens fall back to it when
	 * their queues run out.
	 */
	private TStatus		tStatus = new TStatus();
	/**
	 * The values drawn this frame, derived from tStatus by tick.
	 */
	private TCurrent	tCurrent = new TCurrent();
	/**
	 * Each queue holds chained commands, and the head command is the one running.
	 */
	private TAction<TPoint>		tMove = new TAction<TPoint>();
	private TAction<TFPoint>	tScale = new TAction<TFPoint>();
	private TAction<Integer>	tRotate = new TAction<Integer>();
	private TAction<Integer>	tOpacity = new TAction<Integer>();
	private TShake		tShake = new TShake();
	
	private Bitmap		image;
	private BitmapDrawable	drawable;
	/**
	 * Holds the image already cut by the mask and placed for the screen, built once and kept until
	 * imageRecycle.
	 */
	private Bitmap		maskimage;
	private BitmapDrawable	maskdrawable;
	/**
	 * These hold half the canvas size in screen pixels and are the screen point that an origin of
	 * (0,0) maps to.
	 */
	private final float	centerX, centerY;
	/**
	 * Set to -1 on an axis whose bitmap is mirrored; checkImage compares the sign of the scale
	 * against them.
	 */
	private float		matrixx, matrixy;
	
	/**
	 * The context must be the Avg activity, and its canvas size must already be set, since the
	 * centre is read once here.
	 */
	public TImageDelta(Context context, String id) {
		avg = (Avg)context;
		layerId = id;
		initialize();
		
		centerX = avg.tScreenStatus.canvasWidth / 2;
		centerY = avg.tScreenStatus.canvasHeight / 2;
	}
	private void initialize() {
		imageRecycle();
		
		tStatus.initialize();
		tCurrent.initialize();
		tMove.clear();
		tScale.clear();
		tRotate.clear();
		tOpacity.clear();
		tShake.clear();
		
		renewFlag = false;
	}
	
	/**
	 * Both the resting and current flags are set, so showing or hiding takes effect at the next
	 * render with no fade.
	 */
	public void setVisible(boolean flag) {
		if (tStatus.visible != flag) { renewFlag = true; }
		tStatus.visible = tCurrent.visible = flag;
	}
	
	/**
	 * Only the resting flag is cleared, so the layer keeps drawing until tick finds opacity 0,
	 * which allows a fade-out before it vanishes.
	 */
	public void setHide() {
		if (tStatus.visible) { renewFlag = true; }
		tStatus.visible = false;
	}
	
	/**
	 * Each channel drops expired commands until it finds one still running, then interpolates
	 * between that command's start and end. A channel with an empty queue goes back to its tStatus
	 * value. All four channels use the same easing rule.
	 */
	public boolean tick(long currentTime) {
		while (tMove.isAction()) {
			TAction<TPoint>.Command com = tMove.get();
			if (currentTime >= com.endTime) {
				tMove.next();
				// loop is checked first, so get() here always returns the command that next() just
				// moved to the tail. If that command's start is more than 10000 time units in the
				// past, the queue is re-based to now, so it does not race through a long backlog.
				if (tMove.loop && tMove.get().startTime + 10000 < currentTime) {
					tMove.refresh(currentTime);
				}
				renewFlag = true;
				continue;
			}
			
			// currentTime is assumed to be at or after the command's start. With a zero-length
			// command it is already past endTime and skipped above, so maxTime is never 0 here.
			float maxTime = com.endTime - com.startTime;
			float nowTime = currentTime - com.startTime;
			float rate;
			int accel = com.accel;
			// accel 0 or 1 is linear, above 1 eases in, and below 0 eases out. For example, at
			// half time accel 2 gives 0.5² = 0.25, and accel -2 gives 1 - 0.5² = 0.75.
			if (accel == 1 || accel == 0) {
				rate = nowTime / maxTime;
			} else if (accel > 0) {
				rate = (float)Math.pow(nowTime / maxTime, accel);
			} else {
				rate = 1 - (float)Math.pow(1 - nowTime / maxTime, Math.abs(accel));
			}
			tCurrent.origin.x = com.start.x + Math.round((com.end.x - com.start.x) * rate);
			tCurrent.origin.y = com.start.y + Math.round((com.end.y - com.start.y) * rate);
			renewFlag = true;
			break;
		}
		// The resting origin is used only when no move is queued, and shake is added afterwards,
		// so it sits on top of either value.
		if (!tMove.isAction()) {
			tCurrent.origin.x = tStatus.origin.x;
			tCurrent.origin.y = tStatus.origin.y;
		}
		
		TPoint shake = tShake.get(currentTime);
		if (shake != null) {
			tCurrent.origin.x += shake.x;
			tCurrent.origin.y += shake.y;
			renewFlag = true;
		}

		while (tScale.isAction()) {
			TAction<TFPoint>.Command com = tScale.get();
			if (currentTime >= com.endTime) {
				tScale.next();
				if (tScale.loop && tScale.get().startTime + 10000 < currentTime) {
					tScale.refresh(currentTime);
				}
				renewFlag = true;
				continue;
			}
			
			float maxTime = com.endTime - com.startTime;
			float nowTime = currentTime - com.startTime;
			float rate;
			int accel = com.accel;
			if (accel == 1 || accel == 0) {
				rate = nowTime / maxTime;
			} else if (accel > 0) {
				rate = (float)Math.pow(nowTime / maxTime, accel);
			} else {
				rate = 1 - (float)Math.pow(1 - nowTime / maxTime, Math.abs(accel));
			}
			tCurrent.scale.x = com.start.x + (com.end.x - com.start.x) * rate;
			tCurrent.scale.y = com.start.y + (com.end.y - com.start.y) * rate;
			renewFlag = true;
			break;
		}
		if (!tScale.isAction()) {
			tCurrent.scale.x = tStatus.scale.x;
			tCurrent.scale.y = tStatus.scale.y;
		}
		
		while (tRotate.isAction()) {
			TAction<Integer>.Command com = tRotate.get();
			if (currentTime >= com.endTime) {
				tRotate.next();
				if (tRotate.loop && tRotate.get().startTime + 10000 < currentTime) {
					tRotate.refresh(currentTime);
				}
				renewFlag = true;
				continue;
			}
			
			float maxTime = com.endTime - com.startTime;
			float nowTime = currentTime - com.startTime;
			float rate;
			int accel = com.accel;
			if (accel == 1 || accel == 0) {
				rate = nowTime / maxTime;
			} else if (accel > 0) {
				rate = (float)Math.pow(nowTime / maxTime, accel);
			} else {
				rate = 1 - (float)Math.pow(1 - nowTime / maxTime, Math.abs(accel));
			}
			tCurrent.rotate = com.start + Math.round((com.end - com.start) * rate);
			renewFlag = true;
			break;
		}
		if (!tRotate.isAction()) {
			tCurrent.rotate = tStatus.rotate;
		}
		
		while (tOpacity.isAction()) {
			TAction<Integer>.Command com = tOpacity.get();
			if (currentTime >= com.endTime) {
				tOpacity.next();
				if (tOpacity.loop && tOpacity.get().startTime + 10000 < currentTime) {
					tOpacity.refresh(currentTime);
				}
				renewFlag = true;
				continue;
			}
			
			float maxTime = com.endTime - com.startTime;
			float nowTime = currentTime - com.startTime;
			float rate;
			int accel = com.accel;
			if (accel == 1 || accel == 0) {
				rate = nowTime / maxTime;
			} else if (accel > 0) {
				rate = (float)Math.pow(nowTime / maxTime, accel);
			} else {
				rate = 1 - (float)Math.pow(1 - nowTime / maxTime, Math.abs(accel));
			}
			tCurrent.opacity = com.start + Math.round((com.end - com.start) * rate);
			renewFlag = true;
			break;
		}
		if (!tOpacity.isAction()) {
			tCurrent.opacity = tStatus.opacity;
		}
		// With setHide, tCurrent.visible stays true until opacity is 0, and only then does render
		// release the layer.
		if (tCurrent.opacity == 0 && !tStatus.visible) {
			tCurrent.visible = false;
		}

		// A nonzero camera offset forces a redraw for every frame it lasts.
		if (avg.tCanvasDelta.cameraOffsetX != 0 || avg.tCanvasDelta.cameraOffsetY != 0) renewFlag = true;

		return renewFlag;
	}
	
	/**
	 * Hidden layers free their bitmaps and drop every tween, so showing them again reloads from
	 * storage. The rectangle is the image size times the absolute scale, placed around the screen
	 * centre. A negative scale is handled by checkImage, which mirrors the bitmap.
	 */
	public void render(Canvas canvas) {
		if (!tStatus.visible && !tCurrent.visible) {
			imageRecycle();
			
			tMove.clear();
			tScale.clear();
			tRotate.clear();
			tOpacity.clear();
			tShake.clear();
			
			renewFlag = false;
			return;
		}
		
		// loadImage does nothing once image is set. A filename that cannot be loaded is set to
		// null, so later frames do not retry it.
		loadImage();
		if (image == null) {
			renewFlag = false;
			return;
		}
				
		float absScaleX = Math.abs(tCurrent.scale.x);
		float absScaleY = Math.abs(tCurrent.scale.y);

		// アニメーションの算出
		float centerX;
		float centerY;
		float width;
		float height;
		// Camera layers are placed relative to the camera position and multiplied by the canvas
		// and camera scale. The half size uses only the camera scale.
		if (tStatus.camera) {
			float scale = avg.tScreenStatus.canvasScale * avg.tCanvasDelta.cameraScale;
			centerX = (tCurrent.origin.x - avg.tCanvasDelta.cameraX) * scale;
			centerY = (tCurrent.origin.y - avg.tCanvasDelta.cameraY) * scale;
			width = image.getWidth() * absScaleX * avg.tCanvasDelta.cameraScale / 2;
			height = image.getHeight() * absScaleY * avg.tCanvasDelta.cameraScale / 2;
		} else {
			float scale = avg.tScreenStatus.canvasScale;
			centerX = tCurrent.origin.x * scale;
			centerY = tCurrent.origin.y * scale;
			width = image.getWidth() * absScaleX / 2;
			height = image.getHeight() * absScaleY / 2;
		}
		float left, right, top, bottom;
		// Only layers that allow shift follow the camera offset. Others stay fixed when the offset
		// changes.
		if (tStatus.shift) {
			left =		this.centerX + centerX - width + avg.tCanvasDelta.cameraOffsetX;
			right =		this.centerX + centerX + width + avg.tCanvasDelta.cameraOffsetX;
			top =		this.centerY + centerY - height + avg.tCanvasDelta.cameraOffsetY;
			bottom =	this.centerY + centerY + height + avg.tCanvasDelta.cameraOffsetY;
		} else {
			left =		this.centerX + centerX - width;
			right =		this.centerX + centerX + width;
			top =		this.centerY + centerY - height;
			bottom =	this.centerY + centerY + height;
		}

		// Keep the center point in place when the image is scaled
		float centerDistX = tStatus.center.x * absScaleX - tStatus.center.x;
		float centerDistY = tStatus.center.y * absScaleY - tStatus.center.y;
		left -= centerDistX;
		right -= centerDistX;
		top -= centerDistY;
		bottom -= centerDistY;
		
		// This may replace image and drawable with a mirrored copy, so it has to run before either
		// is drawn below.
		checkImage(tCurrent.scale.x, tCurrent.scale.y);
		
		if (tStatus.maskname != null && !tStatus.maskname.equals("")) {
			// The masked result is built once and cached in maskimage. It is rebuilt only after
			// imageRecycle(), which setMask and setFilename both call. A mask that cannot be loaded
			// leaves the layer undrawn, as a missing image does.
			if (maskimage == null) {
				Bitmap m = avg.tstorage.loadImage(tStatus.maskname);
				if (m == null) { renewFlag = false; return; }
				int w = m.getWidth();
				int h = m.getHeight();
				
				Canvas c = null;
				try {
					// If ARGB_8888 runs out of memory, allocation is retried at ARGB_4444 after a
					// GC. If both fail, maskimage stays null, no composite is built and the layer is
					// not drawn this time.
					maskimage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					c = new Canvas(maskimage);
					maskdrawable = new BitmapDrawable(maskimage);
				} catch (OutOfMemoryError e) {
					System.gc();
					try {
						maskimage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
						c = new Canvas(maskimage);
						maskdrawable = new BitmapDrawable(maskimage);
					} catch (OutOfMemoryError e4) {
					}
				}

				// The image is drawn at its screen bounds onto a canvas the size of the mask, so
				// mask pixels line up with screen pixels from (0,0).
				if (maskimage != null) {
					drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
					drawable.setAntiAlias(false);
					drawable.setAlpha(255);
					drawable.draw(c);
				
					// Scale each drawn pixel's alpha by the mask's low byte
					int[] src = new int[w];
					int[] dst = new int[w];
					int a, r;
					for (int y = 0; y < h; y++) {
						m.getPixels(src, 0, w, 0, y, w, 1);
						maskimage.getPixels(dst, 0, w, 0, y, w, 1);
						for (int x = 0; x < w; x++) {
							// The new alpha is about a × r / 256: the product fills bits 16 to 31,
							// and the mask keeps only its top byte. Example: a = 255 and r = 128
							// gives 32640, whose top byte is 127.
							a = dst[x] >> 24 & 0xFF;
							r = src[x] & 0xFF;
							dst[x] = dst[x] & 0x00FFFFFF | (a * r << 16) & 0xFF000000;
						}
						maskimage.setPixels(dst, 0, w, 0, y, w, 1);
					}
				}

				// The source mask is no longer needed once the composite exists; only maskimage is
				// kept.
				m.recycle();
			}

			// The mask composite already holds position and scale, so it is drawn at its own size.
			// It is not rotated. It is built at full opacity, and the opacity is applied here.
			if (maskdrawable != null && tCurrent.opacity != 0) {
				maskdrawable.setBounds(0, 0, maskimage.getWidth(), maskimage.getHeight());
				maskdrawable.setAntiAlias(false);
				maskdrawable.setAlpha(tCurrent.opacity);
				maskdrawable.draw(canvas);
			}
		} else if (tCurrent.opacity != 0) {
			// The rotation changes only this layer. Restoring to the saved count undoes it before
			// the next layer draws.
			int restoreCount = canvas.getSaveCount();
			canvas.save();
			
			drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
			drawable.setAntiAlias(false);
			drawable.setAlpha(tCurrent.opacity);
			// The pivot is the centre of the box moved by the scaled centre point, so a layer with
			// a set centre turns about that point.
			float realCenterX = tStatus.center.x * tCurrent.scale.x;
			float realCenterY = tStatus.center.y * tCurrent.scale.y;
			canvas.rotate(tCurrent.rotate,
				Math.round((right - left) / 2 + left + realCenterX),
				Math.round((bottom - top) / 2 + top) + realCenterY);
			drawable.draw(canvas);
	
			canvas.restoreToCount(restoreCount);
		}
		
		renewFlag = false;
	}

	/**
	 * Any mirroring from an earlier checkImage is dropped here because the flags go back to 1;
	 * checkImage in the same render mirrors the bitmap again if the scale is negative.
	 */
	private void loadImage() {
		if (image != null || tStatus.filename == null) return;
		
		imageRecycle();
		image = avg.tstorage.loadImage(tStatus.filename);
		matrixx = 1;
		matrixy = 1;
		
		if (image == null) {
			tStatus.filename = null;
		} else {
			drawable = new BitmapDrawable(image);
			
			renewFlag = true;
		}
	}
	
	/**
	 * Copies the current back buffer into this layer and resets its transform. The filename
	 * "capture" marks the image as one not loaded from storage. If no bitmap can be made, nothing
	 * is copied and the layer keeps its file.
	 */
	public void capture() {
		imageRecycle();
		
		try {
			image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e4) {
				return;
			}
		}
		Canvas c = new Canvas(image);
		c.drawBitmap(avg.tCanvasDelta.backImage, 0, 0, null);

		drawable = new BitmapDrawable(image);
		
		renewFlag = true;

		tStatus.filename = "capture";
		setXY(0, 0);
		setScale(1);
		setRotate(0);
		setOpacity(255);
	}
	
	/**
	 * The bitmap is reloaded and mirrored only when the sign of a scale axis changes, not on every
	 * frame. A scale of 0 counts as positive.
	 */
	private void checkImage(float x, float y) {
		boolean change = false;
		if (x >= 0 && matrixx < 0) {
			change = true;
			matrixx = 1;
		}
		if (x < 0 && matrixx >= 0) {
			change = true;
			matrixx = -1;
		}
		if (y >= 0 && matrixy < 0) {
			change = true;
			matrixy = 1;
		}
		if (y < 0 && matrixy >= 0) {
			change = true;
			matrixy = -1;
		}
		
		// A reload that fails clears the filename, and image stays null from imageRecycle until
		// setFilename is called again.
		if (change && tStatus.filename != null) {
			imageRecycle();
			// A layer made by capture has the filename "capture", so this reload goes to storage
			// under that name.
			Bitmap temp = avg.tstorage.loadImage(tStatus.filename);
			
			if (temp == null) {
				tStatus.filename = null;
			} else {
				Matrix matrix = new Matrix();
				matrix.preScale(matrixx, matrixy);
				image = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, false);
				drawable = new BitmapDrawable(image);
				
				renewFlag = true;
			}
		}
	}

	public void destroyImage() {
		imageRecycle();
		initialize();
	}
	
	/**
	 * Dropping the mask composite here is what makes render rebuild it. Because of this, setMask
	 * and setFilename both call this.
	 */
	public void imageRecycle() {
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (drawable != null) {
			if (drawable.getBitmap() != null) drawable.getBitmap().recycle();
			drawable = null;
		}
		if (maskimage != null) {
			maskimage.recycle();
			maskimage = null;
		}
		if (maskdrawable != null) {
			if (maskdrawable.getBitmap() != null) maskdrawable.getBitmap().recycle();
			maskdrawable = null;
		}
	}
	
	/**
	 * The filename must not be null, since equals is called on it. The old bitmap is freed at
	 * once, and the new one loads at the next render.
	 */
	public void setFilename(String filename) {
		if (!filename.equals(tStatus.filename)) renewFlag = true;
		tStatus.setFilename(filename);
		imageRecycle();
	}
	
	public void setMask(String filename) {
		tStatus.maskname = filename;
		imageRecycle();
	}
	
	/**
	 * The move queue is emptied, so a position set here replaces any running move.
	 */
	public void setXY(int x, int y) {
		if (tStatus.origin.x != x || tCurrent.origin.y != y) {
			renewFlag = true;
		}
		tCurrent.origin.x = tStatus.origin.x = x;
		tCurrent.origin.y = tStatus.origin.y = y;
		tMove.clear();
	}
	
	public TPoint getXY() {
		return tStatus.origin;
	}
	
	public void setScale(float scale) {
		setScale(scale, scale);
	}

	public void setScale(float x, float y) {
		if (tStatus.scale.x != x || tStatus.scale.y != y) {
			renewFlag = true;
		}
		tStatus.scale.x = tCurrent.scale.x = x;
		tStatus.scale.y = tCurrent.scale.y = y;
		tScale.clear();
	}
	
	public void setRotate(int rotate) {
		if (tStatus.rotate != rotate) {
			renewFlag = true;
		}
		tStatus.rotate = tCurrent.rotate = rotate;
		tRotate.clear();
	}
	
	public void setOpacity(int opacity) {
		if (tStatus.opacity != opacity) {
			renewFlag = true;
		}
		tStatus.opacity = tCurrent.opacity = opacity;
		tOpacity.clear();
	}
	
	public void setCenter(int x, int y) {
		tStatus.center.x = x;
		tStatus.center.y = y;
	}
	
	public void setMove(int x, int y, int time, long currentTime, boolean change) {
		setMove(x, y, time, 1, currentTime, change);
	}
	/**
	 * Each added move starts where the last queued one ends, or at the resting origin when the
	 * queue is empty, so queued moves play one after another. With change true the resting origin
	 * jumps to the target at once, but tick still draws the tween while it runs.
	 */
	public void setMove(int x, int y, int time, int accel, long currentTime, boolean change) {
		TAction<TPoint>.Command com = tMove.getLast();
		if (com == null) {
			tMove.add(
				new TPoint(tStatus.origin.x, tStatus.origin.y),
				new TPoint(x, y),
				time, currentTime, accel
			);
		} else {
			tMove.add(
				com.end,
				new TPoint(x, y),
				time, currentTime, accel
			);
		}
		if (change) { tCurrent.origin.x = tStatus.origin.x = x; tCurrent.origin.y = tStatus.origin.y = y; }
	}
	public void setMoveOffset(int x, int y, int time, long currentTime, boolean change) {
		setMoveOffset(x, y, time, 1, currentTime, change);
	}
	/**
	 * The offset is added to the end of the last queued move, so a chain of offsets adds up. For
	 * example, offsets of (10,0) twice from (0,0) end at (20,0).
	 */
	public void setMoveOffset(int x, int y, int time, int accel, long currentTime, boolean change) {
		TAction<TPoint>.Command com = tMove.getLast();
		if (com == null) {
			tMove.add(
				new TPoint(tStatus.origin.x, tStatus.origin.y),
				new TPoint(tStatus.origin.x + x, tStatus.origin.y + y),
				time, currentTime, accel
			);
		} else {
			tMove.add(
				com.end,
				new TPoint(com.end.x + x, com.end.y + y),
				time, currentTime, accel
			);
		}
		if (change) { tStatus.origin.x += x; tStatus.origin.y += y; }
	}
	
	public void setScale(float scale, int time, int accel, long currentTime, boolean change) {
		setScale(scale, scale, time, accel, currentTime, change);
	}
	public void setScale(float endX, float endY, int time, int accel, long currentTime, boolean change) {
		TAction<TFPoint>.Command com = tScale.getLast();
		if (com == null) {
			tScale.add(
				new TFPoint(tStatus.scale.x, tStatus.scale.y),
				new TFPoint(endX, endY),
				time, currentTime, accel
			);
		} else {
			tScale.add(
				com.end,
				new TFPoint(endX, endY),
				time, currentTime, accel
			);
		}
		if (change) { tStatus.scale.x = endX; tStatus.scale.y = endY; }
	}
	
	public void setRotate(int rotate, int time, int accel, long currentTime, boolean change) {
		TAction<Integer>.Command com = tRotate.getLast();
		if (com == null) {
			tRotate.add(tStatus.rotate, rotate, time, currentTime, accel);
		} else {
			tRotate.add(com.end, rotate, time, currentTime, accel);
		}
		if (change) { tStatus.rotate = rotate; }
	}
	
	public void setOpacity(int opacity, int time, int accel, long currentTime, boolean change) {
		TAction<Integer>.Command com = tOpacity.getLast();
		if (com == null) {
			tOpacity.add(tStatus.opacity, opacity, time, currentTime, accel);
		} else {
			tOpacity.add(com.end, opacity, time, currentTime, accel);
		}
		if (change) { tStatus.opacity = opacity; }
	}

	public void setShake(int vertical, int horizontal, int vinterval, int hinterval, int time, long currentTime) {
		tShake.set(vertical, horizontal, vinterval, hinterval, time, currentTime);
	}
	
	/**
	 * With change true, the point the layer has reached becomes its resting position; with false,
	 * it snaps back to tStatus.
	 */
	public void stopMove(boolean change) {
		if (tMove.isAction()) renewFlag = true;
		tMove.clear();
		if (change) { setXY((int)tCurrent.origin.x, (int)tCurrent.origin.y); }
	}
	
	public void stopScale(boolean change) {
		if (tScale.isAction()) renewFlag = true;
		tScale.clear();
		if (change) { setScale(tCurrent.scale.x, tCurrent.scale.y); }
	}
	
	public void stopRotate(boolean change) {
		if (tRotate.isAction()) renewFlag = true;
		tRotate.clear();
		if (change) { setRotate(tCurrent.rotate); }
	}
	
	public void stopOpacity(boolean change) {
		if (tOpacity.isAction()) renewFlag = true;
		tOpacity.clear();
		if (change) { setOpacity(tCurrent.opacity); }
	}

	public void stopShake() {
		if (tShake.isAction()) renewFlag = true;
		tShake.clear();
	}
	
	/**
	 * Each channel is stopped in turn, and shake has no resting value to keep.
	 */
	public void stopAnimation(boolean change) {
		stopMove(change);
		stopScale(change);
		stopRotate(change);
		stopOpacity(change);
		stopShake();
	}
	
	public void setMoveLoop(boolean loop) { tMove.loop = loop; }
	public void setScaleLoop(boolean loop) { tScale.loop = loop; }
	public void setRotateLoop(boolean loop) { tRotate.loop = loop; }
	public void setOpacityLoop(boolean loop) { tOpacity.loop = loop; }
	public boolean isMove() { return tMove.isAction(); }
	public boolean isScale() { return tScale.isAction(); }
	public boolean isRotate() { return tRotate.isAction(); }
	public boolean isOpacity() { return tOpacity.isAction(); }
	public boolean isAnimation() {
		return isMove() || isScale() || isRotate() || isOpacity();
	}
	
	public void setLevel(int level) {
		if (tStatus.level != level) renewFlag = true;
		tStatus.level = level;
	}
	
	public int getLevel() {
		return tStatus.level;
	}
	
	public void setOrder(int order) {
		if (tStatus.order != order) renewFlag = true;
		tStatus.order = order;
	}

	public int getOrder() {
		return tStatus.order;
	}
	
	public void setIsCharacter(boolean flag) {
		tStatus.ischaracter = flag;
	}
	
	public boolean isCharacter() {
		return tStatus.ischaracter;
	}
	
	public void clearImage() {
		setVisible(false);
	}
	
	public void setNocamera(boolean flag) {
		tStatus.camera = !flag;
	}
	
	public void setNoshift(boolean flag) {
		tStatus.shift = !flag;
	}

	/**
	 * renewFlag is set even when parsing fails.
	 */
	public boolean setParam(String str) {
		renewFlag = true;
		return tStatus.setParam(str);
	}
	public String getParam() {
		return tStatus.getParam();
	}
	
	public String getDebugString() {
		return "'"+tStatus.filename+"'"+" ("+tStatus.origin.x+","+tStatus.origin.y+")"
			+" scale=("+tStatus.scale.x+","+tStatus.scale.y+") rotate="+tStatus.rotate+" alpha="+tStatus.opacity
			+" level="+tStatus.level+(tStatus.visible ? " visible" : "");
	}

	/**
	 * Commands are kept in order, with the head running. Times are absolute, and each new command
	 * starts when the last one ends.
	 */
	private class TAction<T> {
		private List<Command> command;
		private boolean loop;
		
		TAction() { command = new ArrayList<Command>(); }
		
		/**
		 * currentTime is used only for an empty queue. Otherwise the command starts at the
		 * previous endTime, so for example a 300 tween after one ending at 1000 runs from 1000 to
		 * 1300.
		 */
		private void add(T start, T end, int time, long currentTime, int accel) {
			if (command.size() != 0) currentTime = command.get(command.size()-1).endTime;
			command.add(new Command(start, end, currentTime, currentTime + time, accel));
		}
		
		private Command get() {
			return command.size() == 0 ? null : command.get(0);
		}
		
		private Command getLast() {
			return command.size() == 0 ? null : command.get(command.size()-1);
		}
		
		/**
		 * With loop on, the finished head is moved past the tail. Example: A [0,100] and B
		 * [100,300] make A [300,400]. A lone command moves by its own length.
		 */
		private void next() {
			if (command.size() == 0) return;
			
			Command com = command.get(0);
			command.remove(0);
			if (loop) {
				long time = (command.size() != 0 ?
						(command.get(command.size()-1).endTime - com.startTime) :
						(com.endTime - com.startTime));
				com.startTime += time;
				com.endTime += time;
				command.add(com);
				// A queue that takes no time cannot loop, as it would run again at the same time
				// for ever; it runs out as a queue without loop does.
				if (time <= 0) loop = false;
			}
		}
		
		/**
		 * The head's start is moved to currentTime, and every other command is shifted by the same
		 * amount to keep their spacing.
		 */
		private void refresh(long currentTime) {
			long time = currentTime - command.get(0).startTime;
			for (Command com : command) {
				com.startTime += time;
				com.endTime += time;
			}
		}
		
		private void clear() {
			command.clear();
			loop = false;
		}
		
		private boolean isAction() {
			return command.size() != 0;
		}
		
		private class Command {
			T start, end;
			long startTime, endTime;
			int accel;
			
			Command(T start, T end, long startTime, long endTime, int accel) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
				this.accel = accel;
			}
		}
	}
	
	private class TStatus {
		boolean visible;
		String filename;
		String maskname;
		TPoint center	= new TPoint();
		TPoint origin	= new TPoint();
		TFPoint scale	= new TFPoint();
		int rotate;
		int opacity; // 255が不透明, 0が透明
		int level;
		int order;
		boolean ischaracter;
		boolean camera;
		boolean shift;
		
		private void initialize() {
			origin.x = 0;
			origin.y = 0;
			center.x = 0;
			center.y = 0;
			scale.x = 1;
			scale.y = 1;
			rotate = 0;
			opacity = 255;
			visible = false;
		}
		
		/**
		 * Input is the format getParam writes: a single-quoted filename, mask, origin, centre,
		 * scale x and y, rotate, opacity, level, order and four flags, then optional quoted tween
		 * groups. Those groups are loaded with loop on, since getParam writes only looping queues.
		 */
		private boolean setParam(String str) {
			// A trailing comma is added so the last field ends in a comma. An empty string throws
			// StringIndexOutOfBoundsException here.
			if (str.charAt(str.length() - 1) != ',') str += ",";
			List<String> param = new ArrayList<String>();
			boolean quote = false;
			int start = 0;
			int i=0;
			// Commas inside single quotes do not split, so a group such as 'move:0,0,10,10,500,1'
			// stays one field. One pair of surrounding quotes is then removed.
			do {
				if (str.charAt(i) == '\'') {
					if (quote) {
						quote = false;
					} else {
						quote = true;
					}
				} else if (!quote && str.charAt(i) == ',') {
					int s = start, e = i;
					if (str.charAt(s) == '\'' && str.charAt(e-1) == '\'') {
						s++; e--;
					}
					param.add(str.substring(s, e));
					start = i+1;
				}
				i++;
			} while (i < str.length());
			
			if (param.size() >= 9) {
				TImageDelta.this.setFilename(param.get(0));
				// getParam writes a null mask as the text null, and that text maps back to null
				// here.
				maskname =	"null".equals(param.get(1)) ? null :param.get(1);
				origin.x =	Integer	.parseInt(param.get(2));
				origin.y =	Integer	.parseInt(param.get(3));
				center.x =	Integer	.parseInt(param.get(4));
				center.y =	Integer	.parseInt(param.get(5));
				scale.x =	Float	.parseFloat(param.get(6));
				scale.y =	Float	.parseFloat(param.get(7));
				rotate =	Integer	.parseInt(param.get(8));
				opacity =	Integer	.parseInt(param.get(9));
				level =		Integer	.parseInt(param.get(10));
				order =		Integer	.parseInt(param.get(11));
				ischaracter = "true".equals(param.get(12));
				camera =	"true".equals(param.get(13));
				shift =		"true".equals(param.get(14));
				visible =	"true".equals(param.get(15));
				// The restored tweens all start from the context's current time. Saved durations
				// and accel values are kept, but their old start times are not.
				long currentTime = avg.currentTime;
				for (i=16; i < param.size(); i++) {
					String[] p = param.get(i).split(":");
					if ("move".equals(p[0])) {
						for (int j=1; j < p.length; j++) {
							String[] pp = p[j].split(",");
							tMove.add(
								new TPoint(Integer.parseInt(pp[0]), Integer.parseInt(pp[1])),
								new TPoint(Integer.parseInt(pp[2]), Integer.parseInt(pp[3])),
								Integer.parseInt(pp[4]), currentTime, Integer.parseInt(pp[5])
							);
						}
						tMove.loop = true;
					} else if ("scale".equals(p[0])) {
						for (int j=1; j < p.length; j++) {
							String[] pp = p[j].split(",");
							tScale.add(
								new TFPoint(Float.parseFloat(pp[0]), Float.parseFloat(pp[1])),
								new TFPoint(Float.parseFloat(pp[2]), Float.parseFloat(pp[3])),
								Integer.parseInt(pp[4]), currentTime, Integer.parseInt(pp[5])
							);
						}
						tScale.loop = true;
					} else if ("opacity".equals(p[0])) {
						for (int j=1; j < p.length; j++) {
							String[] pp = p[j].split(",");
							tOpacity.add(Integer.parseInt(pp[0]), Integer.parseInt(pp[1]), 
								Integer.parseInt(pp[2]), currentTime, Integer.parseInt(pp[3])
							);
						}
						tOpacity.loop = true;
					} else if ("rotate".equals(p[0])) {
						for (int j=1; j < p.length; j++) {
							String[] pp = p[j].split(",");
							tRotate.add(Integer.parseInt(pp[0]), Integer.parseInt(pp[1]),
								Integer.parseInt(pp[2]), currentTime, Integer.parseInt(pp[3])
							);
						}
						tRotate.loop = true;
					} else if ("shake".equals(p[0])) {
						String[] pp = p[1].split(",");
						tShake.set(
							Integer.parseInt(pp[0]), Integer.parseInt(pp[1]),
							Integer.parseInt(pp[2]), Integer.parseInt(pp[3]),
							0, currentTime
						);
					}
				}
				return true;
			}
			return false;
		}
		
		private void setFilename(String filename) {
			this.filename = filename;
		}
		
		private String getParam() {
			// The filename is quoted and the mask is not. Each looping queue is written as
			// 'name:start,end,duration,accel' for every command, with two numbers for start and
			// end in move and scale.
			String str = 
				"'"+filename+"',"+maskname+","
				+origin.x+","+origin.y+","+center.x+","+center.y+","+scale.x+","+scale.y+","+rotate+","+opacity+","
				+level+","+order+","+ischaracter+","+camera+","+shift+","+visible+",";
			if (tMove.isAction() && tMove.loop) {
				str += "'move";
				for (TAction<TPoint>.Command com : tMove.command) {
					str += ":"+com.start.x+","+com.start.y+","+com.end.x+","+com.end.y+","+(com.endTime-com.startTime)+","+com.accel;
				}
				str += "',";
			}
			if (tScale.isAction() && tScale.loop) {
				str += "'scale";
				for (TAction<TFPoint>.Command com : tScale.command) {
					str += ":"+com.start.x+","+com.start.y+","+com.end.x+","+com.end.y+","+(com.endTime-com.startTime)+","+com.accel;
				}
				str += "',";
			}
			if (tOpacity.isAction() && tOpacity.loop) {
				str += "'opacity";
				for (TAction<Integer>.Command com : tOpacity.command) {
					str += ":"+com.start+","+com.end+","+(com.endTime-com.startTime)+","+com.accel;
				}
				str += "',";
			}
			if (tRotate.isAction() && tRotate.loop) {
				str += "'rotate";
				for (TAction<Integer>.Command com : tRotate.command) {
					str += ":"+com.start+","+com.end+","+(com.endTime-com.startTime)+","+com.accel;
				}
				str += "',";
			}
			// Only a shake whose start and end times are equal is saved. setParam restores it with
			// time 0.
			if (tShake.isAction() && tShake.startTime == tShake.endTime) {
				str += "'shake:"+tShake.vertical+","+tShake.horizontal+","+tShake.vinterval+","+tShake.hinterval+"',";
			}
			return str;
		}
	}
	
	/**
	 * Rebuilt by tick for each frame, and read only by render and by the stop methods.
	 */
	private class TCurrent {
		TFPoint origin = new TFPoint();
		TFPoint scale = new TFPoint();
		int rotate;
		int opacity; // 255が不透明, 0が透明
		boolean visible;
		
		private void initialize() {
			origin.x = 0;
			origin.y = 0;
			scale.x = 1;
			scale.y = 1;
			rotate = 0;
			opacity = 255;
			visible = false;
		}
	}
}

/*
 * A tappable choice map. Callers set a background, up to 30 image items with messages and a
 * message window position, then call start. start sets the phase, clears skip and auto, may fade
 * in the background, and shows the map. Each tick passes the key to keyAction, which tracks focus
 * through press, hold or drag, release and cancel. When a release lands on a focused item, its
 * index goes into local flag 0 and the host is asked for its script init tick. hide clears every
 * slot.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TGeneralMap {

	/**
	 * Slot count for all three parallel arrays, so every index passed to setItem, setDisabled or
	 * setEnabled must be 0 to 29.
	 */
	private static final int ItemCount = 30;

	private Context context;
	private boolean visible;

	private Item[] items;
	/**
	 * keyAction reads this array, while Item.render reads the item's own flag. setDisabled and
	 * setEnabled write both, so they need setItem for that index first.
	 */
	private boolean[] disabled;
	private String[] message;

	private String bgname;

	/**
	 * Holds the last keyAction value, which is -1 on most ticks. end stores whatever the latest
	 * tick left here.
	 */
	private int result;
	private int wx, wy, wc;

	public TGeneralMap(Context _context){
		items = new Item[ItemCount];
		disabled = new boolean[ItemCount];
		message = new String[ItemCount];
		context = _context;
		visible = false;
	}

	public void initialize(){
		// initialize
		for(int i = 0; i < ItemCount; i++){
			items[i] = null;
			disabled[i] = false;
			message[i] = null;
		}
	}

	public void show(){
		visible = true;
	}
	public void hide(){
		visible = false;
		initialize();
	}

	public void start(){
		((Avg) context).setPhase(33);
		((Avg) context).setSkipFlag(false);
		((Avg) context).setAutoFlag(false);
		// The background and its fade are set only when local flag 4 is zero. Otherwise the
		// current layer is kept.
		if(((Avg) context).localdata.flags.getLocalFlag(4) == 0){
			((Avg) context).tCanvasDelta.setLayer("bg", bgname, 0, 0, 1.0f, 0, 255, 0);
			((Avg) context).tCanvasDelta.setWipe("fade", 1000);
		}
		show();
		((Avg) context).tCanvasDelta.invalidate();
	}
	public void end(){
		((Avg) context).localdata.flags.setLocalFlag(0, result);
		((Avg) context).setInitScriptTick();
	}

	public void setBG(String name){
		bgname = name;
	}
	public void setItem(int no, String name, int x, int y, String mes){
		if(items[no] != null) items[no] = null;
		items[no] = new Item(((Avg) context).tstorage.loadImage(name), x, y);
		message[no] = mes;
	}

	public void setDisabled(int no){
		disabled[no] = true;
		items[no].disabled = true;
	}
	public void setEnabled(int no){
		disabled[no] = false;
		items[no].disabled = false;
	}

	public void setWindow(int x, int y, int c){
		wx = x;
		wy = y;
		wc = c;
	}

	public void tick(TKey key){
		result = keyAction(key);

		// Only a release over a focused item gives a non-negative index.
		if(result >= 0){
			((Avg) context).localdata.flags.setLocalFlag(0, result);
			((Avg) context).setInitScriptTick();
		}
	}

	// returns the index of the selected item, or -1 when nothing was selected
	private int keyAction(TKey key){
		int status = key.getStatus();
		// A press focuses just the first enabled item under the down point.
		if(status == TKey.Pressed){
			TPoint downpoint = key.getDownPoint();
			for(int i = 0; i < items.length; i++){
				if(disabled[i]) continue;
				if(downpoint != null && items[i] != null && items[i].checkPos(downpoint.x, downpoint.y)){
					items[i].setFocused(true);
					return -1;
				}
			}
		} else if(status == TKey.Released || status == 5 || status == 6){
			// If more than one item is focused, the highest index wins. Every item is unfocused
			// and the key is cleared before returning.
			int result = -1;
			for(int i = 0; i < items.length; i++){
				if(disabled[i]) continue;
				if(items[i] == null) continue;
				if(items[i].getFocused()) result = i;
				items[i].setFocused(false);
			}
			key.clear(); key.clearKeyCode();
			return result;
		} else if(status == TKey.Held || status == TKey.Dragged){
			TPoint down = key.getDownPoint();
			TPoint current = key.getCurrentPoint();
			for(int i = 0; i < items.length; i++){
				if(disabled[i]) continue;
				if(items[i] == null) continue;
				if(down != null && current != null){
					// Focus lasts only while both the down and current points are inside the item.
					// For an item at x 100 with width 50, a drag from 120 to 160 fails, because
					// 160 is not below 150. Releasing there then selects nothing.
					if(items[i].checkPos(down.x, down.y) && items[i].checkPos(current.x, current.y)){
						items[i].setFocused(true);
					} else {
						items[i].setFocused(false);
					}
				} else {
					items[i].setFocused(false);
				}
			}
		} else if(status == TKey.Cancelled){
			TPoint downpoint = key.getDownPoint();
			for(int i = 0; i < items.length; i++){
				if(disabled[i]) continue;
				if(items[i] == null) continue;
				if(downpoint != null && items[i].checkPos(downpoint.x, downpoint.y)){
					key.clear(); key.clearKeyCode(); // steal this key
				}
				items[i].setFocused(false);
			}
		}
		return -1;
	}

	public void render(Canvas c){
		if(!visible) return;

		for(int i = 0; i < items.length; i++){
			if(items[i] != null){
				items[i].render(c);
				if(items[i].getFocused() && message[i] != null){
					((Avg) context).tMessage.meswin.drawChars(c, message[i], wx, wy, wc);
				}
			}
		}
	}

	class Item {
		private Bitmap image;
		private int x, y;
		private boolean focus;
		private boolean visible;
		private boolean disabled;

		Item(Bitmap img, int _x, int _y){
			image = img;
			x = _x;
			y = _y;
			visible = true;
			focus = false;
		}

		private void render(Canvas c){
			if(image == null) return;
			if(!visible) return;

			// the image holds three stacked rows: normal, focused, disabled
			int width = image.getWidth();
			// A 60x90 image gives 30-pixel rows. A disabled item draws rows 60 to 90, and a
			// focused one draws rows 30 to 60.
			int height = image.getHeight() / 3;

			int srcx1 = 0, srcy1 = 0, srcx2 = width, srcy2 = height;
			if(disabled){
				srcy1 += height * 2;
				srcy2 += height * 2;
			} else if(focus){
				srcy1 += height;
				srcy2 += height;
			}

			c.drawBitmap(image, new Rect(srcx1, srcy1, srcx2, srcy2), new Rect(x, y, x + width, y + height), null);
		}

		private void setPos(int _x, int _y){
			x = _x;
			y = _y;
		}
		private int getX(){
			return x;
		}
		private int getY(){
			return y;
		}

		private boolean checkPos(int ex, int ey){
			// The hit area is one frame, full width by a third of the height, and excludes the
			// right and bottom edges.
			return (getVisible() && x <= ex && ex < x + image.getWidth() && y <= ey && ey < y + image.getHeight() / 3);
		}

		private void setVisible(boolean flag){
			visible = flag;
		}
		private boolean getVisible(){
			return (visible && image != null) ? true: false;
		}

		private void setFocused(boolean flag){
			// The 100 ms fade runs only on an actual change, so repeated setFocused(true) calls
			// during a hold do not restart it.
			if(focus != flag){
				((Avg) context).tCanvasDelta.setWipe("fade", 100);
			}
			focus = flag;
		}
		private boolean getFocused(){
			return (focus && image != null) ? true: false;
		}
	}
}

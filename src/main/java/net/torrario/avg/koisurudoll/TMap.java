/*
 * Runs a map screen with two pages of seven slots each, where the slots shown come from local
 * flags. start sets phase 31, turns off skip and auto, loads icons and fades in the page
 * background. tick turns key input into a choice through keyAction. Choosing the last slot flips
 * the page, and choosing any other slot hides the map and sets phase 32. render draws the visible
 * icons, the highlight and the highlighted place's name. end stores the chosen map index in local
 * flag 19.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TMap
{
	/**
	 * Indexed by getMapIndex, i.e. page*7 + slot; its 14 entries cover both pages.
	 */
	private static final String[] mapName = {"\u6ce2\u306e\u30d7\u30fc\u30eb", "\u98f2\u98df\u5e97",
			"\u30d7\u30fc\u30eb",
			"\uff73\uff6b\uff70\uff80\uff70\uff7d\uff97\uff72\uff80\uff9e\uff70\u4e57\u308a\u5834",
			"\uff73\uff6b\uff70\uff80\uff70\uff7d\uff97\uff72\uff80\uff9e\uff70",
			"\uff73\uff6b\uff70\uff80\uff70\uff7d\uff97\uff72\uff80\uff9e\uff70\u4e57\u308a\u5834",
			"\u65bd\u8a2d\u5916\u89b3", "\u30ab\u30b8\u30ce", "\u516c\u5712", "\u30c9\u30fc\u30e0\u5165\u308a\u53e3",
			"\uff22\uff21\uff32", "\u53d7\u4ed8", "\u4e8b\u52d9\u6240", "\u30c9\u30fc\u30e0\u5185\u89b3"};
	/**
	 * A slot's flag number is page*7 + slot + 20, e.g. page 1 slot 3 reads flag 30.
	 */
	private static final int mapFlagOffset = 20;

	/**
	 * Top-left pixel of each slot; the first index is the page and the second is the slot.
	 */
	private static final int mapPosx[][] = {
		{328,164,496,206,344,286,326},
		{168,356,510,172,366,532,486}
	};

	private static final int mapPosy[][] = {
		{68,126,208,250,316,250,6},
		{60,64,116,186,196,292,6}
	};
	
	private static final int mapIndexNum = 7;
	/**
	 * A non-zero flag value v draws icon v-1 in render. The highlight draws icon 5 for ordinary
	 * slots and icon 6 for the page-switch slot.
	 */
	private static final int mapIconNum = 5;

	private int mapCursor;
	private int mapPage;

	private boolean mapVisible;

	private Context context;
	/**
	 * Loaded as char0 to char6 on start, only where still null, and released in hide.
	 */
	private Bitmap[] mapIconImage = new Bitmap[mapIndexNum];
	
	public TMap(Context context)
	{
		this.context = context;
	}

	public void start()
	{
		// Reopens on the page last shown.
		start(mapPage);
	}
	
	public void start(int mapPage)
	{
		this.mapPage = mapPage;
		
		((Avg)context).setPhase(31);

		((Avg)context).setSkipFlag(false);
		((Avg)context).setAutoFlag(false);
		
		mapCursor = -1;
		mapVisible = true;

		for (int index = 0; index < mapIndexNum; index++) {
			if (mapIconImage[index] == null) {
				mapIconImage[index] = ((Avg)context).tstorage.loadImage("char" + index);
			}
		}
		((Avg)context).tCanvasDelta.setLayer("bg", "map" + mapPage, 0, 0, 1.0f, 0, 255, 0);
		((Avg)context).tCanvasDelta.setWipe("fade",1000);
	}

	public void end()
	{
		((Avg)context).localdata.flags.setLocalFlag(19, getMapIndex());
		((Avg)context).setInitScriptTick();
	}

	public void hide()
	{
		mapVisible = false;
		
		// After this, render draws nothing, since mapVisible is false.
		for (int i = 0; i < mapIndexNum; i++) mapIconImage[i] = null;
	}
	
	public void tick(TKey key)
	{
		
		// keyAction yields a slot only on release while a slot is highlighted; otherwise -1.
		int answer = keyAction(key);
		if (answer >= 0) {
			// the last slot switches to the other map page
			if (mapCursor == mapIndexNum - 1) {
				mapCursor = -1;
				// & 1 toggles the page between 0 and 1.
				mapPage = (mapPage + 1) & 1;
				((Avg)context).tCanvasDelta.setLayer("bg", "map" + mapPage, 0, 0, 1.0f, 0, 255, 0);
				((Avg)context).tCanvasDelta.setWipe("fade",1000);
			} else {
				hide();
				((Avg)context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
				((Avg)context).tCanvasDelta.setWipe("fade",1000);
				((Avg)context).setPhase(32);
			}
		}

	}

	/**
	 * Hit tests use each slot's own char image size as its bounds. Slots whose flag is 0 or less
	 * are skipped.
	 */
	private int keyAction(TKey key)
	{
		int status = key.getStatus();

		// Highlights the first shown slot under the touch-down point, or none.
		if (status == TKey.Pressed) {
			// highlight the icon under the touch point
			TPoint downPoint = key.getDownPoint();
			int cursor = -1;
			for (int index = 0; index < mapIndexNum; index++) {

				int exists = getMapFlag(index);
				if (exists <= 0) continue;
				
				int posx = mapPosx[mapPage][index];
				int posy = mapPosy[mapPage][index];
				if ((downPoint.x >= posx) && (downPoint.x < posx + mapIconImage[index].getWidth()) &&
					(downPoint.y >= posy) && (downPoint.y < posy + mapIconImage[index].getHeight())) {
					cursor = index;
					break;
				}
			}
			// The fade runs only when the highlight actually changes.
			if (mapCursor != cursor) {
				mapCursor = cursor;
				((Avg)context).tCanvasDelta.setWipe("fade",1000);
			}
		} else if (status == TKey.Released || status == 5 || status == 6) {
			// Clearing the key consumes the release, so the same choice is returned once.
			key.clear();
			return mapCursor;
		} else if (status == TKey.Held || status == TKey.Dragged) {
			// keep the highlight only while the point stays on the icon that was pressed
			TPoint downPoint = key.getDownPoint();
			TPoint currentPoint = key.getCurrentPoint();
			int cursor = -1;
			for (int index = 0; index < mapIndexNum; index++) {
				
				int exists = getMapFlag(index);
				if (exists <= 0) continue;
				
				int posx = mapPosx[mapPage][index];
				int posy = mapPosy[mapPage][index];
				if ((downPoint.x >= posx) && (downPoint.x < posx + mapIconImage[index].getWidth()) &&
					(downPoint.y >= posy) && (downPoint.y < posy + mapIconImage[index].getHeight())) {
					if ((currentPoint.x >= posx) && (currentPoint.x < posx + mapIconImage[index].getWidth()) &&
						(currentPoint.y >= posy) && (currentPoint.y < posy + mapIconImage[index].getHeight())) {
						cursor = index;
					}
					break;
				}
			}
			if (mapCursor != cursor) {
				mapCursor = cursor;
				((Avg)context).tCanvasDelta.setWipe("fade",1000);
			}
		}
		return -1;
	}

	public void render(Canvas canvas)
	{
		if (mapVisible == true) {
			// The loop stops before the last slot, so the page-switch icon appears only while it
			// is highlighted.
			for (int index = 0; index < mapIndexNum - 1; index++) {

				int exists = getMapFlag(index);
				if (exists <= 0) continue;

				int posx = mapPosx[mapPage][index];
				int posy = mapPosy[mapPage][index];
				canvas.drawBitmap(mapIconImage[exists - 1], posx, posy, null);
			}
			if (mapCursor >= 0) {
				int posx = mapPosx[mapPage][mapCursor];
				int posy = mapPosy[mapPage][mapCursor];
				// Draws the highlighted place's name at (16, 440) in opaque black.
				canvas.drawBitmap(mapIconImage[(mapCursor != mapIndexNum - 1 ? mapIconNum : mapIndexNum - 1)], posx, posy, null);
				((Avg)context).tMessage.meswin.drawChars(canvas, mapName[getMapIndex()], 16, 440, 0xff000000);
			}
		}
	}

	/**
	 * Logs each lookup before reading the flag.
	 */
	private int getMapFlag(int index)
	{
		LogUtil.log("getMapFlag:" + index + "," + (mapPage * mapIndexNum + index + mapFlagOffset));
		return ((Avg)context).localdata.flags.getLocalFlag(mapPage * mapIndexNum + index + mapFlagOffset);
	}

	/**
	 * E.g. page 1 with cursor 2 gives 9.
	 */
	private int getMapIndex()
	{
		return mapPage * mapIndexNum + mapCursor;
	}

	/**
	 * Same numbering as getMapFlag, applied to the highlighted slot.
	 */
	private int getMapFlagIndex()
	{
		return mapPage * mapIndexNum + mapCursor + mapFlagOffset;
	}
}

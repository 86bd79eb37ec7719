/*
 * Covers saving and loading slots through the game menu and the load screen, keeping global data
 * over a restart, and the text form that LocalData and layers save to and load from. The scene
 * tests run a script, act through the menu and taps, and check the files written and the state
 * restored. The round-trip tests save one LocalData to text and load it into a new one, once under
 * a comma-decimal locale.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;

/**
 * Slots saved and loaded through the game menu and the title's Continue, global data kept over a
 * restart, and the text forms a slot rests on.
 */
public class TSaveLoadTest extends GameDriver {
	/** Taps the middle of the slot row whose text holds label, e.g. "No.2". */
	private void tapSlot(String label) {
		// Searches the whole window by text and asserts exactly one match, so a label that appears
		// in two rows fails here instead of tapping the wrong one.
		ArrayList<View> found = new ArrayList<View>();
		avg.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		int[] xy = new int[2];
		found.get(0).getLocationInWindow(xy);
		tap(xy[0] + found.get(0).getWidth() / 2, xy[1] + found.get(0).getHeight() / 2);
	}

	@Test
	public void saveThenLoadBringsTheSceneBack() throws Exception {
		start();
		// Everything after the first message block changes the state, so a load that brings back
		// the saved scene must undo all of it.
		writeScript("sl", "#menu on", "#mes on",
				"#layer set bg bg01 0 0 1 1 0 255 0",
				"#layer set girl girl01 100 0 1 1 0 255 1 chr",
				"#layer moveaction girl 40,0,400:-40,0,400 offset loop",
				"#bgm bgm01", "#set f3 7", "#savetitle Chapter",
				"First line", "second line", "*",
				"#keywait",
				"#layer set bg bg02 0 0 1 1 0 255 0", "#layer delete girl", "#bgm stop", "#set f3 9",
				"Later", "*");
		runScript("sl");
		idle(500);
		// Sampled while the message window shows, to compare with the window after the load.
		int window = capture().getPixel(760, 465);
		menu("Save");
		tapSlot("No.2");
		assertTrue(new File(avg.tstorage.storagePath + "save/02.dat").isFile());
		assertTrue(new File(avg.tstorage.storagePath + "save/02.jpg").isFile());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(avg.tSaveLoad.getVisible());

		// Taps up to 20 times to get past the message and #keywait until the later block has set
		// f3 to 9.
		for (int i = 0; i < 20 && avg.localdata.flags.getLocalFlag(3) != 9; i++) {
			tap(400, 240);
		}
		assertEquals(9, avg.localdata.flags.getLocalFlag(3));
		assertFalse(avg.tCanvasDelta.isLayer("girl"));
		assertEquals(null, avg.localdata.script.getBGM());

		menu("Load");
		tapSlot("No.2");
		assertFalse(avg.tSaveLoad.getVisible());
		idle(1000);
		assertEquals(Avg.PhaseScript, avg.getPhase());
		assertEquals("sl", avg.localdata.script.getStatus().getName());
		assertEquals(8, avg.localdata.script.getStatus().getCounter());
		assertEquals("First line\nsecond line", avg.localdata.script.getMessage());
		assertEquals(7, avg.localdata.flags.getLocalFlag(3));
		assertEquals("bgm/bgm01.snd", avg.localdata.script.getBGM());
		assertTrue(avg.tmediaplayer.isPlaying(0));
		assertTrue(avg.tCanvasDelta.layerMap.get("bg").getParam().startsWith("'img/bg01.img'"));
		assertTrue(avg.tCanvasDelta.isLayerMove("girl"));
		// Restoring girl with the "chr" argument puts it back in layerOrder entry 1, as before the
		// save.
		assertTrue(avg.tCanvasDelta.layerOrder.get(1).contains("girl"));
		// the script goes on from the message and stops where it stopped before
		idle(500);
		// bg is still bg01 after 500 ms, so the script is held at the message and has not run on
		// to the bg02 line.
		assertTrue(avg.tCanvasDelta.layerMap.get("bg").getParam().startsWith("'img/bg01.img'"));
		// the window shows it again, and one tap goes on past it
		assertEquals(window, capture().getPixel(760, 465));
		tap(400, 240);
		assertFalse(avg.tMessage.isBusy());
	}

	@Test
	public void restartKeepsGlobalDataAndContinueListsTheSlot() throws Exception {
		start();
		// The kidoku, album and s flags go to global data, which the checks after the restart
		// read.
		writeScript("gl", "#kidoku 10", "#album ev01", "#set s5 7", "#savetitle Prologue",
				"Hello", "*", "#savepoint");
		runScript("gl");
		File autosave = new File(avg.tstorage.storagePath + "save/00.dat");
		// Taps until the #savepoint autosave exists, 20 times at most.
		for (int i = 0; i < 20 && !autosave.isFile(); i++) {
			tap(400, 240);
		}
		controller.pause().stop().destroy();

		start();
		idle(500);
		assertTrue(avg.globaldata.flags.getAlbumFlag(0));
		assertEquals(7, avg.globaldata.flags.getGlobalFlag(5));
		assertTrue(avg.globaldata.flags.getKidokuFlag(10));
		avg.tSaveLoad.showLoad(6);
		idle(100);
		tapSlot("Prologue");
		idle(1000);
		assertEquals(Avg.PhaseScript, avg.getPhase());
		assertEquals("gl", avg.localdata.script.getStatus().getName());
	}

	@Test
	public void textFormsRoundTrip() throws Exception {
		start();
		LocalData.Script script = avg.localdata.script;
		script.getStatus().setName2("chapter1");
		script.getStatus().setCounter(12);
		ScriptStatus caller = new ScriptStatus();
		caller.setName2("main");
		caller.setCounter(3);
		script.pushStack(caller);
		script.setMessage("one\ntwo");
		avg.localdata.flags.setLocalFlag(4, 42);
		avg.tCanvasDelta.setLayer("girl", "chr/girl01.img", 120, 40, 1f, 0, 128, 1);
		TImageDelta girl = avg.tCanvasDelta.layerMap.get("girl");
		// Two queued moves, out to 160 and back to 120, set to loop, so that the text form has to
		// carry a move queue.
		girl.setMove(160, 40, 300, avg.currentTime, false);
		girl.setMove(120, 40, 300, avg.currentTime, false);
		girl.setMoveLoop(true);

		LocalData copy = new LocalData(avg, "id", 200);
		copy.loadBeta(avg.localdata.saveBeta());
		assertEquals("chapter1", copy.script.getStatus().getName());
		assertEquals(12, copy.script.getStatus().getCounter());
		assertEquals(1, copy.script.getStackPointer());
		assertEquals("main", copy.script.getStack()[0].getName());
		assertEquals(3, copy.script.getStack()[0].getCounter());
		assertEquals("one\ntwo", copy.script.getMessage());
		assertEquals(42, copy.flags.getLocalFlag(4));
		// Entry 1 of the saved layer order begins with "Keys:" and names girl.
		assertTrue(copy.layerOrder.get(1).startsWith("Keys:") && copy.layerOrder.get(1).contains("girl,"));

		TImageDelta back = new TImageDelta(avg, "girl");
		// setParam loads the saved text of the layer and returns true when it parses.
		assertTrue(back.setParam(copy.layerMap.get("girl")));
		assertEquals(girl.getParam(), back.getParam());
		assertTrue(back.getParam().contains(",120,40,") && back.getParam().contains(",128,"));
		assertTrue(back.isMove());
	}

	@Test
	public void textFormKeepsColonsEmptyTweetTextAndScaleUnderACommaLocale() throws Exception {
		start();
		LocalData.Script script = avg.localdata.script;
		// A comma and colons in the title and the message, and an empty tweet text, test whether
		// the text form keeps these values intact.
		script.setSaveTitle("Dawn, 6:30");
		script.setMessage("It is 6:30: time to go");
		script.getTwStatus().add(new TwStatus("mika", ""));
		script.setCameraScale(1.5f);
		LocalData copy = new LocalData(avg, "id", 200);
		Locale locale = Locale.getDefault();
		// Under Locale.GERMANY a decimal is written 1,5; the load runs under it, and the old
		// locale is put back in finally so that later tests are not affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			copy.loadBeta(avg.localdata.saveBeta());
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("Dawn, 6:30", copy.script.getSaveTitle());
		assertEquals("It is 6:30: time to go", copy.script.getMessage());
		assertEquals(1, copy.script.getTwStatus().size());
		assertEquals("", copy.script.getTwStatus().get(0).text);
		assertEquals(1.5f, copy.script.getCameraScale(), 0f);
	}
}

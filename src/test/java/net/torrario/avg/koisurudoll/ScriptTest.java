/*
 * Runs scripts in the live game and checks flags, layers, phases and timing against them. Most
 * tests write a script, run it, then step frames with idle or real sleeps and read the state. The
 * call test also reads the autosave file back into a separate LocalData to check the positions it
 * records.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

/**
 * A new game, and the script rules it rests on: flags and expressions, if/else nesting,
 * call/return with the position a save records, waits, wipes, layer moves, masks and shakes.
 */
public class ScriptTest extends GameDriver {
	/**
	 * Reads local flag i from the running game.
	 */
	int flag(int i) {
		return avg.localdata.flags.getLocalFlag(i);
	}

	@Test
	public void startPlaysTheFirstScenarioBackToTheTitle() {
		start();
		idle(2000);
		tap(400, 170);
		idle(2500);
		assertEquals(Avg.PhaseScript, avg.getPhase());
		assertTrue(avg.tCanvasDelta.isLayer("bg"));
		assertTrue(avg.tCanvasDelta.isLayer("girl"));
		assertEquals("bgm/bgm01.snd", avg.localdata.script.getBGM());
		assertTrue(avg.tmediaplayer.isPlaying(0));
		assertTrue(avg.localdata.script.getMessage(), avg.localdata.script.getMessage().startsWith("【ミカ】\n"));
		assertTrue(avg.tMessage.isBusy());
		tapToTitle();
		// the scenario unlocked Start1-Start4 on the Extra page; Start3 comes back to that page
		idle(1500);
		tap(400, 420);
		tap(620, 270);
		idle(1500);
		assertEquals("start3", avg.localdata.script.getStatus().getName());
		tapToTitle();
		tap(620, 220);
		idle(100);
		assertEquals("start2", avg.localdata.script.getStatus().getName());
	}

	/**
	 * Taps at most eight times, one second apart, and stops as soon as the phase leaves
	 * PhaseScript; it fails if the game has not reached the title by then.
	 */
	void tapToTitle() {
		for (int i = 0; i < 8 && avg.getPhase() == Avg.PhaseScript; i++) {
			tap(400, 300);
			idle(1000);
		}
		assertEquals(Avg.PhaseTitle, avg.getPhase());
	}

	@Test
	public void flagsExpressionsAndNestedIfs() throws Exception {
		start();
		idle(2000);
		// Traced: f1=3 and f2=0, so the inner else sets f3=2. 5-3+1=3 and (3*2)%4=2, so f4=1.
		// w2==4, so the else runs: f5=0+4-1=3. Dividing by 0 leaves f6 at 0, #rnd f7 1 gives 0,
		// and b is false.
		writeScript("e", "#set f1 3", "#set w2 4",
				"#if f1==3", "#if f2>0", "#set f3 1", "#else", "#set f3 2", "#endif", "#else", "#set f3 9", "#endif",
				"#if 5-3+1==3&&(f1*2)%4==2", "#set f4 1", "#endif",
				"#if !(w2==4)", "#set f5 1", "#else", "#add f5 w2", "#sub f5 1", "#endif",
				"#div f6 0", "#rnd f7 1", "#if b", "#set f8 1", "#endif");
		runScript("e");
		assertEquals(2, flag(3));
		assertEquals(1, flag(4));
		assertEquals(3, flag(5));
		assertEquals(0, flag(6));
		assertEquals(0, flag(7));
		assertEquals("the trial has not been bought", 0, flag(8));
		// w2 is read at localFlagSize+2, so the w flags sit in the same store after the local f
		// flags.
		assertEquals(4, flag(avg.settings.localFlagSize + 2));
		assertEquals(3, avg.tScript.getExpression("5-3+1"));
		// 10-2-3 gives 5 only when subtraction runs left to right; grouping from the right would
		// give 11.
		assertEquals(5, avg.tScript.getExpression("10-2-3"));
		// -3+1 is -2, so the unary minus applies to f1 alone before the addition.
		assertEquals(-2, avg.tScript.getExpression("-f1+1"));
	}

	@Test
	public void callAndReturnKeepThePosition() throws Exception {
		start();
		idle(2000);
		// #call enters sub at the label, so f9 stays 0; #return resumes main at the line after the
		// call, which sets f6.
		writeScript("main", "#call sub:there", "#set f6 1");
		writeScript("sub", "#set f9 1", "#label there", "#set f5 1", "#savepoint", "#return");
		runScript("main");
		assertEquals(1, flag(5));
		assertEquals(1, flag(6));
		assertEquals(0, flag(9));
		assertEquals(0, avg.localdata.script.getStackPointer());
		assertEquals("main", avg.localdata.script.getStatus().getName());
		// the last autosave, at #return, recorded the sub script and that command's line
		LocalData saved = new LocalData(avg, "x", 200);
		saved.loadBeta(java.nio.file.Files.readAllBytes(new java.io.File(avg.tstorage.storagePath + "save/00.dat").toPath()));
		assertEquals("sub,4", saved.script.getStatus().getSaveString());
		assertEquals("main,1", saved.script.getStack()[0].getSaveString());
	}

	@Test
	public void waitsHoldTheScript() throws Exception {
		start();
		idle(2000);
		// Each step in this script holds the one after it, and the test releases them one at a
		// time in order.
		writeScript("w", "#wait 60000", "#set f1 1",
				"#delay 100", "#layer set d bg02 0 0 1 1 0 255 1", "#delay off", "#wait2 300", "#set f2 1", "#keywait", "#set f3 1",
				"#layer set bg bg01 0 0 1 1 0 255 0", "#layer wipe rule_left 500", "#set f4 1",
				"#layer move bg 100 0 500 1 sync", "#set f5 1", "#layer show ev ev01 0 0 1 1 0 255 6 fade");
		runScript("w");
		assertEquals(51, avg.getPhase());
		tap(400, 300);
		assertEquals(1, flag(1));
		tap(400, 300);
		assertEquals("wait2 takes no tap", 0, flag(2));
		assertTrue("what #delay queued runs during the wait", avg.tCanvasDelta.isLayer("d"));
		// #wait2 ends only after real time passes, so the thread sleeps 350 ms of the 300 ms wait
		// before stepping a frame.
		Thread.sleep(350);
		idle(100);
		assertEquals(1, flag(2));
		idle(300);
		assertEquals(0, flag(3));
		tap(400, 300);
		assertEquals(1, flag(3));
		// The tap ended #keywait and the wipe has started; f4 waits until the 500 ms wipe is over.
		assertTrue(avg.tCanvasDelta.isWipe());
		assertEquals(0, flag(4));
		idle(600);
		assertFalse(avg.tCanvasDelta.isWipe());
		assertEquals(1, flag(4));
		assertEquals(0, flag(5));
		// The sync move holds the script for its 500 ms, after which bg stands at x=100.
		idle(600);
		assertEquals(1, flag(5));
		assertEquals(100, avg.tCanvasDelta.layerMap.get("bg").getXY().x);
		assertTrue(avg.tCanvasDelta.layerMap.get("ev").getDebugString().contains("rotate=0 alpha=255"));
	}

	@Test
	public void masksDrawAtTheLayersOpacityAndAMissingOneDrawsNothing() throws Exception {
		start();
		idle(2000);
		// ev01 is red 173; half opacity through bg01, whose blue is 235, keeps 0.5*235/255 of it
		writeScript("m", "#layer set bg ev01 0 0 1 1 0 128 0", "#layer mask bg bg01", "#wait 60000");
		runScript("m");
		// 173 × 128/255 × 235/255 ≈ 80, checked within ±3.
		assertEquals(80, Color.red(capture().getPixel(100, 100)), 3);
		writeScript("n", "#layer set bg bg01 0 0 1 1 0 255 0", "#layer mask bg nosuch", "#wait 60000");
		runScript("n");
		assertEquals(Color.BLACK, capture().getPixel(100, 100));
		// a wipe whose mask is missing fades
		writeScript("w", "#layer wipe nosuch 300", "#set f1 1", "#wait 60000");
		runScript("w");
		assertTrue(avg.tCanvasDelta.isWipe());
		idle(400);
		assertFalse(avg.tCanvasDelta.isWipe());
		assertEquals(1, flag(1));
	}

	@Test
	public void loopOfStepsThatTakeNoTimeEnds() throws Exception {
		start();
		idle(2000);
		writeScript("l", "#layer set bg bg01 0 0 1 1 0 255 0", "#wait 60000");
		runScript("l");
		// what "#layer moveaction bg 100,0,0 loop" queues; the layer's tick runs apart, as a hang
		// would stop the test
		avg.tCanvasDelta.setLayerAnimationMove2("bg", 100, 0, 0, 1, avg.currentTime, true);
		avg.tCanvasDelta.setLayerAnimationMoveLoop("bg", true);
		TImageDelta bg = avg.tCanvasDelta.layerMap.get("bg");
		Thread tick = new Thread(() -> bg.tick(avg.currentTime + 33));
		tick.setDaemon(true);
		tick.start();
		tick.join(5000);
		assertFalse(tick.isAlive());
		assertFalse(bg.isMove());
		assertEquals(100, bg.getXY().x);
	}

	@Test
	public void cameraShakesAlongItsOwnAxes() throws Exception {
		start();
		idle(2000);
		// With these arguments the whole offset lies on Y, at a magnitude of exactly 4, and X
		// stays 0.
		writeScript("s", "#layer set bg bg01 0 0 1 1 0 255 0", "#layer shake camera 4 0 50 0 0", "#wait 60000");
		runScript("s");
		assertEquals(0, avg.tCanvasDelta.cameraOffsetX, 0);
		assertEquals(4, Math.abs(avg.tCanvasDelta.cameraOffsetY), 0);
		// f1 being set shows that the quake does not hold the script.
		writeScript("q", "#layer quake camera 4 4 0 0", "#set f1 1", "#wait 60000");
		runScript("q");
		assertEquals(1, flag(1));
	}
}

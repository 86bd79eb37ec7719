package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

/**
 * The settings screen opened from the title: changes apply at once and are kept after a restart.
 */
public class TConfigTest extends GameDriver {
	/** Taps the middle of a view on the screen, as a player does. */
	private void tapView(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// getLocationInWindow gives the top-left; adding half the size aims at the centre.
		tap(p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2);
	}

	private void openFromTitle() {
		idle(2000);
		// the title's Config button: canvas 300..500 x 250..290
		tap(400, 270);
		assertTrue(avg.tconfig.getVisible());
	}

	@Test
	public void configFromTitle() {
		start();
		openFromTitle();
		TConfig config = avg.tconfig;
		GlobalData.Environment env = avg.globaldata.environment;
		// Message speed cycles through three values, so one tap turns 2 into 0.
		int speed = (env.getMessageSpeed() + 1) % 3;
		assertTrue(env.getEffectMode());

		tapView(config.effectMode);
		// Set directly, since a tap would not land on a chosen value.
		config.bgmVolume.setProgress(20);
		tapView(config.messageSpeed);
		assertFalse(env.getEffectMode());
		assertEquals(20, env.getBGMVolume());
		assertEquals(speed, env.getMessageSpeed());
		assertEquals("OFF", config.effectMode.getText().toString());
		tapView(config.close);
		assertFalse(config.getVisible());

		// a restart loads the saved values and the screen shows them; BACK closes it
		controller.pause().stop().destroy();
		start();
		env = avg.globaldata.environment;
		assertFalse(env.getEffectMode());
		assertEquals(20, env.getBGMVolume());
		assertEquals(speed, env.getMessageSpeed());
		openFromTitle();
		assertEquals(20, avg.tconfig.bgmVolume.getProgress());
		assertEquals("OFF", avg.tconfig.effectMode.getText().toString());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(avg.tconfig.getVisible());
		assertEquals(Avg.PhaseTitle, avg.getPhase());

		// with effects off a wipe ends at once
		avg.tCanvasDelta.setWipe("fade", 1000);
		idle(100);
		assertFalse(avg.tCanvasDelta.isWipe());
	}
}

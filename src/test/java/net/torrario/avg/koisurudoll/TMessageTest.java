package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;

/**
 * The message window through the script: typing, the tap that completes it and the tap that
 * goes on, a block that goes on by itself, and a block that appends.
 */
public class TMessageTest extends GameDriver {
	@Test
	public void messagesTypeWaitAndAppend() throws Exception {
		start();
		// the title's fade-in is over
		idle(2000);
		writeScript("mes",
				"#mes on",
				"【Mika】",
				"Hello there, this is the first message of the test.",
				"*",
				"A second message goes on by itself.",
				"+",
				"And one more.",
				"**");
		runScript("mes");

		// the speaker's block is typed and stored with its speaker line
		assertTrue(avg.tMessage.isTyping());
		assertEquals("【Mika】\nHello there, this is the first message of the test.",
				avg.localdata.script.getMessage());

		// the window is drawn into a canvas-sized bitmap
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		avg.tMessage.renderMessageView(new Canvas(bitmap));
		// 400,465 lies inside the window near the bottom of the canvas.
		assertNotEquals(Color.BLACK, bitmap.getPixel(400, 465));

		// the first tap completes the text, which then waits
		tap(400, 240);
		assertFalse(avg.tMessage.isTyping());
		assertTrue(avg.tMessage.isBusy());
		// The completed text does not go on by time alone.
		idle(500);
		assertTrue(avg.tMessage.isBusy());

		// the second goes on: the '+' block goes on by itself to the '**' block, which appends
		tap(400, 240);
		// 4000 ms covers the typing and the self-advance of the '+' block.
		idle(4000);
		// '**' appends with no line break between the two texts.
		assertEquals("A second message goes on by itself.And one more.", avg.localdata.script.getMessage());
		assertFalse(avg.tMessage.isTyping());
		assertTrue(avg.tMessage.isBusy());
		tap(400, 240);
		// The last tap ends the message and frees the window.
		assertFalse(avg.tMessage.isBusy());
	}
}

package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView for script text, as the backlog shows it.
 */
public class ExTextView extends TextView {
	public ExTextView(Context context) {
		super(context);
	}

	public void setExText(String text) {
		// The text is set as it is.
		setText(text);
	}
}

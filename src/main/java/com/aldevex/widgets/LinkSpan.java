/*
 * A clickable text span that, when tapped, passes its stored text to an optional listener; if
 * there is no listener, the tap does nothing.
 */
package com.aldevex.widgets;

import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
	public interface LinkClickListener {
		void onLinkClick(String text);
	}

	private String text;
	private LinkClickListener listener;

	public LinkSpan(String t, LinkClickListener l) {
		text = t;
		listener = l;
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onLinkClick(text);
		}
	}
}

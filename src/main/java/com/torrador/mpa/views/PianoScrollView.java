/*
 * Scrolls a horizontal strip whose first child is a PianoView so that its marked area and selected
 * key come into view, padding each edge by a third of a white key width measured at layout.
 */
package com.torrador.mpa.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PianoScrollView extends HorizontalScrollView {
	private int keyPadding;

	public PianoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private PianoView getPianoView() {
		return (PianoView)getChildAt(0);
	}

	public void ensureSelectionVisible() {
		final PianoView v = getPianoView();
		final int width = getWidth();
		if (v == null || width <= 0) {
			return;
		}

		final int oldScrollX = getScrollX();
		final int markedAreaStart = (int)v.getMarkedAreaStart();
		final int markedAreaEnd = (int)v.getMarkedAreaEnd();
		final int markedAreaWidth = markedAreaEnd - markedAreaStart;

		final int padding = markedAreaWidth > width ? 0 : keyPadding;
		final int leftMarkedAreaEdge = markedAreaStart - padding;
		final int rightMarkedAreaEdge = markedAreaEnd + padding;

		// Scroll to the left edge by default; if the left edge is already
		// visible, only scroll as far as needed to show the right edge.
		final int right = oldScrollX + width < rightMarkedAreaEdge
				? rightMarkedAreaEdge - width : Integer.MIN_VALUE;
		// Example: with width 500, marked area 100..300 and padding 20, the edges are 80..320; at
		// scrollX 0 both edges are visible, so scrollX becomes MIN_VALUE and nothing scrolls,
		// while at scrollX 200 it becomes 80.
		final int scrollX = oldScrollX <= leftMarkedAreaEdge && right <= leftMarkedAreaEdge
				? right : leftMarkedAreaEdge;

		if (scrollX != Integer.MIN_VALUE) {
			// keep the selected key in view as well
			final int minLeft = (int)v.getSelectedKeyStart() - padding;
			int adjustedScrollX = scrollX;
			// When the selected key's padded start is not negative, scroll no further right than
			// it, then far enough right to show its padded end.
			if (minLeft >= 0) {
				final int left = Math.min(scrollX, minLeft);
				final int minRight = (int)v.getSelectedKeyEnd() + padding;
				adjustedScrollX = minRight > left + width ? minRight - width : left;
			}

			smoothScrollTo(adjustedScrollX, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			final PianoView pianoView = getPianoView();
			if (pianoView != null) {
				keyPadding = (int) (pianoView.getWhiteKeyWidth() / 3f);
				scrollTo((int)pianoView.getKeyLeft(3, true), 0);
			}
		}
	}
}

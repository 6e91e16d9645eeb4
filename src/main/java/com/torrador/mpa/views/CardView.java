/*
 * Caps a card's width at a maximum read from its styled attributes, shrinking the width measure
 * spec before the standard card measuring runs.
 */
package com.torrador.mpa.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.items.AttrIdTable;

/**
 * A drop-in replacement for {@link android.support.v7.widget.CardView} with
 * support for a maximum width.
 */
public class CardView extends android.support.v7.widget.CardView {
	private int maxWidth = 0;

	public CardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIdTable.cardView);
		maxWidth = a.getDimensionPixelSize(13, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int measuredWidth = MeasureSpec.getSize(widthSpec);
		// A maximum of 0 means no cap; the mode is kept, so an EXACTLY spec of 800 with a maximum
		// of 600 becomes EXACTLY 600.
		if (maxWidth > 0 && maxWidth < measuredWidth) {
			int mode = MeasureSpec.getMode(widthSpec);
			widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
		}
		super.onMeasure(widthSpec, heightSpec);
	}
}

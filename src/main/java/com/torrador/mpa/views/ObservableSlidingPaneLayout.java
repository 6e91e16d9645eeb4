package com.torrador.mpa.views;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * A {@link SlidingPaneLayout} that implements the ability to
 * attach a listener for getting notified on slideable state changes.
 */
public class ObservableSlidingPaneLayout extends SlidingPaneLayout {
	private boolean lastSlideable;
	private boolean pendingNotify;
	private PanelStateListener listener;

	public interface PanelStateListener {
		/**
		 * Called after a layout when the slideable state has changed, and on the
		 * first layout after the listener is set.
		 *
		 * @param slideable true if the panes overlap and slide.
		 */
		void onPanelStateChanged(boolean slideable);
	}

	public ObservableSlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void notifyIfChanged() {
		if (listener == null) {
			return;
		}
		// Waits for a layout with nonzero size, so a listener set earlier is told on the first
		// such layout.
		if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
			boolean slideable = isSlideable();
			if (pendingNotify || lastSlideable != slideable) {
				listener.onPanelStateChanged(slideable);
				pendingNotify = false;
			}
			lastSlideable = slideable;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		notifyIfChanged();
	}

	public void setOnLayoutChangeListener(PanelStateListener listener) {
		this.listener = listener;
		// Forces one callback even if the open state is unchanged.
		pendingNotify = true;
		notifyIfChanged();
	}
}

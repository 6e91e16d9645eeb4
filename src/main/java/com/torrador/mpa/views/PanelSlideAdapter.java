package com.torrador.mpa.views;

import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;

import ui.SlideTarget;

/**
 * Forwards the pane's slide offset to the target as progress, pinned to 1 when opened and 0 when
 * closed.
 */
public class PanelSlideAdapter implements SlidingPaneLayout.PanelSlideListener {

    private final SlideTarget slideTarget;

    public PanelSlideAdapter(SlideTarget slideTarget) {
        this.slideTarget = slideTarget;
    }

    @Override
    public void onPanelSlide(View panel, float offset) {
        slideTarget.setProgress(offset);
    }

    @Override
    public void onPanelOpened(View panel) {
        slideTarget.setProgress(1);
    }

    @Override
    public void onPanelClosed(View panel) {
        slideTarget.setProgress(0);
    }

}

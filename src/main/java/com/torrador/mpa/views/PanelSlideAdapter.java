/*
 * Drives a DrawerArrowDrawable from a SlidingPaneLayout's panel movement: each slide offset is
 * passed straight to the drawable's progress, and a fully opened or closed panel snaps progress to
 * 1 or 0.
 */
package com.torrador.mpa.views;

import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.View;

public class PanelSlideAdapter implements SlidingPaneLayout.PanelSlideListener {

    private final DrawerArrowDrawable slideTarget;

    public PanelSlideAdapter(DrawerArrowDrawable slideTarget) {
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

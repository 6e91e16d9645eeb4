package ui;

/**
 * Receives the progress of a slide, from 0 (closed) to 1 (open).
 */
public interface SlideTarget {
    void setProgress(float progress);
}

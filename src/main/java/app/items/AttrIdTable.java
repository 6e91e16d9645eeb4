/*
 * Holds the attribute arrays that the piano and card views pass to obtainStyledAttributes, and
 * each view reads an attribute by its position in its array. obtainStyledAttributes needs the ids
 * in ascending order, so a new attribute must go where its id falls, and every index after it
 * shifts. The android.R.attr ids lie below the app's own, which is why minWidth and minHeight lead
 * the card array.
 */
package app.items;

import com.torrador.mpa.R;

/**
 * Attribute id arrays for obtainStyledAttributes, each in ascending id order: an attribute's
 * index in its array is the index its view reads. The app's own attributes get ascending ids in
 * the order of res/values/attrs.xml.
 */
public final class AttrIdTable {

    /**
     * Indices run from primaryKeyColor at 0 to whiteKeyWidth at 14.
     */
    public static final int[] PianoView = {
            R.attr.primaryKeyColor,
            R.attr.blackKeyHeight,
            R.attr.blackKeyWidth,
            R.attr.dividerColor,
            R.attr.dividerWidth,
            R.attr.markerColor,
            R.attr.markerBottomMargin,
            R.attr.markerSize,
            R.attr.labelColor,
            R.attr.labelSize,
            R.attr.forcedMarkerColor,
            R.attr.highlightColor,
            R.attr.secondaryKeyColor,
            R.attr.maxKeyboardHeight,
            R.attr.whiteKeyWidth
    };

    /**
     * CardView's attributes, then maxWidth at index 13.
     */
    public static final int[] cardView = {
            android.R.attr.minWidth,
            android.R.attr.minHeight,
            R.attr.cardBackgroundColor,
            R.attr.cardCornerRadius,
            R.attr.cardElevation,
            R.attr.cardMaxElevation,
            R.attr.cardUseCompatPadding,
            R.attr.cardPreventCornerOverlap,
            R.attr.contentPadding,
            R.attr.contentPaddingLeft,
            R.attr.contentPaddingRight,
            R.attr.contentPaddingTop,
            R.attr.contentPaddingBottom,
            R.attr.maxWidth
    };
}

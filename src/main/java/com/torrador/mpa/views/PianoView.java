/*
 * Draws a five-octave keyboard and lets a tap select a note, which is reported to a
 * SelectionListener. Instance initializers build one Key per white key plus one after every white
 * step except 2 and 6, indexed in keyMap under each spelling; the constructor then loads colors
 * and sizes through readAttributes, and layoutKeys positions the keys from those sizes on every
 * layout pass. dispatchTouchEvent records the press point so the internal click listener can find
 * the key, choose a spelling and pass it to selectNote. setMarkup attaches note markers to keys
 * and records the horizontal span they cover, which onDraw and the package-private getters use.
 */
package com.torrador.mpa.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torrador.mpa.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.items.AttrIdTable;

import music.theory.Accidental;
import music.theory.Note;
import music.theory.NoteNames;
import music.theory.ScaleLibrary;

public class PianoView extends View {

    private static final int OCTAVES = 5;
    /**
     * 35 white keys; onMeasure makes the view exactly this many white key widths wide.
     */
    private static final int WHITE_KEY_COUNT = 7 * OCTAVES;
    /**
     * Full height from attributes: used when the height is unspecified, as the AT_MOST cap, and as
     * the reference height when scaling blackKeyHeight.
     */
    private int maxHeight;
    private int blackKeyHeight;
    /**
     * Template rectangles whose widths come from attributes and whose bottoms are set in
     * layoutKeys; each Key copies one and offsets it.
     */
    private RectF whiteKeyBounds;
    private RectF blackKeyBounds;
    private RectF markerBounds;
    private float bottomMargin;

    private int backgroundColor = 0xFFFF00FF;

    /** The selected note, drawn with the highlight paint, or null if none. */
    private Note selectedNote = Note.noteC(3);

    /**
     * Last ACTION_DOWN position, written by dispatchTouchEvent and read by the click listener,
     * since onClick receives no coordinates.
     */
    private final PointF touchPoint = new PointF();

    /**
     * Span of the selected note's key, filled only when setMarkup meets the selected note; each
     * non-empty setMarkup call first resets both to Float.MIN_VALUE.
     */
    private float selectedKeyStart = Float.MIN_VALUE;
    private float selectedKeyEnd = Float.MIN_VALUE;
    /**
     * Horizontal span from the leftmost to the rightmost marked key, recomputed by setMarkup.
     */
    private float markedAreaStart;
    private float markedAreaEnd;

    /** Keys carrying a markup, or null if there is none. */
    private Set<Key> markups;

    private SelectionListener selectionListener;

    private Paint whiteKeyPaint = new Paint();
    private Paint highlightPaint;
    private Paint dividerPaint;
    private Paint labelPaint;
    private Paint whiteLabelPaint;
    private Paint blackLabelPaint;
    private Paint dotPaint;
    private Paint markedDotPaint;
    {
        whiteKeyPaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint();
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);

        whiteLabelPaint = new Paint(labelPaint);
        blackLabelPaint = new Paint(labelPaint);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        // Shares dotPaint's fill and anti-aliasing; only its color is set separately.
        markedDotPaint = new Paint(dotPaint);

    }

    public PianoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PianoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        // Measured after the attributes are read, so the configured text size is used
        Rect bounds = new Rect();
        labelPaint.getTextBounds("C", 0, 1, bounds);
        labelHeight = bounds.height();
        // Offset that centers text vertically on a point: with bounds top -9 and bottom 1, height
        // is 10 and the offset is 10/2 - 1 = 4, so text drawn at y + 4 spans y - 5 to y + 5.
        labelBaseline = (bounds.height() / 2 - bounds.bottom);
    }

    private static int withAlpha(int baseColor, float alpha) {
        // Keeps the RGB channels and replaces alpha; 0.26f gives (int) 66.3 = 66.
        return Color.argb(((int) (alpha * 255)), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // R.style.PianoViewDefault supplies defaults, so attributes missing from the layout still
        // arrive here.
        TypedArray array = context.obtainStyledAttributes(attrs, AttrIdTable.PianoView, 0, R.style.PianoViewDefault);
        int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            // Index into the PianoView styleable
            int attr = array.getIndex(i);
            switch (attr) {
                case 1:
                    blackKeyHeight = array.getDimensionPixelSize(attr, 0);
                    break;
                case 2:
                    // Only the width is read now; the height is filled in by layoutKeys.
                    blackKeyBounds = new RectF(0, 0, array.getDimensionPixelSize(attr, 0), 0);
                    break;
                case 6:
                    bottomMargin = array.getDimensionPixelOffset(attr, 0);
                    break;
                case 3:
                    dividerPaint.setColor(array.getColor(attr, 0Xffff00ff));
                    break;
                case 4:
                    dividerPaint.setStrokeWidth(array.getDimensionPixelSize(attr, 0));
                    break;
                case 7:
                    float markerSize = array.getDimensionPixelSize(attr, 0);
                    markerBounds = new RectF(0, 0, markerSize, markerSize);
                    break;
                case 8:
                    labelPaint.setColor(array.getColor(attr, 0Xffff00ff));
                    break;
                case 9:
                    int labelSize = array.getDimensionPixelSize(attr, 0);
                    labelPaint.setTextSize(labelSize);
                    whiteLabelPaint.setTextSize(labelSize);
                    blackLabelPaint.setTextSize(labelSize);
                    break;
                case 5:
                    dotPaint.setColor(array.getColor(attr, 0Xffff00ff));
                    break;
                case 10:
                    markedDotPaint.setColor(array.getColor(attr, 0Xffff00ff));
                    break;
                case 14:
                    whiteKeyBounds = new RectF(0, 0, array.getDimensionPixelSize(attr, 0), 0);
                    break;
                case 0:
                    // Also sets whiteKeyPaint, which fills keys in blackKeys, while labels on keys
                    // in whiteKeys use this color at 26% alpha.
                    int primaryKeyColor = array.getColor(attr, 0Xffff00ff);
                    whiteKeyPaint.setColor(primaryKeyColor);
                    whiteLabelPaint.setColor(withAlpha(primaryKeyColor, 0.26f));
                    break;
                case 11:
                    highlightPaint.setColor(array.getColor(attr, 0Xffff00ff));
                    break;
                case 12:
                    // onDraw fills the whole canvas with this color, so it is what unhighlighted
                    // keys in whiteKeys show; labels on keys in blackKeys use it at 35% alpha.
                    int secondaryKeyColor = array.getColor(attr, 0Xffff00ff);
                    backgroundColor = secondaryKeyColor;
                    blackLabelPaint.setColor(withAlpha(secondaryKeyColor, 0.35f));
                    break;
                case 13:
                    maxHeight = array.getDimensionPixelSize(attr, 0);
                    break;
                default:
                    // Any styleable index without a case above stops construction.
                    throw new IllegalStateException("Unsupported PianoView attribute: " + array.getString(attr));
            }
        }

        array.recycle();
    }

    /**
     * Fills with highlightPaint when the key sounds the same as selectedNote, else whiteKeyPaint;
     * in octave 3 an unmarked key shows both spellings, one label height above and below the label
     * point.
     */
    private void drawBlackKey(Canvas canvas, Key key) {
        if(key.note.isEnharmonic(selectedNote)) {
            canvas.drawRect(key.bounds, highlightPaint);
        } else {
            canvas.drawRect(key.bounds, whiteKeyPaint);
        }
        if(hasLabel(key.note.octave) && !isMarked(key)){
            String label1 = ScaleLibrary.INSTANCE.symbol(key.note);
            canvas.drawText(label1, key.labelPosition.x, key.labelPosition.y + labelBaseline - labelHeight, blackLabelPaint);
            String label2 = ScaleLibrary.INSTANCE.symbol(key.alternateNote);
            canvas.drawText(label2, key.labelPosition.x, key.labelPosition.y + labelBaseline + labelHeight, blackLabelPaint);
        }
    }

    private void drawMarker(Canvas canvas, Key key) {
        // Radius is half the marker width; forced notes get markedDotPaint.
        canvas.drawCircle(key.labelPosition.x, key.labelPosition.y, markerBounds.width() / 2, key.marked ? markedDotPaint : dotPaint);
        String label = ScaleLibrary.INSTANCE.symbol(key.markup);
        // Uses the markup's own spelling, which can differ from the key's note.
        canvas.drawText(label, key.labelPosition.x, key.labelPosition.y + labelBaseline, labelPaint);
    }

    /**
     * No fill unless highlighted, so the background color shows through.
     */
    private void drawWhiteKey(Canvas canvas, Key key, boolean last) {
        if(key.note.isEnharmonic(selectedNote)) {
            canvas.drawRect(key.bounds, highlightPaint);
        }
        if(hasLabel(key.note.octave) && !isMarked(key)){
            String label = ScaleLibrary.INSTANCE.symbol(key.note);
            canvas.drawText(label, key.labelPosition.x, key.labelPosition.y + labelBaseline, whiteLabelPaint);
        }
        // Drawn at right - 1 so the stroke stays inside the key; the last key's right edge is the
        // view's edge, so it gets no divider.
        if(!last) {
            canvas.drawLine(key.bounds.right - 1, key.bounds.top, key.bounds.right - 1, key.bounds.bottom, dividerPaint);
        }
    }

    private Key keyAt(float x, float y) {
        // Black keys are searched first because they cover the upper part of neighbouring white
        // keys, whose bounds would also contain the point.
        for (Key k : blackKeys) {
            if (k.bounds.contains(x, y)) {
                return k;
            }
        }
        for (Key k : whiteKeys) {
            if (k.bounds.contains(x, y)) {
                return k;
            }
        }
        return null;
    }

    private PointF labelPosition(RectF keyBounds) {
        // With bottom 200, bottomMargin 12 and a 24 px marker, y is 176, so the marker circle
        // spans 164 to 188 and ends 12 px above the key bottom.
        return new PointF(keyBounds.centerX(), keyBounds.bottom - bottomMargin - markerBounds.height() / 2);
    }

    private boolean isMarked(Key key) {
        if (markups == null) {
            return false;
        }
        // The key counts as marked when its respelled note matches either spelling of any marked
        // key.
        Note target = key.note.respell();
        for (Key next : markups) {
            if (next.note.equals(target) || next.alternateNote.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One per physical key; a black key holds two spellings, a white key repeats its note as the
     * alternate.
     */
    private class Key {

        final Note note;
        final RectF bounds = new RectF();
        final PointF labelPosition = new PointF();
        /** The note marked on this key, or null if none */
        Note markup;
        /**
         * Copy of the markup's forced flag, choosing the marker paint.
         */
        boolean marked;

        final Note alternateNote;

        Key(Note primary) {
            this.note = primary;
            this.alternateNote = primary;
        }

        Key(Note primary, Note alternateNote) {
            this.note = primary;
            this.alternateNote = alternateNote;
        }
    }

    private Map<Note, Key> keyMap;
    private List<Key> whiteKeys;
    private List<Key> blackKeys;
    {
        keyMap = new HashMap<>(60);
        whiteKeys = new ArrayList<>(WHITE_KEY_COUNT);
        blackKeys = new ArrayList<>(WHITE_KEY_COUNT - OCTAVES * 2);
        // Octave = i / 7 + 1 gives octaves 1 to 5 and step = i % 7; i = 16 gives octave 3, step 2.
        for (int i = 0; i < WHITE_KEY_COUNT; i++) {
            int currentOctave = i / 7 + 1;
            int step = i % 7;
            Note primaryNote = Note.withLetter(currentOctave, NoteNames.fromStep(step));
            Key primaryKey = new Key(primaryNote);
            keyMap.put(primaryNote, primaryKey);
            whiteKeys.add(primaryKey);
            // No black key follows steps 2 and 6, leaving five per octave and 25 in all.
            if (step != 2 && step != 6) {
                Note noteUpperSharp = primaryNote.transpose(1);
                Note noteLowerFlat = primaryNote.transpose(2).applyAccidental(Accidental.FLAT);

                // One Key for both spellings, stored in keyMap under each so either finds it, but
                // added to blackKeys once.
                Key bothKey = new Key(noteUpperSharp, noteLowerFlat);
                keyMap.put(noteUpperSharp, bothKey);
                keyMap.put(noteLowerFlat, bothKey);
                blackKeys.add(bothKey);
            }
        }

    }


    private boolean hasLabel(int octave) {
        // Only octave 3 is labeled, matching the only octave selectNote accepts.
        return octave == 3;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The pointer index bits are masked off so only the action is compared.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            touchPoint.x = event.getX();
            touchPoint.y = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    {
        // Called on super because this class's override throws, so this listener can never be
        // replaced.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Key key = keyAt(touchPoint.x, touchPoint.y);
                if (key == null) return;

                Note note;

                // Picks which spelling a black key yields; white keys always yield their single
                // note.
                if (selectedNote != null && key.note.hasAccidental()) {
                    // Tapping the selected black key again switches spelling: if its sharp-side
                    // spelling is selected the alternate is chosen, else the first. Otherwise a
                    // key whose letter step is below the selection's gives the alternate, one at
                    // or above gives the first.
                    if (key.note.isEnharmonic(selectedNote) ? key.note.accidental.equals(selectedNote.accidental) : key.note.letter.step() < selectedNote.letter.step()) {
                        note = key.alternateNote;
                    } else {
                        note = key.note;
                    }
                } else {
                    note = key.note;
                }
                // The listener hears only about taps that changed the selection.
                if (selectNote(note) && selectionListener != null) {
                    selectionListener.onNoteSelected(note);
                }
            }
        });
    }
    /** A {@code null} value clears the selection */
    public boolean selectNote(Note note) {
        // Compares references; equal but distinct notes are rejected further down.
        if (note == selectedNote) {
            return false;
        }

        if (note == null) {
            // The old key is looked up without respelling, so a spelling kept only under its
            // respelled form finds no key and nothing is repainted.
            Key key = keyMap.get(selectedNote);
            if(key != null) {
                invalidate((int) key.bounds.left, (int) key.bounds.top, (int) key.bounds.right, (int) key.bounds.bottom);
            }

            selectedNote = null;
            return true;
        } else if ((note.octave != 3) || note.equals(selectedNote)) {
            return false;
        }

        Note previousNote = selectedNote;
        selectedNote = note;
        if(keyMap == null || keyMap.isEmpty()) {
            return true;
        }

        Key oldKey = keyMap.get(previousNote);
        // Keys are held under their own spellings, so the note is respelled as in setMarkup: E#3
        // finds the F key.
        Key newKey = keyMap.get(note.respell());

        // Without a previous key only the new key is repainted; otherwise one rectangle covering
        // both keys is invalidated.
        if(oldKey == null) {
            invalidate((int) newKey.bounds.left, (int) newKey.bounds.top, (int) newKey.bounds.right, (int) newKey.bounds.bottom);
        } else {
            invalidate((int) Math.min(oldKey.bounds.left, newKey.bounds.left), (int) Math.min(oldKey.bounds.top, newKey.bounds.top),
                    (int) Math.max(oldKey.bounds.right, newKey.bounds.right), (int) Math.max(oldKey.bounds.bottom, newKey.bounds.bottom));
        }

        return true;
    }

    /**
     * Left edge of the octave's first white key: with 40 px keys, octave 2 starts at key 7, giving
     * 280, or 260 when centered.
     */
    public float getKeyLeft(int octave, boolean centered) {
        float minBound = Float.MAX_VALUE;
        for (Key key : whiteKeys) {
            if (key.note.octave == octave) {
                minBound = Math.min(minBound, key.bounds.left);
            }
        }
        // An octave with no white keys leaves minBound at Float.MAX_VALUE.
        return centered ? minBound - whiteKeyBounds.width() / 2 : minBound;
    }
    float getWhiteKeyWidth() {
        return whiteKeyBounds.width();
    }
    float getSelectedKeyStart() {
        return selectedKeyStart;
    }

    float getSelectedKeyEnd() {
        return selectedKeyEnd;
    }

    float getMarkedAreaStart() {
        return markedAreaStart;
    }

    float getMarkedAreaEnd() {
        return markedAreaEnd;
    }

    public void setOnSelectionChangedListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    private float labelHeight;
    private float labelBaseline;
    /**
     * Needs whiteKeyBounds, blackKeyBounds and a nonzero maxHeight, all set from attributes,
     * before the first layout.
     */
    private void layoutKeys(int height) {
        whiteKeyBounds.bottom = height;
        // Black keys keep their proportion of the full height: 120 px at maxHeight 200 becomes 60
        // px at height 100.
        blackKeyBounds.bottom = (int) (blackKeyHeight * height / (float)maxHeight);

        // Centers each black key on the right edge of white key i: with 40 px white and 24 px
        // black keys, key 0's black key spans 28 to 52.
        float blackKeyRelativeOffset = whiteKeyBounds.width() - blackKeyBounds.width() / 2;

        for (int i = 0; i < WHITE_KEY_COUNT; i++) {
            int octave = i / 7 + 1;
            int step = i % 7;
            Note note = Note.withLetter(octave, NoteNames.fromStep(step));
            // Rebuilds the same note the initializer used, so the lookup finds that Key through
            // Note equality.
            Key key = keyMap.get(note);

            key.bounds.set(whiteKeyBounds);
            key.bounds.offsetTo(i * whiteKeyBounds.width(), 0);
            key.labelPosition.set(labelPosition(key.bounds));

            if (step != 2 && step != 6) {
                Note blackNote = note.transpose(1);
                Key blackKey = keyMap.get(blackNote);

                blackKey.bounds.set(blackKeyBounds);
                blackKey.bounds.offsetTo(i * whiteKeyBounds.width() + blackKeyRelativeOffset, 0);
                blackKey.labelPosition.set(labelPosition(blackKey.bounds));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-run on each layout pass so key rectangles follow the current height.
        layoutKeys(getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                //Use max height
                height = maxHeight;
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
                break;
            default:
                throw new IllegalArgumentException();

        }
        // The width spec is ignored: 40 px white keys give 35 × 40 = 1400 px.
        setMeasuredDimension((int) (whiteKeyBounds.width() * WHITE_KEY_COUNT), height);
    }

    public void setMarkup(Iterable<Note> notes) {
        // Null or empty input drops all markers.
        if (notes != null && notes.iterator().hasNext()) {
            markedAreaStart = Float.MAX_VALUE;
            markedAreaEnd = Float.MIN_VALUE;
            selectedKeyStart = Float.MIN_VALUE;
            selectedKeyEnd = Float.MIN_VALUE;
            markups = new LinkedHashSet<>();
            for (Note note : notes) {
                // Keys are stored under their own spellings, so each note is respelled for lookup;
                // notes with no key are skipped.
                Note respelled = note.respell();
                Key key = keyMap.get(respelled);
                if (key == null) continue;
                // Compared with the unrespelled note, so only the selected note's exact spelling
                // fills the selected span.
                if (note.equals(selectedNote)) {
                    selectedKeyStart = key.bounds.left;
                    selectedKeyEnd = key.bounds.right;
                }
                key.markup = note;
                key.marked = note.forced;
                markups.add(key);
                markedAreaStart = Math.min(markedAreaStart, key.bounds.left);
                markedAreaEnd = Math.max(markedAreaEnd, key.bounds.right);
            }
        } else {
            markups = null;
        }
        invalidate();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Clicks drive the internal selection listener; use setOnSelectionChangedListener to
        // observe selections.
        throw new UnsupportedOperationException("Unsupported method");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also forms the fill of keys in whiteKeys, which onDraw never fills itself.
        canvas.drawColor(backgroundColor);

        int count = whiteKeys.size();
        for (int i = 0; i < count; i++) {
            drawWhiteKey(canvas, whiteKeys.get(i), i == count - 1);
        }
        count = blackKeys.size();
        for (int i = 0; i < count; i++) {
            drawBlackKey(canvas, blackKeys.get(i));
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Border lines across the top and bottom edges of the canvas.
        canvas.drawLine(0, 0, width, 0, dividerPaint);
        canvas.drawLine(0, height, width, height, dividerPaint);

        // Markers are drawn last so they sit above both key rows.
        if (markups != null && !markups.isEmpty()) {
            for (Key key : markups) {
                drawMarker(canvas, key);
            }
        }
    }

    /**
     * Called from the click handler with the spelling that was chosen, after selectNote accepted
     * it.
     */
    public interface SelectionListener {

        void onNoteSelected(Note note);
    }
}

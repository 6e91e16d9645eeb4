/*
 * Binds each cursor row into a two-line list item: the first line shows the root note and the
 * name, and the second shows either the raw formula text or the notes built from that formula on
 * the root. Three flags, set through setters, choose root naming, note spelling and which second
 * line appears. They are read at bind time, so a change only shows in rows bound afterward.
 */
package app.items;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.torrador.mpa.R;

import java.util.List;

import music.theory.Note;
import music.theory.ScaleLibrary;

/**
 * {@link CursorAdapter} for bookmark list items.
 */
public class BookmarkCursorAdapter extends CursorAdapter
{
  private boolean useLatinNames;

  /**
   * Defaults to true, so raw rather than spelled notes are built unless setUseAltNotation(false)
   * is called.
   */
  private boolean useAltNotation = true;

  private boolean showFormula;

  public BookmarkCursorAdapter( Context context, Cursor c )
  {
    super( context, c );
  }

  public void setShowFormula( boolean showFormula )
  {
    this.showFormula = showFormula;
  }

  public void setUseLatinNames( boolean useLatinNames )
  {
    this.useLatinNames = useLatinNames;
  }

  @Override
  public void bindView( View view, Context context, Cursor cursor )
  {
    // Column 2 holds the root as an index for Note.fromIndex, column 1 the name and column 4 the
    // formula text.
    Note chordRoot = Note.fromIndex( cursor.getInt( 2 ) );
    String chordRootStr = useLatinNames
        ? ScaleLibrary.INSTANCE.localizedName( chordRoot )
        : ScaleLibrary.INSTANCE.symbol( chordRoot );
    String chordName = cursor.getString( 1 );
    String chordFormula = cursor.getString( 4 );

    ((TextView) view.findViewById( R.id.text1 )).setText(
        String.format( "%s %s", chordRootStr, chordName ) );

    TextView text2 = view.findViewById( R.id.text2 );
    if( showFormula )
    {
      text2.setText( chordFormula );
    }
    else
    {
      // The formula is parsed only in this branch, so rows shown in formula mode never go through
      // ChordFormula.parse.
      ScaleLibrary.ChordFormula formula = ScaleLibrary.ChordFormula.parse( chordFormula );
      List< Note > notes = useAltNotation
          ? formula.buildRawNotes( chordRoot )
          : formula.buildSpelledNotes( chordRoot );
      text2.setText( ScaleLibrary.INSTANCE.format( notes, useLatinNames ) );
    }
  }

  public void setUseAltNotation( boolean useAltNotation )
  {
    this.useAltNotation = useAltNotation;
  }

  @Override
  public View newView( Context context, Cursor cursor, ViewGroup parent )
  {
    LayoutInflater inflater = LayoutInflater.from( context );
    View view = inflater.inflate( R.layout.bookmark_list_item, parent, false );
    // The new view is bound at once.
    bindView( view, context, cursor );
    return view;
  }
}

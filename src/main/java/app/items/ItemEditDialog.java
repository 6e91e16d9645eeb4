/*
 * Dialog fragment that creates, edits or removes a user item of type 0, 1 or 2 in the
 * FormulaDatabase held by the activity's DatabaseViewModel. onCreate reads the type and id
 * arguments and, for an existing id, loads the stored fields. onCreateView then puts those fields
 * into the inputs, or for a new item builds the hints from a fixed example row. A text watcher
 * enables the apply button only while the name, symbol and formula pass the checks for the item
 * type. Saving and removing each report a result code to the target fragment under request code
 * 8977 and then dismiss the dialog.
 */
package app.items;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrador.mpa.R;
import com.torrador.mpa.content.DatabaseViewModel;

import app.formulas.FormulaDatabase;
import app.formulas.Settings;
import music.theory.ScaleLibrary;

/**
 * Provides UI for user specific items.
 */
public class ItemEditDialog
    extends DialogFragment
{
  /**
   * The view model is scoped to the hosting activity, so every call here reaches the same database
   * object through await() on its cache.
   */
  private FormulaDatabase getRepository()
  {
    DatabaseViewModel model = ViewModelProviders
        .of( getActivity() )
        .get( DatabaseViewModel.class );
    return model.getCache().await();
  }

  private final TextWatcher textWatcher = new TextWatcher()
  {
    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
    }

    @Override
    public void afterTextChanged( Editable s )
    {
      // Runs after each edit of a watched input. The symbol input is only watched when the type is
      // not 1.
      applyButton.setEnabled( isNameFilled()
                              && isSymbolValid()
                              && isFormulaValid() );
    }
  };

  /**
   * With no arguments the dialog creates a type 0 item, since an id of -1 means the item is not
   * stored yet.
   */
  private int itemType = 0;
  private long itemId = -1;
  private String itemName;
  private String itemFormula;
  private String itemSymbol;
  private EditText nameInput;
  private EditText symbolInput;
  private EditText formulaInput;
  private Button applyButton;
  /**
   * Set only in onCreate when an existing item is loaded. It selects the button label, the title,
   * the plain hints and whether the remove button is shown.
   */
  private boolean editing;

  private boolean isFormulaValid()
  {
    String formula = formulaInput.getText().toString();
    // Type 1 accepts up to twelve notes, type 2 only a dyad and type 0 up to seven. Any other type
    // throws, so the ItemType argument must be 0, 1 or 2.
    switch( itemType )
    {
    case 1:
      return ScaleLibrary.ChordFormula.hasSizeUpToTwelve( formula );
    case 2:
      return ScaleLibrary.ChordFormula.isDyad( formula );
    case 0:
      return ScaleLibrary.ChordFormula.hasSizeUpToSeven( formula );
    default:
      throw new IllegalStateException( "Invalid mode" );
    }
  }

  private boolean isNameFilled()
  {
    return nameInput.getText().toString().length() > 0;
  }

  private boolean isSymbolValid()
  {
    return true;
  }

  private void onRemoveClicked( View view )
  {
    FormulaDatabase repository = getRepository();
    // A successful delete reports -4 and a failed one reports 0, with no intent in either case.
    boolean success = repository.deleteItem( itemType, itemId );
    getTargetFragment().onActivityResult( 8977,
            success ? -4 : 0, null );
    dismiss();
  }

  private void onApplyClicked( View view )
  {
    saveItem();
  }

  private void onCancelClicked( View view )
  {
    dismiss();
  }

  /**
   * Saves item when the IME "done" action is triggered while the apply button is enabled.
   *
   * @param v
   *     Host view.
   *
   * @param actionId
   *     Action type id.
   *
   * @param event
   *     Key event.
   * @return Message consumed.
   */
  private boolean onEditorAction( TextView v, int actionId, KeyEvent event )
  {
    // Returning false for other actions, or while apply is disabled, leaves the key to its default
    // handling.
    if( actionId == EditorInfo.IME_ACTION_DONE && applyButton.isEnabled() )
    {
      saveItem();
      return true;
    }
    return false;
  }

  private void readInputs(){
    this.itemName = nameInput.getText().toString().trim();
    this.itemFormula = formulaInput.getText().toString().trim();
    this.itemSymbol = symbolInput.getText().toString().trim();
  }

  private void saveItem()
  {
    FormulaDatabase repository = getRepository();
    readInputs();
    // Runs of punctuation or whitespace become one comma. For example, "a; b  c" becomes "a,b,c".
    // onCreate reverses this when loading.
    itemSymbol = itemSymbol.replaceAll("([.;,!?']|\\s)+", ",");
    int resultCode;
    // addItem returns the new id, or -1 on failure, which gives result code 0. A successful update
    // reports -3 and a successful add reports -2.
    if( itemId == -1 )
    {
      itemId = repository.addItem( itemType, itemName, itemFormula, itemSymbol );
      resultCode = itemId != -1 ? -2 : 0;
    }
    else
    {
      resultCode = repository.updateItem( itemType, itemId, itemName, itemFormula, itemSymbol )
          ? -3
          : 0;
    }
    // The id of the stored item is only reported on success
    Intent result = null;
    if( resultCode != 0 )
    {
      result = new Intent();
      result.putExtra( "ItemId", itemId );
    }
    // The target fragment is told the result before the dialog is dismissed. The settings are then
    // marked changed whatever the result code was.
    getTargetFragment().onActivityResult( 8977,
            resultCode, result );
    dismiss();
    Settings.markChanged( getActivity(), true );
  }

  /**
   * Retrieves item id from the intent.
   *
   * @param intent
   *     Prepared intent.
   * @return Id of the resulting item.
   *     Defaults to -1 if none.
   */
  public static long getItemIdFromIntent( Intent intent )
  {
    // Results with code 0, and every removal, come with a null intent, so the result code must be
    // checked before calling this.
    return intent.getLongExtra( "ItemId", -1 );
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    Bundle arguments = getArguments();
    if( arguments != null )
    {
      // Missing keys give type 0 and id -1, which is the same as creating a new item.
      this.itemType = arguments.getInt( "ItemType", 0 );
      this.itemId = arguments.getLong( "ItemId", -1 );
      // Fields are loaded here, before onCreateView builds the view, so they can be put into the inputs.
      if( this.itemId != -1 )
      {
        FormulaDatabase repository = getRepository();
        String[] rowInfo = repository.getItemRow( this.itemType, this.itemId );
        itemName = FormulaDatabase.getName( rowInfo );
        itemFormula = FormulaDatabase.getFormula( rowInfo );
        // Items of type 1 have no symbol
        if( this.itemType != 1 ){
          itemSymbol = FormulaDatabase.getSymbol( rowInfo );
          // Turns the stored separators back into spaces for editing: "a,b,c" becomes "a b c".
          itemSymbol = itemSymbol.replaceAll("([.;,!?']|\\s)+", " ");
        }
        this.editing = true;
      }
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState )
  {
    View view = inflater.inflate( R.layout.custom_item_dialog,
                                  container, false );
    String nameStr;
    String formulaStr;
    String symbolStr;
    if( editing )
    {
      View removeButton = view.findViewById( R.id.remove_item_button );
      removeButton.setVisibility( View.VISIBLE );
      removeButton.setOnClickListener( this::onRemoveClicked );
      nameStr = getString( R.string.name );
      formulaStr = getString( R.string.formula );
      symbolStr = this.itemType != 1
          ? getString( R.string.symbol )
          : null;
    }
    else
    {
      FormulaDatabase repository = getRepository();
      // Row whose values serve as hint examples for this item type
      long id = this.itemType == 2
          ? 27L
          : this.itemType == 1
              ? 15L
              : 31L;
      String[] rowInfo = repository.getItemRow( this.itemType, id );
      nameStr = getString( R.string.field_hint_format,
                               getString( R.string.name ),
                               FormulaDatabase.getName( rowInfo ) );
      formulaStr = getString( R.string.field_hint_format,
                                   getString( R.string.formula ),
                                   FormulaDatabase.getFormula( rowInfo ) );
      symbolStr = this.itemType != 1
          ? getString( R.string.field_hint_format,
                   getString( R.string.symbol ),
                   FormulaDatabase.getSymbol( rowInfo ) )
          : null;
    }
    applyButton = view.findViewById( R.id.apply_item_button );
    int applyTextRes = editing ? R.string.save : R.string.create;
    applyButton.setText( applyTextRes );
    applyButton.setContentDescription( getString( applyTextRes ) );
    // A new item starts with apply disabled until the watcher sees valid input. The setText calls
    // below run before the listeners are added, so filling the inputs does not trigger the
    // watcher.
    applyButton.setEnabled( editing );
    applyButton.setOnClickListener( this::onApplyClicked );
    view.findViewById( R.id.cancel_button ).setOnClickListener( this::onCancelClicked );
    nameInput = view.findViewById( R.id.input_name );
    symbolInput = view.findViewById( R.id.input_symbol );
    formulaInput = view.findViewById( R.id.input_formula );
    nameInput.setText( itemName );
    symbolInput.setText( itemSymbol );
    formulaInput.setText( itemFormula );
    nameInput.addTextChangedListener( textWatcher );
    formulaInput.addTextChangedListener( textWatcher );
    formulaInput.setOnEditorActionListener( this::onEditorAction );

    // Type 1 has no symbol. Its input is hidden and not watched, and its hint is skipped because
    // symbolStr is null.
    if( this.itemType != 1 )
    {
      symbolInput.addTextChangedListener( textWatcher );
    }else
    {
      symbolInput.setVisibility( View.GONE );
    }
    ((TextInputLayout) view.findViewById( R.id.input_name_layout )).setHint( nameStr );
    ((TextInputLayout) view.findViewById( R.id.input_formula_layout )).setHint( formulaStr );
    if( symbolStr != null )
    {
      ((TextInputLayout) view.findViewById( R.id.input_symbol_layout )).setHint( symbolStr );
    }

    return view;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    Dialog dialog = getDialog();
    // getDialog returns null when the fragment is not shown as a dialog, and then there is no
    // window to size or title to set.
    if( dialog == null )
    {
      return;
    }

    dialog.setTitle( this.editing ? R.string.edit_item : R.string.new_item );
    DisplayMetrics metrics = new DisplayMetrics();
    Display defaultDisplay = getActivity()
        .getWindow()
        .getWindowManager()
        .getDefaultDisplay();

    defaultDisplay.getMetrics( metrics );
    int maxWidth = getResources().getDimensionPixelSize(
        R.dimen.custom_item_dialog_max_width );

    // The width is capped by both the dimension and the screen: a 600px maximum on a 480px-wide
    // screen gives 480px, while the height wraps the content.
    dialog.getWindow().setLayout( Math.min( maxWidth, metrics.widthPixels ),
                                  ViewGroup.LayoutParams.WRAP_CONTENT );
  }
}

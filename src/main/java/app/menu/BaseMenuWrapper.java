/*
 * Implements Menu by casting the held object to Menu on each call and forwarding to it. A wrapped
 * object that is not a Menu therefore fails with ClassCastException at the first call, not at
 * construction. Every call that yields a MenuItem (the four add overloads, findItem and getItem)
 * passes it through wrapMenuItem, which a subclass in this package may override to hand out its
 * own item. Submenus from addSubMenu come back unwrapped, and all other calls only forward or
 * return the wrapped menu's result.
 */
package app.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * {@link Menu} wrapper that forwards the menu calls to the wrapped menu.
 */
class BaseMenuWrapper implements Menu
{
  final Context context;

  /**
   * Typed as Object and cast by menu() on every use; being final, it always refers to the object
   * given at construction.
   */
  final Object wrapped;

  BaseMenuWrapper( Context context, Object wrapped )
  {
    this.context = context;
    this.wrapped = wrapped;
  }

  private Menu menu()
  {
    return (Menu) this.wrapped;
  }

  /**
   * Hands out the wrapped menu's items as they are.
   */
  MenuItem wrapMenuItem( MenuItem item )
  {
    // Returns the item unchanged, so items, including a null from findItem, come back exactly as
    // the wrapped menu gave them.
    return item;
  }

  @Override
  public MenuItem add( CharSequence title )
  {
    return wrapMenuItem( menu().add( title ) );
  }

  @Override
  public MenuItem add( int titleRes )
  {
    return wrapMenuItem( menu().add( titleRes ) );
  }

  @Override
  public MenuItem add( int groupId, int itemId, int order, CharSequence title )
  {
    return wrapMenuItem( menu().add( groupId, itemId, order, title ) );
  }

  @Override
  public MenuItem add( int groupId, int itemId, int order, int titleRes )
  {
    return wrapMenuItem( menu().add( groupId, itemId, order, titleRes ) );
  }

  @Override
  public SubMenu addSubMenu( CharSequence title )
  {
    // Not passed through wrapMenuItem: the caller gets the wrapped menu's own SubMenu.
    return menu().addSubMenu( title );
  }

  @Override
  public SubMenu addSubMenu( int titleRes )
  {
    return menu().addSubMenu( titleRes );
  }

  @Override
  public SubMenu addSubMenu( int groupId, int itemId, int order, CharSequence title )
  {
    return menu().addSubMenu( groupId, itemId, order, title );
  }

  @Override
  public SubMenu addSubMenu( int groupId, int itemId, int order, int titleRes )
  {
    return menu().addSubMenu( groupId, itemId, order, titleRes );
  }

  @Override
  public int addIntentOptions( int groupId, int itemId, int order, ComponentName caller,
                               Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems )
  {
    return menu().addIntentOptions( groupId, itemId, order, caller, specifics, intent, flags,
                                    outSpecificItems );
  }

  @Override
  public void removeItem( int id )
  {
    menu().removeItem( id );
  }

  @Override
  public void removeGroup( int groupId )
  {
    menu().removeGroup( groupId );
  }

  @Override
  public void clear()
  {
    menu().clear();
  }

  @Override
  public void setGroupCheckable( int group, boolean checkable, boolean exclusive )
  {
    menu().setGroupCheckable( group, checkable, exclusive );
  }

  @Override
  public void setGroupVisible( int group, boolean visible )
  {
    menu().setGroupVisible( group, visible );
  }

  @Override
  public void setGroupEnabled( int group, boolean enabled )
  {
    menu().setGroupEnabled( group, enabled );
  }

  @Override
  public boolean hasVisibleItems()
  {
    return menu().hasVisibleItems();
  }

  @Override
  public MenuItem findItem( int id )
  {
    // An unknown id gives null from the wrapped menu, and that null reaches wrapMenuItem as is, so
    // an override must accept null.
    return wrapMenuItem( menu().findItem( id ) );
  }

  @Override
  public int size()
  {
    return menu().size();
  }

  @Override
  public MenuItem getItem( int index )
  {
    // The index is checked by the wrapped menu, not here.
    return wrapMenuItem( menu().getItem( index ) );
  }

  @Override
  public void close()
  {
    menu().close();
  }

  @Override
  public boolean performShortcut( int keyCode, KeyEvent event, int flags )
  {
    return menu().performShortcut( keyCode, event, flags );
  }

  @Override
  public boolean isShortcutKey( int keyCode, KeyEvent event )
  {
    return menu().isShortcutKey( keyCode, event );
  }

  @Override
  public boolean performIdentifierAction( int id, int flags )
  {
    return menu().performIdentifierAction( id, flags );
  }

  @Override
  public void setQwertyMode( boolean isQwerty )
  {
    menu().setQwertyMode( isQwerty );
  }
}

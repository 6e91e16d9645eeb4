/*
 * Adapts a SupportSubMenu to the framework SubMenu interface by passing each header and icon call
 * to the wrapped object. Each setter returns this wrapper rather than the builder's result, so
 * chained calls keep going through the wrapper. getItem passes the submenu's own item through
 * wrapMenuItem from BaseMenuWrapper, so callers receive a wrapped item instead of the support
 * type.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import android.support.v4.internal.view.SupportSubMenu;

/**
 * {@link SubMenu} wrapper that forwards calls to the wrapped submenu.
 * Setters return this wrapper.
 */
class SubMenuWrapper extends BaseMenuWrapper implements SubMenu
{
 
  /**
   * The builder is stored by BaseMenuWrapper as its wrapped field, which getMenuBuilder casts back
   * on each call.
   */
  SubMenuWrapper( Context context, SupportSubMenu subMenuBuilder )
  {
    super( context, subMenuBuilder );
  }

  @Override
  public SubMenu setHeaderTitle( int titleRes )
  {
    this.getMenuBuilder().setHeaderTitle(titleRes);
    return this;
  }

  @Override
  public SubMenu setHeaderTitle( CharSequence title )
  {
    this.getMenuBuilder().setHeaderTitle(title);
    return this;
  }

  @Override
  public SubMenu setHeaderIcon( int iconRes )
  {
    this.getMenuBuilder().setHeaderIcon(iconRes);
    return this;
  }

  @Override
  public SubMenu setHeaderIcon( Drawable icon )
  {
    this.getMenuBuilder().setHeaderIcon(icon);
    return this;
  }

  @Override
  public SubMenu setHeaderView( View view )
  {
    this.getMenuBuilder().setHeaderView(view);
    return this;
  }

  @Override
  public void clearHeader()
  {
    // Unlike the setters, this returns nothing, as the SubMenu interface requires.
    this.getMenuBuilder().clearHeader();
  }

  @Override
  public SubMenu setIcon( int iconRes )
  {
    this.getMenuBuilder().setIcon(iconRes);
    return this;
  }

  @Override
  public SubMenu setIcon( Drawable icon )
  {
    this.getMenuBuilder().setIcon(icon);
    return this;
  }

  /**
   * Throws ClassCastException if wrapped is not a SupportSubMenu.
   */
  public SupportSubMenu getMenuBuilder()
  {
    return (SupportSubMenu)this.wrapped;
  }

  @Override
  public MenuItem getItem()
  {
    // Wraps the item on each call instead of returning the support item directly.
    return this.wrapMenuItem( this.getMenuBuilder().getItem() );
  }
}

/*
 * Checks that SubMenuWrapper forwards header and icon calls to the submenu it wraps and returns
 * itself from each setter, so calls can be chained. The submenu is a real appcompat SubMenuBuilder
 * attached to item 5 of a MenuBuilder. Every change is read back from the submenu or its item, not
 * from the wrapper.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.internal.view.SupportSubMenu;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubMenuWrapperTest {

    /** appcompat's submenu: it has every member of SupportSubMenu, but 28.0.0 does not declare it. */
    static final class SupportSubMenuBuilder extends SubMenuBuilder implements SupportSubMenu {
        SupportSubMenuBuilder(Context context, MenuBuilder parent, MenuItemImpl item) {
            super(context, parent, item);
        }
    }

    @Test
    public void headerIconAndItemCallsReachTheWrappedSubmenu() {
        Context context = RuntimeEnvironment.getApplication();
        MenuBuilder menu = new MenuBuilder(context);
        MenuItemImpl item = (MenuItemImpl) menu.add(0, 5, 0, "Sub");
        SupportSubMenuBuilder sub = new SupportSubMenuBuilder(context, menu, item);
        // Links the item to the submenu, so the submenu's item is the one getItem should return.
        item.setSubMenu(sub);
        SubMenuWrapper wrapper = new SubMenuWrapper(context, sub);
        Drawable icon = new ColorDrawable(0xff00ff00);
        View header = new View(context);

        assertSame(wrapper, wrapper.setHeaderTitle("Head"));
        assertEquals("Head", sub.getHeaderTitle());
        assertSame(wrapper, wrapper.setHeaderTitle(android.R.string.ok));
        assertEquals(context.getString(android.R.string.ok), sub.getHeaderTitle());
        assertSame(wrapper, wrapper.setHeaderIcon(icon));
        assertSame(icon, sub.getHeaderIcon());
        assertSame(wrapper, wrapper.setHeaderView(header));
        assertSame(header, sub.getHeaderView());
        // clearHeader must null all three of title, view and icon.
        wrapper.clearHeader();
        assertNull(sub.getHeaderTitle());
        assertNull(sub.getHeaderView());
        assertNull(sub.getHeaderIcon());
        assertSame(wrapper, wrapper.setHeaderIcon(android.R.drawable.star_on));
        // getDrawable gives a new instance on each call, so drawables loaded from a resource id
        // are compared by their constant state.
        assertEquals(context.getDrawable(android.R.drawable.star_on).getConstantState(),
                sub.getHeaderIcon().getConstantState());

        assertSame(wrapper, wrapper.setIcon(icon));
        // setIcon on the wrapper sets the icon of the submenu's menu item, not the header icon.
        assertSame(icon, sub.getItem().getIcon());
        assertSame(wrapper, wrapper.setIcon(android.R.drawable.star_off));
        assertEquals(context.getDrawable(android.R.drawable.star_off).getConstantState(),
                sub.getItem().getIcon().getConstantState());
        assertSame(item, wrapper.getItem());
    }
}

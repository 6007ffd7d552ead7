/*
 * Checks the first screen after launch. MainFragment fills the content frame with its on button
 * visible, the toolbar holds only the share and register entries in that order, and the drawer has
 * four items in a fixed order.
 */
package net.rallerix.flashlight.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithToolbarDrawerAndMainButton() {
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MainFragment);
        assertTrue(activity.findViewById(R.id.on_btn).isShown());

        Menu toolbarMenu = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
        // The size checks catch extra entries that the order checks alone would miss.
        assertEquals(2, toolbarMenu.size());
        assertEquals(activity.getString(R.string.share_menu), toolbarMenu.getItem(0).getTitle().toString());
        assertEquals(activity.getString(R.string.register_menu), toolbarMenu.getItem(1).getTitle().toString());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nvView)).getMenu();
        assertEquals(4, drawer.size());
        assertEquals(R.id.shake_menu_fragment, drawer.getItem(0).getItemId());
        assertEquals(R.id.enable_menu_fragment, drawer.getItem(1).getItemId());
        assertEquals(R.id.problem_menu_fragment, drawer.getItem(2).getItemId());
        assertEquals(R.id.app_at_facebook, drawer.getItem(3).getItemId());
    }
}

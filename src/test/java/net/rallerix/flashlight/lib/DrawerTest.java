/*
 * Robolectric tests of the drawer and the auto settings. The auto-enable and auto-close switches
 * must show and store the shared preferences in both the AutoPref activity and
 * AutoSettingsFragment. The toolbar's navigation icon must toggle the drawer on the first screen
 * but act as Up on a pushed fragment. Helpers press that icon, advance the main looper until the
 * drawer's slide settles, and open the same preferences file the app uses.
 */
package net.rallerix.flashlight.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void autoSettingsShowAndStoreTheSwitches() {
        // commit writes before it returns, so the screen built next reads auto-enable as true.
        prefs().edit().putBoolean(AppUtils.autoEnableKey, true).commit();
        AutoPref screen = Robolectric.buildActivity(AutoPref.class).setup().get();
        SwitchCompat autoEnable = (SwitchCompat) screen.findViewById(R.id.switch1);
        SwitchCompat autoClose = (SwitchCompat) screen.findViewById(R.id.switch2);
        assertTrue(autoEnable.isChecked());
        // Auto-close was never stored, so it shows off.
        assertFalse(autoClose.isChecked());
        autoClose.setChecked(true);
        // Each toggle stores its value at once, with no separate save step.
        assertTrue(prefs().getBoolean(AppUtils.autoCloseKey, false));
        autoEnable.setChecked(false);
        assertFalse(prefs().getBoolean(AppUtils.autoEnableKey, true));

        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        activity.showFragment(AutoSettingsFragment.class, true);
        // Runs the pending main-looper work so the fragment transaction is done before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View fragment = activity.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
        // The fragment reads the values the activity screen just left: enable off, close on.
        assertFalse(((SwitchCompat) fragment.findViewById(R.id.switch1)).isChecked());
        assertTrue(((SwitchCompat) fragment.findViewById(R.id.switch2)).isChecked());
        ((SwitchCompat) fragment.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(prefs().getBoolean(AppUtils.autoEnableKey, false));
    }

    @Test
    public void drawerItemsBackStackAndNavigationIcon() {
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // On the first screen the icon only toggles the drawer.
        clickNavigation(toolbar, drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.problem_menu_fragment, 0);
        // Choosing the item closes the drawer, and the close only completes once its slide is run
        // through.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The chosen item also sets the toolbar title to its text.
        assertEquals(activity.getString(R.string.problem_menu), toolbar.getTitle().toString());

        // With true as the second argument, the pushed fragment turns the icon into Up.
        activity.showFragment(AutoSettingsFragment.class, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Now the icon goes back to MainFragment instead of opening the drawer, and Up is cleared
        // from the action bar.
        clickNavigation(toolbar, drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof MainFragment);
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Back at the first screen, the icon opens and closes the drawer again.
        clickNavigation(toolbar, drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        clickNavigation(toolbar, drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * The navigation icon is found by type, as the toolbar's first ImageButton child. Settling
     * afterwards lets any drawer motion finish before state is checked.
     */
    private static void clickNavigation(Toolbar toolbar, DrawerLayout drawer) {
        int i = 0;
        while (!(toolbar.getChildAt(i) instanceof ImageButton)) {
            i++;
        }
        toolbar.getChildAt(i).performClick();
        settle(drawer);
    }

    /** The host's frames: the drawer slides as it is drawn. */
    private static void settle(DrawerLayout drawer) {
        // Twenty frames of 50 ms advance the clock by one second. computeScroll steps the drawer's
        // scroller each frame, as a draw pass would.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    /**
     * Same file name and mode as the app, so tests can seed and read what the screens store.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE);
    }
}

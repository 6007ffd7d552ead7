/*
 * Robolectric tests of the screens reached from the toolbar and the drawer: share, Register with
 * its store link and close button, the locked drawer items, the problem Report mail, and the
 * app_at_facebook link. Each test drives the real click path, reads the intent the activity
 * started, and often builds the target activity from that intent. Helpers pick a drawer item and
 * return what it started, find the toolbar's action menu view, and open the app's preferences.
 */
package net.rallerix.flashlight.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void shareEntryOpensAChooserWithTheShareText() {
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        // Child 0 of the action menu view is the share entry.
        toolbarEntries(activity).getChildAt(0).performClick();
        // The send is wrapped in a chooser; the actual send intent is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_string), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void registerEntryOpensRegisterAndThePadlockHidesIt() {
        ActivityController<FlashLightActivity> main = Robolectric.buildActivity(FlashLightActivity.class).setup();
        // Child 1 is the register entry.
        toolbarEntries(main.get()).getChildAt(1).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Register.class.getName(), opened.getComponent().getClassName());

        Register register = Robolectric.buildActivity(Register.class, opened).setup().get();
        assertTrue(register.findViewById(R.id.adView) instanceof AdView);
        String text = ((TextView) register.findViewById(R.id.TextView01)).getText().toString();
        // Opened from the toolbar, the text shows a count of 0 and ends with the
        // register_text_google string.
        assertTrue(text, text.contains(" 0 ") && text.endsWith(register.getString(R.string.register_text_google)));
        // Button02 opens the market details page for the app's package.
        register.findViewById(R.id.Button02).performClick();
        assertEquals("market://details?id=com.example.app", shadowOf(register).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // next press takes the no-market path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        register.findViewById(R.id.Button02).performClick();
        assertEquals(register.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
        // Button01 only closes the screen.
        register.findViewById(R.id.Button01).performClick();
        assertTrue(register.isFinishing());

        // What the registered layout's checkbox stores, in a premium build.
        prefs().edit().putBoolean("PADLOCK", true).putBoolean(AppUtils.restartKey, true).commit();
        // After a pause and resume with both flags set, the toolbar keeps one entry and the
        // restart flag is reset to false.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((Toolbar) main.get().findViewById(R.id.my_awesome_toolbar)).getMenu().size());
        assertFalse(prefs().getBoolean(AppUtils.restartKey, true));
    }

    @Test
    public void lockedDrawerItemsOpenRegisterWithTheirText() {
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        // Parallel arrays pair each locked item with the text Register must show for it.
        int[] items = {R.id.shake_menu_fragment, R.id.enable_menu_fragment};
        int[] texts = {R.string.shake_not, R.string.enable_not};
        for (int i = 0; i < items.length; i++) {
            // Register is built from the intent each item started.
            Register register = Robolectric.buildActivity(Register.class, drawerItem(activity, items[i])).setup().get();
            assertEquals(activity.getString(texts[i]), ((TextView) register.findViewById(R.id.TextView01)).getText().toString());
        }
    }

    @Test
    public void reportShowsTheDeviceAndSendsTheMail() {
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        Intent opened = drawerItem(activity, R.id.problem_menu_fragment);
        Report report = Robolectric.buildActivity(Report.class, opened).setup().get();
        // Built the same way the report is: lower-case brand and model, version 1.0 in this build,
        // then the Android release.
        String device = "Brand: " + Build.MANUFACTURER.toLowerCase() + "\nModel: " + Build.MODEL.toLowerCase()
                + "\nApp version: 1.0\nAndroid: " + Build.VERSION.RELEASE;
        assertEquals(device, ((TextView) report.findViewById(R.id.brand)).getText().toString());

        ((EditText) report.findViewById(R.id.problemdesc)).setText("No light");
        report.findViewById(R.id.Button02).performClick();
        Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail goes only to the address in R.string.email.
        assertArrayEquals(new String[] {report.getString(R.string.email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is the user's text, then the debug header, then the same device block.
        assertEquals("No light" + report.getString(R.string.email_debug_head) + device, mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending also closes the report.
        assertTrue(report.isFinishing());

        // A second report from the same intent checks that Button01 closes it without sending.
        Report closed = Robolectric.buildActivity(Report.class, opened).setup().get();
        closed.findViewById(R.id.Button01).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void facebookOpensTheAppWhenInstalledElseTheWebPage() {
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        // With no matching app installed, the item opens the web page.
        assertTrue(drawerItem(activity, R.id.app_at_facebook).getDataString().startsWith("https://www.facebook.com/"));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Once a package with that name is installed, the item switches to the fb scheme.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertTrue(drawerItem(activity, R.id.app_at_facebook).getDataString().startsWith("fb://"));
    }

    /**
     * Selects the item as a tap would; the result is null if it started no activity.
     */
    private static Intent drawerItem(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(id, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The toolbar's entries sit inside an ActionMenuView child found by type, and its children
     * follow the menu order.
     */
    private static ActionMenuView toolbarEntries(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        int i = 0;
        while (!(toolbar.getChildAt(i) instanceof ActionMenuView)) {
            i++;
        }
        return (ActionMenuView) toolbar.getChildAt(i);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE);
    }
}

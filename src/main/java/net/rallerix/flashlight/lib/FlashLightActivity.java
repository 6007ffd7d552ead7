/*
 * Hosts the main screen: a toolbar, a navigation drawer and the flContent frame, where fragments
 * are swapped in, starting with MainFragment. Drawer picks go through handleMenuItem. Toolbar
 * items go through onOptionsItemSelected, which matches them by title because onPrepareOptionsMenu
 * builds them from strings without ids. The static isPremium flag is set from
 * Register.isPremiumBuild in onCreate and gates the premium screens; for non-premium users those
 * picks open Register instead. A back-stack listener switches the toolbar button between opening
 * the drawer and going back, and onResume refreshes the menu once Register has set restartKey.
 */
package net.rallerix.flashlight.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class FlashLightActivity extends android.support.v7.app.AppCompatActivity {
    private static String TAG = "FlashLight";
    /**
     * Static, so it holds whatever the latest onCreate stored for the whole process; it stays
     * false until then.
     */
    public static boolean isPremium = false;
    private boolean busy = false;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private int delay = 300;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private String modelName = "emulator";

    /**
     * getPackageInfo throws when the named app package is not installed, so the catch falls back
     * to the web link; otherwise the app's own profile link is used.
     */
    public static Intent createFacebookIntent(Context context) {
        Intent intent;
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
        }

        return intent;
    }

    private void setupNavigationView(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                FlashLightActivity.this.handleMenuItem(item);
                return true;
            }
        });
    }

    private android.support.v7.app.ActionBarDrawerToggle createDrawerToggle() {
        return new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    private Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Two flags pick one of four share strings: isPremium chooses the premium or the plain
        // text, and FeatureFlags.enabled chooses between the two variants of each.
        String text = isPremium ? this.getString(FeatureFlags.enabled ? R.string.share_string_premium_amazon : R.string.share_string_premium) : this.getString(FeatureFlags.enabled ? R.string.share_string_amazon : R.string.share_string);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Premium shake and enable items swap their settings fragments onto the back stack. The same
     * items for non-premium users, and any id not matched above, open Register.
     */
    public void handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.problem_menu_fragment) {
            this.startActivity(new Intent(this, Report.class));
        } else if (id == R.id.app_at_facebook) {
            this.startActivity(FlashLightActivity.createFacebookIntent(this));
        } else if (id == R.id.shake_menu_fragment && FlashLightActivity.isPremium) {
            this.showFragment(ShakeSettingsFragment.class, true);
        } else if (id == R.id.enable_menu_fragment && FlashLightActivity.isPremium) {
            this.showFragment(AutoSettingsFragment.class, true);
        } else {
            // For example, a non-premium tap on shake_menu_fragment skips both premium branches
            // and lands here with shakeKey=true, which makes Register show its shake_not text
            // instead of the launch count message.
            Intent intent = new Intent(this, Register.class);
            String extra = null;
            if (id == R.id.shake_menu_fragment) {
                extra = AppUtils.shakeKey;
            }

            if (id == R.id.enable_menu_fragment) {
                extra = AppUtils.autoEnableKey;
            }

            if (extra != null) {
                intent.putExtra(extra, true);
            }

            this.startActivity(intent);
        }

        // Runs after every branch, so the title follows the tapped item even when another activity
        // was launched.
        this.setTitle(item.getTitle());
        this.drawerLayout.closeDrawers();
    }

    /**
     * Creates the fragment by reflection through its no-argument constructor and replaces
     * flContent with it. When addToStack is true, an entry tagged TAG is pushed, and the
     * back-stack listener in onCreate reacts to it by showing the up arrow.
     */
    public void showFragment(Class<?> fragmentClass, boolean addToStack) {
        Fragment fragment = null;

        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (addToStack) {
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).addToBackStack(TAG).commit();
        } else {
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        // Must run before onPrepareOptionsMenu and the drawer handlers read isPremium.
        FlashLightActivity.isPremium = Register.isPremiumBuild(this);
        toolbar = (Toolbar) this.findViewById(R.id.my_awesome_toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Toolbar item clicks are routed to onOptionsItemSelected so they share the one
        // title-based dispatch.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FlashLightActivity.this.onOptionsItemSelected(item);
                return true;
            }
        });
        drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) this.findViewById(R.id.nvView);
        this.setupNavigationView(navigationView);
        drawerToggle = this.createDrawerToggle();
        drawerLayout.setDrawerListener(drawerToggle);
        // Added without a back-stack entry, so the entry count starts at zero and the toolbar
        // button drives the drawer.
        this.showFragment(MainFragment.class, false);
        if (toolbar != null) {
            drawerToggle.syncState();
            drawerLayout.setDrawerListener(drawerToggle);
            // While any pushed fragment remains, the navigation button shows an up arrow that
            // calls onBackPressed. When the stack empties again, the arrow is turned off, the
            // toggle icon is resynced and the button opens or closes the drawer on the start edge.
            this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {
                    if (FlashLightActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        FlashLightActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        FlashLightActivity.this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                FlashLightActivity.this.onBackPressed();
                            }
                        });
                    } else {
                        FlashLightActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        drawerToggle.syncState();
                        FlashLightActivity.this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                                    drawerLayout.closeDrawer(GravityCompat.START);
                                } else {
                                    drawerLayout.openDrawer(GravityCompat.START);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The items are built in onPrepareOptionsMenu; returning true here only lets the menu be
     * shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Register and about both open Register. Shake and enable open their preference screens for
     * premium users and Register otherwise, with a flag extra either way.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnv = true;
        Intent intent;
        if (menuItem.getTitle().toString().contentEquals(this.getString(R.string.register_menu)) || menuItem.getTitle().toString().contentEquals(this.getString(R.string.about_menu))) {
            intent = new Intent(this, Register.class);
            this.startActivity(intent);
        } else {
            if (menuItem.getTitle().toString().contentEquals(this.getString(R.string.share_menu))) {
                // There is no else after this if, so a share tap goes on into the chain below. Its
                // title matches none of those branches, so it reaches the drawer toggle and then
                // the superclass, which set the return value.
                this.startActivity(Intent.createChooser(this.createShareIntent(), this.getString(R.string.share_menu)));
            }
            if (menuItem.getTitle().toString().contentEquals(this.getString(R.string.shake_menu))) {
                intent = isPremium ? new Intent(this, ShakePref.class) : new Intent(this, Register.class);
                intent.putExtra(AppUtils.shakeKey, true);
                this.startActivity(intent);
            } else if (menuItem.getTitle().toString().contentEquals(this.getString(R.string.enable_menu))) {
                intent = isPremium ? new Intent(this, AutoPref.class) : new Intent(this, Register.class);
                intent.putExtra(AppUtils.autoEnableKey, true);
                this.startActivity(intent);
            } else if (menuItem.getTitle().toString().contentEquals(this.getString(R.string.problem_menu))) {
                this.startActivity(new Intent(this, Report.class));
            } else if (menuItem.getTitle().toString().contentEquals(this.getString(R.string.facebook))) {
                this.startActivity(FlashLightActivity.createFacebookIntent(this));
            } else {
                // The drawer toggle claims the home button; when it handles the item, the method
                // returns true without calling the superclass.
                if (this.drawerToggle.onOptionsItemSelected(menuItem)) {
                    return returnv;
                }
                returnv = super.onOptionsItemSelected(menuItem);
            }
        }
        return returnv;
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the restored state is applied so the drawer icon matches whether the drawer
        // is open.
        this.drawerToggle.syncState();
    }

    /**
     * Rebuilds the menu from scratch on each prepare. Share is always added; register or about,
     * with a locked or unlocked icon according to isPremium, is added unless the PADLOCK
     * preference set from Register's checkbox is true.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItemCompat.setShowAsAction(menu.add(this.getString(R.string.share_menu)).setIcon(android.R.drawable.ic_menu_share), MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).getBoolean("PADLOCK", false)) {
            MenuItemCompat.setShowAsAction(menu.add(this.getString(FlashLightActivity.isPremium ? R.string.about_menu : R.string.register_menu)).setIcon(FlashLightActivity.isPremium ? R.drawable.unlocked : R.drawable.locked), MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    public void onResume() {
        super.onResume();
        // restartKey is a one-shot flag set by Register when PADLOCK changes. It is cleared first
        // so the refresh runs once, then the menu is invalidated so the register item is shown or
        // hidden.
        if (this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).getBoolean(AppUtils.restartKey, false)) {
            this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).edit().putBoolean(AppUtils.restartKey, false).commit();
            ActivityCompat.invalidateOptionsMenu(this);
            // Below Honeycomb the screen is also refreshed by finishing and relaunching this
            // activity with its own intent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Intent intent = this.getIntent();
                this.finish();
                this.startActivity(intent);
            }
        }
    }
}

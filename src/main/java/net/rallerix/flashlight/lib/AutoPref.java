/*
 * Shows two switches bound to boolean preferences in the AppUtils.prefsName file, one under
 * autoEnableKey and one under autoCloseKey. onCreate reads both values, using false when a key is
 * absent, and sets the switches before it attaches the shared listener, so those initial
 * setChecked calls write nothing back. After that, each toggle is committed at once.
 */
package net.rallerix.flashlight.lib;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;

public class AutoPref extends android.support.v7.app.AppCompatActivity {

    private class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // One listener serves both switches, so the key is chosen by view id; any id other
            // than switch1 maps to autoCloseKey.
            String key = compoundButton.getId() == R.id.switch1 ? AppUtils.autoEnableKey : AppUtils.autoCloseKey;
            AutoPref.this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).edit().putBoolean(key, isChecked).commit();
        }
    }

    /**
     * Any menu item, including the toolbar home button, just closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        finish();
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.rallerix.flashlight.lib.R.layout.autopref);
        boolean autoEnableEnabled = getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).getBoolean(AppUtils.autoEnableKey, false);
        boolean autoCloseEnabled = getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).getBoolean(AppUtils.autoCloseKey, false);
        SwitchCompat autoEnableSwitch = (SwitchCompat) findViewById(net.rallerix.flashlight.lib.R.id.switch1);
        SwitchCompat autoCloseSwitch = (SwitchCompat) findViewById(net.rallerix.flashlight.lib.R.id.switch2);
        autoEnableSwitch.setChecked(autoEnableEnabled);
        autoCloseSwitch.setChecked(autoCloseEnabled);
        PrefToggleListener toggleListener = new PrefToggleListener();
        autoEnableSwitch.setOnCheckedChangeListener(toggleListener);
        autoCloseSwitch.setOnCheckedChangeListener(toggleListener);
    }
}

/*
 * Activity for shake settings: a switch stores whether shake is on and shows or hides two sliders
 * for the jolt count and force. The sliders show raw progress plus an offset and keep it in fields
 * as they move. A value is written to preferences only when the user releases the slider. The
 * preference keys and defaults match those ShakeDetector reads.
 */
package net.rallerix.flashlight.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ShakePref extends android.support.v7.app.AppCompatActivity {

    /**
     * Both fields hold raw slider progress, not the number shown on screen.
     */
    private int shakeForce;
    private int shakeCount;
    private SeekBar shakeCountSeekbar;
    private SeekBar shakeForceSeekbar;
    private TextView shakeCountText;
    private TextView shakeForceText;
    private LinearLayout seekBarContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shakepref);

        // Same literal key as AppUtils.shakeKey.
        boolean isShakeEnabled = getSharedPreferences(AppUtils.prefsName,
                Context.MODE_PRIVATE).getBoolean("SHAKE", false);

        shakeCount = getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE).getInt("shakesCount", 1);
        shakeForce = getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE).getInt("shakesForce", 9);

        SwitchCompat shakeSwitch = (SwitchCompat) findViewById(R.id.switch1);
        shakeSwitch.setChecked(isShakeEnabled);
        seekBarContainer = (LinearLayout) findViewById(R.id.seekBarContainer);

        seekBarContainer.setVisibility(isShakeEnabled ? View.VISIBLE : View.GONE);

        // The listener is attached after the saved state is applied, so loading does not rewrite
        // it.
        shakeSwitch.setOnCheckedChangeListener(new ShakeActivitySwitchListener());

        shakeCountSeekbar = (SeekBar) findViewById(R.id.shakeCountSeekbar);
        shakeCountText = (TextView) findViewById(R.id.shakeCountText);
        shakeCountSeekbar.setOnSeekBarChangeListener(new ShakeActivitySeekBarListener());

        shakeForceSeekbar = (SeekBar) findViewById(R.id.shakeForceSeekbar);
        shakeForceText = (TextView) findViewById(R.id.shakeForceText);
        shakeForceSeekbar.setOnSeekBarChangeListener(new ShakeActivitySeekBarListener());

        // The listener is already attached, so setProgress may call back with the same value,
        // which sets the same label and field again.
        setSeekBarValue(shakeCount, shakeCountSeekbar, true);
        setSeekBarValue(shakeForce, shakeForceSeekbar, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen.
        finish();
        return true;
    }

    private void setSeekBarValue(int value, SeekBar seekBar, boolean progress) {
        // A bar is told apart only by identity with shakeCountSeekbar; any other bar is treated as
        // the force bar.
        TextView text = seekBar == shakeCountSeekbar ? shakeCountText : shakeForceText;
        String original = seekBar == shakeCountSeekbar ? getString(R.string.shake_count_seekbar) : getString(R.string.shake_force_seekbar);

        // This is false when called from the listener, where the bar already holds the value.
        if (progress) seekBar.setProgress(value);

        if (seekBar == shakeCountSeekbar) {
            // Progress 1 shows 3 here, the required jolt count that ShakeDetector derives from it.
            text.setText(original+": "+(value + 2));
            shakeCount = value;
        } else {
            // Progress 9 shows 10, the detector's threshold.
            text.setText(original+": "+(value + 1));
            shakeForce = value;
        }
    }

    private class ShakeActivitySwitchListener implements SwitchCompat.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            seekBarContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("SHAKE", isChecked)
                    .commit();
        }

    }

    private class ShakeActivitySeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setSeekBarValue(progress, seekBar, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only the released bar is saved, from the field that onProgressChanged kept current.
            getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(seekBar == shakeCountSeekbar ? "shakesCount" : "shakesForce", seekBar == shakeCountSeekbar ? shakeCount : shakeForce)
                    .commit();
        }

    }

}

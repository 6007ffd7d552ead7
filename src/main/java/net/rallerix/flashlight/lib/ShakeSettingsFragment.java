/*
 * Fragment form of the shake settings, with the same switch, two sliders, preference keys,
 * defaults and label offsets as the ShakePref activity, reached through the host activity and the
 * fragment's view. Views are looked up in onActivityCreated, after onCreateView has inflated the
 * layout. Moving a slider updates its label and field, and releasing it commits the value.
 * Toggling the switch commits the shake flag and shows or hides the sliders.
 */
package net.rallerix.flashlight.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ShakeSettingsFragment extends Fragment {

    private int shakeForce;
    private int shakeCount;
    private SeekBar shakeCountSeekbar;
    private SeekBar shakeForceSeekbar;
    private TextView shakeCountText;
    private TextView shakeForceText;
    private LinearLayout seekBarContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Defaults are shake off, stored count 1 and force 9, the same ones ShakeDetector uses.
        boolean isShakeEnabled = getActivity().getSharedPreferences(AppUtils.prefsName,
                Context.MODE_PRIVATE).getBoolean("SHAKE", false);

        shakeCount = getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE).getInt("shakesCount", 1);
        shakeForce = getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE).getInt("shakesForce", 9);

        SwitchCompat shakeSwitch = (SwitchCompat) getView().findViewById(R.id.switch1);
        // The switch is set before its listener is attached, so restoring the saved state writes
        // nothing.
        shakeSwitch.setChecked(isShakeEnabled);
        seekBarContainer = (LinearLayout) getView().findViewById(R.id.seekBarContainer);

        seekBarContainer.setVisibility(isShakeEnabled ? View.VISIBLE : View.GONE);

        shakeSwitch.setOnCheckedChangeListener(new ShakeFragmentSwitchListener());

        shakeCountSeekbar = (SeekBar) getView().findViewById(R.id.shakeCountSeekbar);
        shakeCountText = (TextView) getView().findViewById(R.id.shakeCountText);
        shakeCountSeekbar.setOnSeekBarChangeListener(new ShakeFragmentSeekBarListener());

        shakeForceSeekbar = (SeekBar) getView().findViewById(R.id.shakeForceSeekbar);
        shakeForceText = (TextView) getView().findViewById(R.id.shakeForceText);
        shakeForceSeekbar.setOnSeekBarChangeListener(new ShakeFragmentSeekBarListener());

        // Both bars must be assigned before these calls, because setSeekBarValue picks the label
        // by comparing with shakeCountSeekbar.
        setSeekBarValue(shakeCount, shakeCountSeekbar, true);
        setSeekBarValue(shakeForce, shakeForceSeekbar, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shake_pref, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item that reaches this fragment closes the host activity.
        getActivity().finish();
        return true;
    }

    private void setSeekBarValue(int value, SeekBar seekBar, boolean progress) {
        // Any bar other than shakeCountSeekbar is treated as the force bar.
        TextView text = seekBar == shakeCountSeekbar ? shakeCountText : shakeForceText;
        String original = seekBar == shakeCountSeekbar ? getString(R.string.shake_count_seekbar) : getString(R.string.shake_force_seekbar);

        // Only the initial load moves the bar; listener calls pass false because the bar already
        // shows the value.
        if (progress) seekBar.setProgress(value);

        if (seekBar == shakeCountSeekbar) {
            // Count progress 0 displays 2, the fewest jolts the detector can require.
            text.setText(original+": "+(value + 2));
            shakeCount = value;
        } else {
            // Force progress 0 displays 1, the detector threshold for that setting.
            text.setText(original+": "+(value + 1));
            shakeForce = value;
        }
    }

    private class ShakeFragmentSwitchListener implements SwitchCompat.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Hiding the sliders keeps their saved values; only the flag changes.
            seekBarContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("SHAKE", isChecked)
                    .commit();
        }

    }

    private class ShakeFragmentSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This runs for user drags and for setProgress alike, and nothing is saved here.
            setSeekBarValue(progress, seekBar, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves the released bar's field under its key; commit blocks until the value is
            // written.
            getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(seekBar == shakeCountSeekbar ? "shakesCount" : "shakesForce", seekBar == shakeCountSeekbar ? shakeCount : shakeForce)
                    .commit();
        }

    }

}

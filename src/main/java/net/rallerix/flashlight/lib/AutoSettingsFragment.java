/*
 * Settings screen with two switches that read and write the auto-enable and auto-close flags in
 * the shared preference file. The saved values are loaded into the switches first. Only then is
 * one listener attached to both switches; it maps the switch id to a key and commits the new
 * state.
 */
package net.rallerix.flashlight.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public class AutoSettingsFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // Both flags default to false when never saved; MainFragment reads the auto-enable flag to
        // turn the light on at start.
        boolean autoOn = getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                .getBoolean(AppUtils.autoEnableKey, false);
        boolean autoClose = getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                .getBoolean(AppUtils.autoCloseKey, false);

        SwitchCompat switch1 = (SwitchCompat) getView().findViewById(R.id.switch1);
        SwitchCompat switch2 = (SwitchCompat) getView().findViewById(R.id.switch2);

        switch1.setChecked(autoOn);
        switch2.setChecked(autoClose);

        // The listener is attached after setChecked, so loading the saved state does not write it
        // back.
        CompoundButton.OnCheckedChangeListener listener = new AutoSwitchListener();
        switch1.setOnCheckedChangeListener(listener);
        switch2.setOnCheckedChangeListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auto_pref, container, false);
    }

    private class AutoSwitchListener implements SwitchCompat.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String key;

            // Any switch other than switch1 is taken as the auto-close switch.
            if (buttonView.getId() == R.id.switch1) {
                key = AppUtils.autoEnableKey;
            } else {
                key = AppUtils.autoCloseKey;
            }

            // commit writes synchronously, so the value is stored before the callback returns.
            getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(key, isChecked)
                    .commit();
        }
    }

}

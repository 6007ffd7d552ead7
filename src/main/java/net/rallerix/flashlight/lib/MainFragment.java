/*
 * Main screen: one image button toggles a flash service, and a transition drawable shows whether
 * the light is on or off. Turning on starts the service with a Messenger that wraps this
 * fragment's handler, so the service can send stop messages back; turning off stops it. The isOn
 * field must stay in step with the drawable, since each reverseTransition flips it. Whether the
 * service runs is found by scanning running services, so state set from elsewhere is picked up on
 * start and resume.
 */
package net.rallerix.flashlight.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MainFragment extends Fragment implements View.OnClickListener {
    private static String logTag = "FlashLight";

    private ImageView onButton;
    private ImageView lockButton;
    private TransitionDrawable transition;
    private boolean isOn = false;
    private int transitionDuration = 300;
    private String deviceModel = "emulator";

    /**
     * Runs for each message the service sends through the Messenger: the light is turned off if it
     * is on, and an arg1 equal to AppUtils.stopMessage also closes the activity.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(logTag, "Stop message received!");
            if (isOn) {
                turnOff();
            }
            if (msg.arg1 == AppUtils.stopMessage) {
                getActivity().finish();
            }
        }
    };

    private void turnOff() {
        if (isServiceRunning()) {
            Intent service = new Intent();
            service.setAction(getActivity().getPackageName()+".MFLASH_SERVICE");
            service.setPackage(getActivity().getPackageName());
            getActivity().stopService(service);
        }
        // The drawable is flipped only while on, so a turnOff while already off leaves it showing
        // off.
        if (isOn) transition.reverseTransition(transitionDuration);
        isOn = false;
        Log.i(logTag, "Off Processed");
    }

    private void startFlashService() {
        Intent service = new Intent();
        // The service receives this Messenger under the extra key below and uses it to reach
        // messageHandler.
        Messenger messenger = new Messenger(messageHandler);
        service.putExtra("net.rallerix.flashlight.flashservice.EXTRA_MESSENGER", messenger);
        service.setAction(getActivity().getPackageName()+".MFLASH_SERVICE");
        // The action is built from the package name, and setPackage limits the intent to this app.
        service.setPackage(getActivity().getPackageName());
        getActivity().startService(service);
    }

    private void turnOn() {
        // The start is skipped when the service already runs, for example after the widget started
        // it.
        if (!isServiceRunning()) {
            startFlashService();
        }
        isOn = true;
        transition.reverseTransition(transitionDuration);
        Log.i(logTag, "On Processed");
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on FlashService's class name; Integer.MAX_VALUE places no practical limit on how
        // many running services are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FlashService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceModel = Build.MODEL;
        Log.i(logTag, "Brand: "+deviceModel);

        onButton = (ImageView) getView().findViewById(R.id.on_btn);
        onButton.setOnClickListener(this);

        transition = (TransitionDrawable) getResources().getDrawable(R.drawable.translate);
        onButton.setImageDrawable(transition);

        lockButton = (ImageView) getView().findViewById(R.id.lock_btn);
        lockButton.setVisibility(View.GONE);

        boolean autoStart = getActivity().getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE)
                .getBoolean(AppUtils.autoEnableKey, false);
        // Honours the auto-enable setting saved by AutoSettingsFragment.
        if (autoStart) turnOn();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // The on button vibrates for 50 ms before toggling.
        if (v.getId() == R.id.on_btn) {
            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);

            if (isOn) {
                turnOff();
            } else {
                turnOn();
            }

        } else if (v.getId() == R.id.lock_btn) {
            startActivity(new Intent(getActivity(), Register.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Resyncs when the service runs but isOn is false, for example after the widget started
        // it. A turnOn already done in onActivityCreated sets isOn, so it is not repeated here.
        if (isServiceRunning() && !isOn) {
            turnOn();
        }
        super.onResume();
    }
}

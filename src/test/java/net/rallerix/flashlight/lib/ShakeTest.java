/*
 * Robolectric tests of shake to stop. The settings screen and fragment store SHAKE, shakesCount
 * and shakesForce and show count and force offset from the stored values. FlashService registers a
 * listener while shake is on and stops itself after a shake. ShakeDetector counts alternating
 * accelerometer jolts against the stored thresholds and a time window. An accelerometer is added
 * before each test so something can register; helpers send x-axis readings, and the shaken field
 * records onShake.
 */
package net.rallerix.flashlight.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Sensor accelerometer;
    private boolean shaken;

    /**
     * Robolectric's SensorManager has no sensors by default, so without this there is no
     * accelerometer to listen to.
     */
    @Before
    public void addAccelerometer() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(accelerometer);
    }

    @Test
    public void settingsScreenAndFragmentShowAndStoreTheShakeValues() {
        ShakePref screen = Robolectric.buildActivity(ShakePref.class).setup().get();
        // With nothing stored the labels read 3 and 10.
        assertEquals(screen.getString(R.string.shake_count_seekbar) + ": 3", text(screen.findViewById(android.R.id.content), R.id.shakeCountText));
        assertEquals(screen.getString(R.string.shake_force_seekbar) + ": 10", text(screen.findViewById(android.R.id.content), R.id.shakeForceText));
        View container = screen.findViewById(R.id.seekBarContainer);
        // The seek bars are hidden while shake is off.
        assertEquals(View.GONE, container.getVisibility());

        ((SwitchCompat) screen.findViewById(R.id.switch1)).setChecked(true);
        // Checking the switch stores SHAKE at once and shows the seek bars.
        assertTrue(prefs().getBoolean("SHAKE", false));
        assertEquals(View.VISIBLE, container.getVisibility());
        // Progress 3 is stored as 3 but shown as 5, so the label adds 2 to the stored count.
        drag((SeekBar) screen.findViewById(R.id.shakeCountSeekbar), 3);
        assertEquals(screen.getString(R.string.shake_count_seekbar) + ": 5", text(container, R.id.shakeCountText));
        assertEquals(3, prefs().getInt("shakesCount", 1));

        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        activity.showFragment(ShakeSettingsFragment.class, true);
        shadowOf(Looper.getMainLooper()).idle();
        View fragment = activity.getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
        // The fragment reads the count the activity stored.
        assertEquals(activity.getString(R.string.shake_count_seekbar) + ": 5", text(fragment, R.id.shakeCountText));
        assertEquals(View.VISIBLE, fragment.findViewById(R.id.seekBarContainer).getVisibility());
        // Force 4 is shown as 5, so the label adds 1.
        drag((SeekBar) fragment.findViewById(R.id.shakeForceSeekbar), 4);
        assertEquals(activity.getString(R.string.shake_force_seekbar) + ": 5", text(fragment, R.id.shakeForceText));
        assertEquals(4, prefs().getInt("shakesForce", 9));
        ((SwitchCompat) fragment.findViewById(R.id.switch1)).setChecked(false);
        assertFalse(prefs().getBoolean("SHAKE", true));
        assertEquals(View.GONE, fragment.findViewById(R.id.seekBarContainer).getVisibility());
    }

    @Test
    public void shakingStopsTheRunningService() {
        prefs().edit().putBoolean("SHAKE", true).commit();
        // Started with no intent, it registers exactly one sensor listener because SHAKE is on.
        ServiceController<FlashService> service = Robolectric.buildService(FlashService.class).create().startCommand(0, 1);
        assertEquals(1, sensors().getListeners().size());

        // Three jolts meet the default count, and the service stops itself.
        jolts(3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // destroy unregisters the listener.
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void detectorTakesTheStoredCountAndForce() {
        // Defaults: three jolts above 10.
        ShakeDetector defaults = detector();
        // A change of exactly 10 does not exceed the default force, so no shake.
        send(10);
        send(0);
        assertFalse(shaken);
        jolts(3);
        assertTrue(shaken);

        // A stored count of 0 and force of 4: two jolts above 5.
        defaults.stop();
        // Stored 0 and 4 act as count 2 and force 5, with the same offsets the labels use.
        prefs().edit().putInt("shakesCount", 0).putInt("shakesForce", 4).commit();
        detector();
        // One change of 6 is not yet a shake; the drop back to 0, another change of 6, completes
        // it.
        send(6);
        assertFalse(shaken);
        send(0);
        assertTrue(shaken);
    }

    @Test
    public void aJoltThatComesTooLateStartsOver() throws Exception {
        detector();
        jolts(2);
        // The pause drops the earlier jolts. After it, 15, then 15 again (no change), -15 and 15
        // give three changes of 30, and only the last one fires.
        Thread.sleep(250);
        send(15);
        jolts(2);
        assertFalse(shaken);
        send(15);
        assertTrue(shaken);
    }

    /**
     * Resets shaken for each new detector. The detector listens as soon as it is built, with no
     * start call.
     */
    private ShakeDetector detector() {
        shaken = false;
        ShakeDetector detector = new ShakeDetector(app);
        detector.setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                shaken = true;
            }
        });
        return detector;
    }

    /** Jolts of 30 back and forth along x, each one counted against the last. */
    private void jolts(int count) {
        for (int i = 0; i < count; i++) {
            // Alternating +15 and -15 makes each step after the first a change of 30.
            send(i % 2 == 0 ? 15 : -15);
        }
    }

    private void send(float x) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 0}).build());
    }

    /**
     * setProgress does not call onStopTrackingTouch, so it is called by hand as a finished drag
     * would.
     */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE);
    }
}

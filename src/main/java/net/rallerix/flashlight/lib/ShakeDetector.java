/*
 * Counts accelerometer jolts and calls the listener when enough of them come close together.
 * Listening starts in the constructor and lasts until stop, and the required count and force come
 * from saved preferences. Between readings the state is the last accepted reading and two
 * timestamps, which reset clears after a shake or a gap.
 */
package net.rallerix.flashlight.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        public void onShake();
    }

    private OnShakeListener listener;
    private SensorManager sensorManager;
    private int threshold = 10;
    private int requiredShakes = 3;
    private long firstShakeTime = 0;
    private int eventCount = 0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    private long windowStart;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

        // Saved slider values are offset: a stored count of 1 gives 3 required jolts, and a stored
        // force of 9 gives a threshold of 10, matching the labels in the settings screens.
        int shakeCount = context.getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE).getInt("shakesCount", 1);
        int shakeForce = context.getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE).getInt("shakesForce", 9);

        requiredShakes = shakeCount + 2;
        threshold = shakeForce + 1;
    }

    private void reset() {
        firstShakeTime = 0;
        eventCount = 0;
        windowStart = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Compares the sum of the three axes with the last accepted reading's sum. After reset
        // that sum is 0, so a reading summing to 9.8 stays under the default threshold of 10.
        double acceleration = Math.abs(x+y+z-lastX-lastY-lastZ);

        // Jolts must follow each other within 200 ms; enough of them within 400 ms count as a shake
        if (acceleration > threshold) {
            long now = System.currentTimeMillis();

            if (firstShakeTime == 0) {
                firstShakeTime = now;
                windowStart = now;
            }

            long windowWidth = 200;
            // A first jolt always passes because windowStart was just set; a later jolt counts
            // only within 200 ms of the previous one.
            if (now - windowStart < windowWidth) {
                windowStart = now;
                eventCount++;
                lastX = x;
                lastY = y;
                lastZ = z;
                // With 3 required jolts at 0, 150 and 300 ms, the third makes eventCount 3 with
                // 300 ms elapsed, so the listener fires; setListener must have been called by
                // then.
                if (eventCount >= requiredShakes && now - firstShakeTime < 400) {
                    listener.onShake();
                    reset();
                }
            } else {
                // A jolt after too long a gap clears the state and is not counted itself.
                reset();

            }
        }
    }

}

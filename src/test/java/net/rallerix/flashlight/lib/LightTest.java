/*
 * Robolectric tests of the torch path. The main button starts FlashService by a package-prefixed
 * action; the test then plays host, building that service and listing it as running, and checks
 * the camera flash mode, wake lock, notification and the button's isOn flag. Stopping is traced
 * the same way in reverse, including through the notification's PendingIntent with auto-close off
 * and on. The last test counts stops and expects Register on the third. Because the app asks
 * ActivityManager whether the service runs, setRunning must be kept in step with create and
 * destroy.
 */
package net.rallerix.flashlight.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Messenger;
import android.os.Vibrator;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LightTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: runs the service that the app asked for and lists it as running. */
    private ServiceController<FlashService> runService(Intent started) {
        // The app names its service by an action built from the package name, so the intent is
        // checked before it is run.
        assertEquals(app.getPackageName() + ".MFLASH_SERVICE", started.getAction());
        // startCommand(0, 1) means no flags and start id 1, after create as the system orders it.
        ServiceController<FlashService> service = Robolectric.buildService(FlashService.class, started).create().startCommand(0, 1);
        // Robolectric's ActivityManager lists no services unless told, so the app would otherwise
        // see nothing running.
        setRunning(app, true);
        return service;
    }

    /** Lists FlashService as running, or not, where the app asks ActivityManager. */
    static void setRunning(Application app, boolean running) {
        // Only the component is filled in; other fields keep their defaults.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, FlashService.class);
        // setServices replaces the whole list, so false clears every entry, not just this one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    @Test
    public void buttonTurnsTheTorchOnAndOff() {
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        activity.findViewById(R.id.on_btn).performClick();

        // The press gives a 50 ms vibration.
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // isOn flips on the press itself, before any service has run.
        assertTrue(isOn(activity));
        Intent started = shadowOf(app).getNextStartedService();
        // The start intent must carry a Messenger under this extra key.
        assertTrue(started.getExtras().get("net.rallerix.flashlight.flashservice.EXTRA_MESSENGER") instanceof Messenger);
        ServiceController<FlashService> service = runService(started);
        // The service's private camera field is read to check the flash directly.
        Camera camera = ReflectionHelpers.getField(service.get(), "camera");
        // Torch mode, a held wake lock and a notification under the local_service_started id
        // together mark a lit service.
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(R.string.local_service_started));

        // The second press stops the service by the same action instead of starting another.
        activity.findViewById(R.id.on_btn).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(started.getAction(), stopped.getAction());
        // destroy runs the service's teardown, which must set the flash off, release the camera,
        // drop the wake lock and cancel the notification.
        service.destroy();
        setRunning(app, false);
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(notifications).getNotification(R.string.local_service_started));
        assertFalse(isOn(activity));

        // A service started elsewhere, as from the widget, turns the button on when the screen resumes.
        setRunning(app, true);
        // A fresh activity finds the listed service and shows the button on, without starting a
        // second service.
        assertTrue(isOn(Robolectric.buildActivity(FlashLightActivity.class).setup().get()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationStopsTheServiceAndAutoCloseClosesTheScreen() throws Exception {
        // Runs with auto-close off, then on. Each pass builds a new activity, but preferences and
        // the service listing carry over between passes.
        for (boolean autoClose : new boolean[] {false, true}) {
            prefs().edit().putBoolean(AppUtils.autoCloseKey, autoClose).commit();
            FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
            activity.findViewById(R.id.on_btn).performClick();
            ServiceController<FlashService> service = runService(shadowOf(app).getNextStartedService());

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the notification goes to FlashReceiver with the stop action, not to an
            // activity.
            PendingIntent tap = shadowOf(notifications).getNotification(R.string.local_service_started).contentIntent;
            assertEquals(FlashReceiver.ACTION_STOP, shadowOf(tap).getSavedIntent().getAction());
            // send delivers the broadcast, and idling lets the receiver stop the service.
            tap.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getPackageName() + ".MFLASH_SERVICE", shadowOf(app).getNextStoppedService().getAction());

            setRunning(app, false);
            service.destroy();
            // Idling after destroy delivers what reaches the screen when the service ends; only
            // with auto-close set does the screen finish.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(isOn(activity));
            assertEquals(autoClose, activity.isFinishing());
        }
    }

    @Test
    public void autoEnableTurnsTheLightOnWhenTheAppOpens() {
        // With auto-enable unset, opening the app starts nothing.
        Robolectric.buildActivity(FlashLightActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        prefs().edit().putBoolean(AppUtils.autoEnableKey, true).commit();
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class).setup().get();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(isOn(activity));
    }

    @Test
    public void everyThirdStopOpensRegisterWithTheCount() {
        // The app's own action, with the package set so it matches only this app.
        Intent start = new Intent(app.getPackageName() + ".MFLASH_SERVICE").setPackage(app.getPackageName());
        // Each pass runs a full start and destroy; the stop count must survive each destroyed
        // service.
        for (int stop = 1; stop <= 3; stop++) {
            runService(start).destroy();
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (stop < 3) {
                // Stops 1 and 2 open nothing.
                assertNull(opened);
            } else {
                assertEquals(Register.class.getName(), opened.getComponent().getClassName());
                Register register = Robolectric.buildActivity(Register.class, opened).setup().get();
                String text = ((TextView) register.findViewById(R.id.TextView01)).getText().toString();
                // The text must hold the count 3 with spaces around it and no XXX left; the text
                // itself is the failure message.
                assertTrue(text, text.contains(" 3 ") && !text.contains("XXX"));
            }
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppUtils.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * The button's state is the private isOn flag of whatever fragment fills flContent, so
     * MainFragment must be the one showing.
     */
    private static boolean isOn(FlashLightActivity activity) {
        return ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.flContent), "isOn");
    }
}

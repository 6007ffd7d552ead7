/*
 * Checks the home-screen widget's button. A click starts FlashService by the package-prefixed
 * action, and the widget image follows the service: on while it runs, off after it is destroyed.
 * The test plays host, listing the service through LightTest.setRunning and building and
 * destroying it itself.
 */
package net.rallerix.flashlight.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buttonTogglesTheServiceAndFollowsItsState() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        // The widget starts with the off image because no service is listed.
        assertEquals(R.drawable.flashoffw, imageOf(widgets.getViewFor(id)));

        widgets.getViewFor(id).findViewById(R.id.on_btn).performClick();
        // Idling delivers what the click sent before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".MFLASH_SERVICE", started.getAction());

        // The host runs the service, which redraws the widget as it starts.
        LightTest.setRunning(app, true);
        // The service is listed before it is created, so the redraw it triggers sees it running.
        ServiceController<FlashService> service = Robolectric.buildService(FlashService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.flashonw, imageOf(widgets.getViewFor(id)));

        widgets.getViewFor(id).findViewById(R.id.on_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the service runs, a click only stops it and starts nothing.
        assertEquals(started.getAction(), shadowOf(app).getNextStoppedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        LightTest.setRunning(app, false);
        service.destroy();
        // The service was unlisted before destroy, so the redraw that follows shows the off image.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.flashoffw, imageOf(widgets.getViewFor(id)));
    }

    /**
     * Reads which drawable resource the image was created from, which is the widget's only visible
     * state.
     */
    private static int imageOf(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.on_btn)).getDrawable()).getCreatedFromResId();
    }
}

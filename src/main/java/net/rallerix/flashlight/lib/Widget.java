/*
 * Home-screen widget that toggles the flash service and shows its state. A tap sends the
 * flashButtonAction broadcast back to this provider, which starts or stops the service depending
 * on whether it runs. A serviceBroadcastAction broadcast redraws every widget instance, and each
 * redraw checks the running services to pick the on or off icon.
 */
package net.rallerix.flashlight.lib;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {

    private static String logTag = "FlashLight Widget";
    public static String flashButtonAction = "FlashButton";
    /**
     * Broadcast action that makes all widget instances redraw with the current service state.
     */
    public static String serviceBroadcastAction = "ServiceBroadcast";

    /**
     * Scans running services for FlashService by class name, as MainFragment does.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FlashService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts, such as update requests routed to
        // onUpdate.
        super.onReceive(context, intent);

        if (intent.getAction().equals(flashButtonAction)) {
            // Toggles the service. Start and stop both use the action built from the package name,
            // with the package set.
            if (!isServiceRunning(context)) {
                Log.i(logTag, "Light On");
                Intent service = new Intent();
                service.setAction(context.getPackageName()+".MFLASH_SERVICE");
                service.setPackage(context.getPackageName());
                context.startService(service);
            } else {
                Log.i(logTag, "Light Off");
                Intent service = new Intent();
                service.setAction(context.getPackageName()+".MFLASH_SERVICE");
                service.setPackage(context.getPackageName());
                context.stopService(service);
            }
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        } else if (intent.getAction().equals(serviceBroadcastAction)) {
            // Asks the manager for every instance id of this provider and redraws them all.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, Widget.class);
            int[] ids = manager.getAppWidgetIds(widget);
            this.onUpdate(context, manager, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ComponentName widget = new ComponentName(context, Widget.class);
        // The loop uses the ids queried here rather than the appWidgetIds passed in, which only go
        // into the click intent's extras.
        int[] ids = appWidgetManager.getAppWidgetIds(widget);
        for (int i : ids) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);
            // The service is queried inside the loop, so each widget reflects the state at its own
            // redraw.
            if (isServiceRunning(context)) {
                view.setImageViewResource(R.id.on_btn, R.drawable.flashonw);
            } else {
                view.setImageViewResource(R.id.on_btn, R.drawable.flashoffw);
            }
            Log.i(logTag, "Updated: ledLightWidget" + i);
            Intent intent = new Intent(context, Widget.class);
            intent.setAction(flashButtonAction);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            // The widget id serves as the request code, so each instance gets its own
            // PendingIntent; intents that differ only in extras would otherwise match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0);
            view.setOnClickPendingIntent(R.id.on_btn, pendingIntent);
            // Pushes the built views to this widget id.
            appWidgetManager.updateAppWidget(i, view);
        }
    }

}

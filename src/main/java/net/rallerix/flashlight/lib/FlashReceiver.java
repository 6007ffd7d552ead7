/*
 * Stops the flashlight service on any broadcast it receives, by passing stopService an intent with
 * this package's ".MFLASH_SERVICE" action that is confined to this package; FlashService's
 * notification sends it.
 */
package net.rallerix.flashlight.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlashReceiver extends BroadcastReceiver {
    public static String ACTION_STOP = "stop_service";

    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent();
        service.setAction(context.getPackageName() + ".MFLASH_SERVICE");
        service.setPackage(context.getPackageName());
        context.stopService(service);
    }
}

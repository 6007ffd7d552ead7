/*
 * Static helpers and shared constants: the preference file name and keys that the settings
 * screens, MainFragment and ShakeDetector read, plus device and version text for a brand label.
 */
package net.rallerix.flashlight.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import java.util.Locale;

public class AppUtils {

    public static String prefsName = "FlashLightLibK";
    public static String shakeKey = "SHAKE";
    public static String autoEnableKey = "AUTOENABLE";
    public static String autoCloseKey = "AUTOCLOSE";
    public static String restartKey = "RESTART";
    /**
     * MainFragment's handler compares a message's arg1 with this value, and a match also finishes
     * the activity after the light is turned off.
     */
    public static int stopMessage = 2;

    public static String getModel() {
        return Build.MODEL.toLowerCase(Locale.US);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    public static String getVersionName(Context context) {
        // This value is returned unchanged if the package lookup fails.
        String version = "none";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return version;
    }

    public static void showBrand(TextView view, Context context) {
        String unprocessed = context.getString(R.string.brand);
        // Placeholders are replaced in this order, with the manufacturer and model lowercased in
        // the US locale.
        view.setText(unprocessed.replace("BRAND", getManufacturer()).replace("MODEL", getModel())
                        .replace("VER", getVersionName(context)).replace("ARELEASE", Build.VERSION.RELEASE));
    }
}

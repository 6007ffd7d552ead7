/*
 * Switches the flash through the hidden hardware service instead of the camera, in three
 * reflective steps where each result feeds the next call.
 */
package net.rallerix.flashlight.lib;

import android.os.IBinder;

/**
 * Torch switch for devices whose flash is driven by the hardware service rather than the camera.
 * The service is hidden from the SDK, so it is reached by reflection; any failure is thrown.
 */
public class MotorolaFlash {
    public void setFlashEnabled(boolean enabled) throws Exception {
        Object binder = Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "hardware");
        Object hardware = Class.forName("android.os.IHardwareService$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
        // The method is looked up on the runtime class of the proxy that asInterface returned,
        // then called with the requested state.
        hardware.getClass().getMethod("setFlashlightEnabled", boolean.class).invoke(hardware, enabled);
    }
}

/*
 * Holds one process-wide boolean. The first getInstance call fixes it and later arguments are
 * ignored; for example, getInstance(true) followed by getInstance(false) yields true both times.
 */
package net.rallerix.flashlight.lib;

public final class SingletonFlag {
    public final boolean value;
    /**
     * volatile lets the unlocked first check see a fully built instance.
     */
    private static volatile SingletonFlag instance = null;

    private SingletonFlag(boolean value) {
        this.value = value;
    }

    public static SingletonFlag getInstance(boolean value) {
        if (instance == null) {
            synchronized (SingletonFlag.class) {
                if (instance == null) {
                    instance = new SingletonFlag(value);
                }
            }
        }

        return instance;
    }
}

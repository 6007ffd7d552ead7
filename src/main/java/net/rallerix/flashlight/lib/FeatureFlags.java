/*
 * Holds the value of the shared SingletonFlag, which is false unless an earlier getInstance call
 * set it.
 */
package net.rallerix.flashlight.lib;

public final class FeatureFlags {
    public static final boolean enabled = SingletonFlag.getInstance(false).value;
}

/*
 * Holds a single compile-time flag, DEBUG, set to false.
 */
package telvezo.app.usbcamera;

public final class DebugConfig {
    	public static final boolean DEBUG = false;
}

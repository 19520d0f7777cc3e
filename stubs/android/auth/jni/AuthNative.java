/*
 * Stand-in for the device's native auth library, which no build machine has.
 * It answers as a device that did not pass the auth check: never 0.
 */
package android.auth.jni;

public class AuthNative {

    public static int checkDevice() {
        return -1;
    }
}

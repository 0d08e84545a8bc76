/*
 * Every URL is built from the stamp.server property at call time, so a test that changes the
 * property redirects the requests made after the change.
 */
package standin;

import com.mimerex.stamp.WaldNDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libWaldNDK, the store's native library behind WaldNDK, which can't be had here:
 * a Robolectric shadow with only the members the app calls. Every address is under the base
 * address of the system property "stamp.server" (the stand-in CouponServer on this machine).
 */
@Implements(WaldNDK.class)
public class ShadowWaldNDK {

    /** Keeps System.loadLibrary("WaldNDK") from running. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private static String base() {
        return System.getProperty("stamp.server");
    }

    @Implementation
    protected String getURL() {
        return base() + "/stamp";
    }

    @Implementation
    protected String getUseURL() {
        return base() + "/use";
    }

    @Implementation
    protected String getUseURL2() {
        return base() + "/use2";
    }

    @Implementation
    protected String getCertURL(String store) {
        return base() + "/cert.php?store=" + store;
    }

    @Implementation
    protected String getMainURL(String store, String uid) {
        return base() + "/main.php?store=" + store + "&uid=" + uid;
    }

    /**
     * A stamp's three feet make a real triangle (thompson not 0, corners adding up to 180
     * degrees) with each side between 0.3 and 1.5 inch.
     */
    @Implementation
    protected boolean checkPattern(double dx1, double dx2, double dx3, double rx1, double rx2, double rx3, double thompson, double angle) {
        if (thompson == 0 || !(Math.abs(rx1 + rx2 + rx3 - 180) < 1)) {
            return false;
        }
        for (double side : new double[] {dx1, dx2, dx3}) {
            if (!(side >= 0.3 && side <= 1.5)) {
                return false;
            }
        }
        return true;
    }
}

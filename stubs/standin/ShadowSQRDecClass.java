/*
 * One static list, shared by every shadowed decoder, holds those whose StartRecord returned 0
 * until _StopDecoder or _native_finalize drops them. hear walks a copy of this list, drops entries
 * from an application that is no longer the running one, and posts each result through
 * postEventFromNative with the reference saved at _native_init.
 */
package standin;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for libSQRDecLibrary, the sound decoder's native code, which can't be had here: a
 * Robolectric shadow of SQRDecClass. A started decoder records the microphone and listens; the
 * host's part, the sound code that a stamp plays, is {@link #hear(String)}, which reaches every
 * listening decoder of the running app the way the native side posts its results.
 */
@Implements(className = "com.soldatra.soundqr.dec.sdk.SQRDecClass", isInAndroidSdk = false)
public class ShadowSQRDecClass {

    private static final int MSG_RESULT = 200;
    private static final List<ShadowSQRDecClass> listening = new ArrayList<>();

    @RealObject
    private Object decoder;
    private Object weakThis;
    private Application application;

    @Implementation
    protected void _native_init(Object weak_this, String applicationName) {
        weakThis = weak_this;
        application = RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected void _StartDecoder(boolean isSensing) {
        listen();
    }

    @Implementation
    protected void _StartUpLinkDecoder() {
        listen();
    }

    @Implementation
    protected void _StartDownLinkDecoder() {
        listen();
    }

    @Implementation
    protected void _StopDecoder() {
        ReflectionHelpers.callInstanceMethod(decoder, "StopRecord");
        listening.remove(this);
    }

    @Implementation
    protected void _native_finalize() {
        listening.remove(this);
        weakThis = null;
    }

    private void listen() {
        int status = ReflectionHelpers.callInstanceMethod(decoder, "StartRecord");
        if (status == 0 && !listening.contains(this)) {
            listening.add(this);
        }
    }

    /**
     * A stamp plays the sound code: each decoder of the running app that listens now gets it as
     * a result. Returns how many heard it; the results arrive when the main looper runs.
     */
    public static int hear(String code) {
        int heard = 0;
        for (ShadowSQRDecClass listener : new ArrayList<>(listening)) {
            if (listener.application != RuntimeEnvironment.getApplication()) {
                listening.remove(listener); // left over from an app that is gone
                continue;
            }
            ReflectionHelpers.callStaticMethod(listener.decoder.getClass(), "postEventFromNative",
                    ClassParameter.from(Object.class, listener.weakThis),
                    ClassParameter.from(int.class, MSG_RESULT),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(String.class, code));
            heard++;
        }
        return heard;
    }
}

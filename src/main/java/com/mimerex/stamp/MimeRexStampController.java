/*
 * Feeds touch events through a shape check and drives the decoder's listening window.
 * transferTouchEvent hands a three-pointer press to checkPoints, which measures the triangle and
 * asks the native pattern check. A match reports the center to the callback and sets isConfirm
 * while the decoder runs. A heard result, an error, the final lift or cleanUp then clears
 * isConfirm and stops the decoder, so a lift after a heard result sends nothing more. setCallback
 * must be called before the first press, because every outcome calls the callback directly.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.mimerex.stamp.util.CalculateUtil;
import com.soldatra.soundqr.dec.sdk.SQRDecPlatform;
import com.soldatra.soundqr.dec.sdk.SQRDecSDKEventListener;

/**
 * Sees the touches of a stamp layout: three touches in a stamp's shape start the sound decoder,
 * and what the decoder hears, or the stamp lifted without a sound, goes to the callback.
 */
public class MimeRexStampController implements SQRDecSDKEventListener {

    /**
     * A press is checked only when exactly this many pointers are down; a two-finger or
     * four-finger press never reaches checkPoints.
     */
    private static final int STAMP_POINT_COUNT = 3;

    private final Context context;
    private final SQRDecPlatform decoder;
    private final WaldNDK ndk = new WaldNDK();
    private MimeRexStampInterface callback = null;
    private boolean isRetrieve = true;
    /**
     * True from a matched pattern until a result, an error, the final lift or cleanUp. While it is
     * true, further three-pointer presses are ignored.
     */
    private boolean isConfirm = false;
    /**
     * Holds the first comma field of the last decoder result. It is null until a result arrives,
     * and after that it keeps the previous result's id, because nothing resets it.
     */
    private String storeID = null;

    public MimeRexStampController(Context context) {
        this.context = context;
        // The controller listens to its own decoder, so every result and every error comes back
        // through OnResult and OnError.
        decoder = new SQRDecPlatform(context);
        decoder.SetSDKEventListener(this);
    }

    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    public void setIsRetrieve(boolean isRetrieve) {
        this.isRetrieve = isRetrieve;
    }

    public boolean getIsretrieve() {
        return isRetrieve;
    }

    public boolean getIsConfirm() {
        return isConfirm;
    }

    public String getStoreID() {
        return storeID;
    }

    public void transferTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, so a third finger's ACTION_POINTER_DOWN compares
        // equal whatever index it lands on. ACTION_UP comes only when the last pointer leaves, so
        // lifting one foot of three does not end listening.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && event.getPointerCount() == STAMP_POINT_COUNT && !isConfirm) {
            checkPoints(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)),
                    new PointF(event.getX(2), event.getY(2)));
        } else if (action == MotionEvent.ACTION_UP && isConfirm) {
            // Every pointer is up and no sound was heard while the stamp was down.
            endConfirm();
            // Before any result this passes null; after one, it passes the earlier result's id
            // again.
            callback.callbackStoreID(getStoreID());
        }
    }

    private void checkPoints(PointF p1, PointF p2, PointF p3) {
        // Side lengths, as getRealInch measures them, are taken around the triangle: p1 to p2, p2
        // to p3, then p3 to p1.
        double dx1 = CalculateUtil.getRealInch(p1, p2, context);
        double dx2 = CalculateUtil.getRealInch(p2, p3, context);
        double dx3 = CalculateUtil.getRealInch(p3, p1, context);
        // One angle per corner: each call rotates the three points so that every point takes the
        // middle argument once.
        double rx1 = CalculateUtil.getAngle(p2, p1, p3);
        double rx2 = CalculateUtil.getAngle(p3, p2, p1);
        double rx3 = CalculateUtil.getAngle(p1, p3, p2);
        // Uses the same point order as rx1. It goes with the first side's direction as the last
        // two inputs to the native check.
        double thompson = CalculateUtil.getCross(p2, p1, p3);
        double angle = CalculateUtil.getAngle(new PointF(p2.x - p1.x, p2.y - p1.y));
        // A shape the native check rejects ends here with no callback and with isConfirm
        // unchanged, so the next three-pointer press is checked again.
        if (!ndk.checkPattern(dx1, dx2, dx3, rx1, rx2, rx3, thompson, angle)) {
            return;
        }
        PointF center;
        // The center is the midpoint of the longest side, and ties go to the earlier side. For
        // (100,200), (220,200), (150,287) the sides are about 120, 112 and 100 pixels apart, so
        // the first side wins and the center is (160,200).
        if (dx1 >= dx2 && dx1 >= dx3) {
            center = CalculateUtil.getCenter(p1, p2);
        } else if (dx2 >= dx3) {
            center = CalculateUtil.getCenter(p2, p3);
        } else {
            center = CalculateUtil.getCenter(p3, p1);
        }
        // The callback hears about the match before listening starts.
        callback.confirmPattern(center);
        startConfirm();
    }

    public void startConfirm() {
        isConfirm = true;
        // startRecorder makes the same decoder call without setting isConfirm, so a lift after it
        // sends no callback.
        decoder.StartDecoder(false, 0);
    }

    private void endConfirm() {
        // Shared ending for a result, an error, a full lift and cleanUp. Clearing isConfirm lets
        // the next press be checked again.
        decoder.StopDecoder();
        isConfirm = false;
    }

    public void startRecorder() {
        decoder.StartDecoder(false, 0);
    }

    public void stopRecorder() {
        // Leaves isConfirm as it was, so a pending full lift still reports the store id.
        decoder.StopDecoder();
    }

    public void cleanUp() {
        endConfirm();
    }

    @Override
    public void OnResult(String result) {
        endConfirm();
        // A result such as 7100,3 splits into tid 7100 and version 3 for the two-argument
        // callback. A result with no comma goes to the one-argument form. storeID takes the first
        // field either way, and any fields past the second are dropped.
        String[] fields = result.split(",");
        storeID = fields[0];
        if (fields.length > 1) {
            callback.callbackSound(fields[0], fields[1]);
        } else {
            callback.callbackSound(fields[0]);
        }
    }

    @Override
    public void OnError(int errorCode, String errorMsg) {
        // An error reports the last known store id, the same way a lift without sound does.
        endConfirm();
        callback.callbackStoreID(getStoreID());
    }
}

/*
 * Makes a LinearLayout whose touches, in retrieve mode, go first to a MimeRexStampController. It
 * forwards moves and ups to the children as usual, but forwards downs only when fewer than
 * multiTouchCount pointers are down and confirmation is not reported. setUp, run by every
 * constructor, creates the controller and an adapter that passes each controller callback to the
 * listener held at call time. A saved copy of the last forwarded down is re-sent as a cancel when
 * the pointer count reaches multiTouchCount. Other public methods only forward to the controller.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.mimerex.stamp.util.Constants;

/**
 * Linear layout that hands every touch to a MimeRexStampController first and forwards the
 * controller's callbacks to the listener from setCallback.
 */
public class MimeRexStampLinearLayout extends LinearLayout {


    /**
     * Each forwarding method checks this for null before the call, so the listener may be attached
     * after construction or removed with null.
     */
    private MimeRexStampInterface callback = null;
    /**
     * The last down delivered to children, copied because the framework may reuse the original
     * event. Null means no touch needs cancelling.
     */
    private MotionEvent lastTouchEvent = null;

    private MimeRexStampController controller;

    public MimeRexStampLinearLayout(Context context) {
        super(context);
        setUp();
    }

    public MimeRexStampLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public MimeRexStampLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }



    private void setUp() {
        controller = new MimeRexStampController(getContext());
        controller.setCallback(new MimeRexStampInterface() {
            @Override
            public void callbackStoreID(String storeID) {
                if(callback != null) {
                    callback.callbackStoreID(storeID);
                }
            }

            @Override
            public void callbackSound(String sound) {
                if(callback != null) {
                    callback.callbackSound(sound);
                }
            }

            @Override
            public void callbackSound(String tid, String version) {
                if(callback != null) {
                    callback.callbackSound(tid, version);
                }
            }

            @Override
            public void confirmPattern(PointF center) {
                if(callback != null) {
                    callback.confirmPattern(center);
                }
            }

        });

        // onDraw가 호출되도록 한다.
        setWillNotDraw(false);
    }

    /**
     * Releases the controller's state through its cleanUp, then invalidates so that the view is
     * drawn again.
     */
    public void cleanUp() {
        controller.cleanUp();
        invalidate();
    }








    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    public void setIsRetrieve(boolean isRetrieve){
        controller.setIsRetrieve(isRetrieve);
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * SQR 확인을 시작하는 메소드
     */
    public void startSQR() {
        controller.startConfirm();
    }


    /**
     * 입력된 StoreID 값을 반환하는 메소드
     * @return STOREID
     */
    public String getStoreID(){
        return controller.getStoreID();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The controller's retrieve flag decides the path. With it off, this layout is a plain
        // pass-through that always returns true.
        if (controller.getIsretrieve()) {
            controller.transferTouchEvent(event);

            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {

                // A down that brings the count to multiTouchCount pointers makes the earlier
                // single-touch down, already given to the children, be re-sent as ACTION_CANCEL,
                // and the copy kept of that event is changed in place.
                if (controller != null && event.getPointerCount() == Constants.multiTouchCount) {
                    if(lastTouchEvent != null) {
                        lastTouchEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(lastTouchEvent);
                        lastTouchEvent.recycle();
                        lastTouchEvent = null;
                    }
                }

                // Trace: the first finger has count 1 and is passed to the children and saved. A
                // second finger has count 2, which is not below 2, so it is withheld after the
                // saved down is cancelled.
                if (event.getPointerCount() < Constants.multiTouchCount && controller.getIsConfirm() == false) {
                    super.dispatchTouchEvent(event);
                    lastTouchEvent = MotionEvent.obtain(event);
                }

                // Each down, whether passed on or withheld, triggers a redraw.
                invalidate();
            } else
                super.dispatchTouchEvent(event);
            // Always true, so the parent keeps sending this gesture here even if no child accepted
            // the down.
            return true;
        } else {
            super.dispatchTouchEvent(event);
            return true;
        }
    }
}

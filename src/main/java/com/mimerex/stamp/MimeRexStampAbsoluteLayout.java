/*
 * Wraps an AbsoluteLayout so that, in retrieve mode, a MimeRexStampController sees every touch
 * before any child does, and children are given downs only while fewer than multiTouchCount
 * pointers are on the screen. Each constructor ends in setUp, which builds the controller and
 * registers an adapter that relays the controller's four callbacks to the listener current at that
 * moment. A saved copy of the last down given to children lets the layout cancel that touch once a
 * multi-pointer gesture begins. startSQR, getStoreID, setIsRetrieve and cleanUp only delegate to
 * the controller.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.mimerex.stamp.util.Constants;

/**
 * Layout that lets a MimeRexStampController see every touch before the children do, and relays the
 * controller's callbacks to the listener set with setCallback.
 */
public class MimeRexStampAbsoluteLayout extends AbsoluteLayout {


    /**
     * The adapter reads this field on every call, so it may be set, replaced or cleared at any
     * time. While it is null, the controller's results are dropped.
     */
    private MimeRexStampInterface callback = null;
    /**
     * Copy made with MotionEvent.obtain of the last down passed to children. It is null when there
     * is nothing to cancel.
     */
    private MotionEvent lastTouchEvent = null;

    private MimeRexStampController controller;


    public MimeRexStampAbsoluteLayout(Context context) {
        super(context);
        setUp();
    }

    public MimeRexStampAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public MimeRexStampAbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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

    public void cleanUp() {
        controller.cleanUp();
        invalidate();
    }





    public void setCallback(MimeRexStampInterface callback) {
        this.callback = callback;
    }

    public void setIsRetrieve(boolean isRetrieve) {
        controller.setIsRetrieve(isRetrieve);
    }


    /**
     * SQR 확인을 시작하는 메소드
     */
    public void startSQR() {
        controller.startConfirm();
    }


    /**
     * 입력된 StoreID 값을 반환하는 메소드
     *
     * @return STOREID
     */
    public String getStoreID() {
        return controller.getStoreID();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Outside retrieve mode the controller gets no events and children get all of them, but
        // true is still returned.
        if (controller.getIsretrieve()) {
            controller.transferTouchEvent(event);

            // Masking removes the pointer index bits, so a later finger's ACTION_POINTER_DOWN
            // matches whatever index it has.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {

                // When the second pointer lands, the single-touch down that was last passed to the
                // children is re-sent as ACTION_CANCEL, so they drop that touch. setAction changes
                // the stored copy of that event.
                if (controller != null && event.getPointerCount() == Constants.multiTouchCount) {
                    if(lastTouchEvent != null) {
                        lastTouchEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(lastTouchEvent);
                        lastTouchEvent.recycle();
                        lastTouchEvent = null;
                    }
                }

                // Example with multiTouchCount at 2: the first finger (count 1) reaches the
                // children and is saved. The second finger (count 2) only triggers the cancel
                // above and is withheld.
                if (event.getPointerCount() < Constants.multiTouchCount && controller.getIsConfirm() == false) {
                    super.dispatchTouchEvent(event);
                    lastTouchEvent = MotionEvent.obtain(event);
                }

                invalidate();
            } else
                super.dispatchTouchEvent(event);
            // Always true, so the parent treats the touch as consumed even when no child received
            // it.
            return true;
        } else {
            super.dispatchTouchEvent(event);
            return true;
        }
    }


}

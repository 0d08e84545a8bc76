/*
 * Puts a MimeRexStampController in front of a FrameLayout's children. While retrieve mode is on,
 * the controller receives each touch first, and children receive downs only with fewer than
 * multiTouchCount pointers and while no confirmation is reported. Constructors call setUp, which
 * creates the controller and wires its callbacks through an adapter to the listener field. The
 * last down handed to children is kept so it can be turned into a cancel when a second finger
 * arrives. The remaining public methods forward to the controller.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mimerex.stamp.util.Constants;

/**
 * Frame layout that routes every touch through a MimeRexStampController first and passes the
 * controller's callbacks on to the listener set with setCallback.
 */
public class MimeRexStampFrameLayout extends FrameLayout {


    /**
     * Looked up at callback time rather than captured in setUp. A null value silently discards
     * store IDs, sounds and pattern confirmations.
     */
    private MimeRexStampInterface callback = null;
    /**
     * Holds a recyclable copy of the most recent down given to children, or null once it has been
     * cancelled.
     */
    private MotionEvent lastTouchEvent = null;

    private MimeRexStampController controller;

    public MimeRexStampFrameLayout(Context context) {
        super(context);
        setUp();
    }

    public MimeRexStampFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public MimeRexStampFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * The controller is reset first, and then the view is redrawn so that anything it drew is
     * refreshed.
     */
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
        // When retrieve mode is off, the touch goes only to the children, yet the method still
        // reports it as handled.
        if (controller.getIsretrieve()) {
            controller.transferTouchEvent(event);

            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {

                // Reaching multiTouchCount pointers turns the remembered single-touch down into
                // ACTION_CANCEL and re-sends it, so a child does not keep a touch it started. The
                // stored copy of that event is modified.
                if (controller != null && event.getPointerCount() == Constants.multiTouchCount) {
                    if(lastTouchEvent != null) {
                        lastTouchEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(lastTouchEvent);
                        lastTouchEvent.recycle();
                        lastTouchEvent = null;
                    }
                }

                // Withheld downs are still seen by the controller above. Only the children miss
                // them, for example every down while getIsConfirm is true.
                if (event.getPointerCount() < Constants.multiTouchCount && controller.getIsConfirm() == false) {
                    super.dispatchTouchEvent(event);
                    lastTouchEvent = MotionEvent.obtain(event);
                }

                invalidate();
            } else
                super.dispatchTouchEvent(event);
            // Returning true keeps the rest of the gesture coming to this layout, whatever the
            // children did.
            return true;
        } else {
            super.dispatchTouchEvent(event);
            return true;
        }
    }
}

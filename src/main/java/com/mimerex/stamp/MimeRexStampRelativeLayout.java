/*
 * Extends RelativeLayout with a MimeRexStampController that inspects each touch before the
 * children when retrieve mode is on. The controller's callbacks reach the listener field through
 * an adapter built in setUp, which runs in every constructor. Downs reach children only below
 * multiTouchCount pointers and while getIsConfirm is false, and the last such down is kept so it
 * can be cancelled when more fingers land. Unlike the other layouts, this one also lets callers
 * start and stop the controller's recorder.
 */
package com.mimerex.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mimerex.stamp.util.Constants;

/**
 * Relative layout that gives a MimeRexStampController every touch first, forwards the controller's
 * callbacks to the listener from setCallback, and exposes the controller's recorder.
 */
public class MimeRexStampRelativeLayout extends RelativeLayout {

    /**
     * Read on each controller callback, so it can change after setUp. If it is null, the result is
     * ignored.
     */
    private MimeRexStampInterface callback = null;
    /**
     * Recycled and set to null after it has been re-sent as a cancel, so it is cancelled at most
     * once.
     */
    private MotionEvent lastTouchEvent = null;

    private MimeRexStampController controller;

    public MimeRexStampRelativeLayout(Context context) {
        super(context);
        setUp();
    }

    public MimeRexStampRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public MimeRexStampRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * The controller's cleanUp runs before invalidate, so the redraw reflects the reset state.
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


    /**
     * SQR 확인을 시작하는 메소드
     */
    public void startSQR() {
        controller.startConfirm();
    }


    /**
     * Recorder 실행 메소드
     */
    public void startRecorder() {
        // The layout keeps no recorder state of its own, and both calls are forwarded unchanged.
        controller.startRecorder();
    }

    /**
     * Recorder 종료 메소드
     */

    public void stopRecorder() {
        controller.stopRecorder();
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
        // If retrieve is off, the controller is skipped and children get every event, with true
        // returned regardless.
        if (controller.getIsretrieve()) {
            controller.transferTouchEvent(event);

            int action = event.getAction() & MotionEvent.ACTION_MASK;

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {

                // With multiTouchCount at 2, this runs on the second finger's ACTION_POINTER_DOWN.
                // The saved down goes back to the children as ACTION_CANCEL before the new down is
                // considered.
                if (controller != null && event.getPointerCount() == Constants.multiTouchCount) {
                    if(lastTouchEvent != null) {
                        lastTouchEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(lastTouchEvent);
                        lastTouchEvent.recycle();
                        lastTouchEvent = null;
                    }
                }

                // The children get a down only if it has fewer pointers and confirmation is not
                // running. A copy of that down is then kept for a later cancel.
                if (event.getPointerCount() < Constants.multiTouchCount && controller.getIsConfirm() == false) {
                    Log.d("test", "PASS TOUCH EVENT");
                    super.dispatchTouchEvent(event);
                    lastTouchEvent = MotionEvent.obtain(event);
                }

                // Redraws after every down, including downs withheld from children.
                invalidate();
            } else
                super.dispatchTouchEvent(event);
            // The return is true on every path, so this layout always claims the gesture.
            return true;
        } else {
            super.dispatchTouchEvent(event);
            return true;
        }
    }



}

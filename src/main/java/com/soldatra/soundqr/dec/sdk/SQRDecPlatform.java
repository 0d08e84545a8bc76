/*
 * Public wrapper around SQRDecClass that tracks with mState whether decoding was started. Repeated
 * starts and stops are ignored. Sleep and foreground calls do nothing until StartDecoder has run,
 * and Release stops decoding before releasing the native side.
 */
package com.soldatra.soundqr.dec.sdk;

import android.content.Context;

public class SQRDecPlatform
{
    private SQRDecClass mSQRLib;

    /**
     * Tracked here separately from SQRDecClass, so a start on an unsupported API level still
     * counts as started.
     */
    private boolean mState;

    private final static String TAG = "SQRDecPlatform";

    public SQRDecPlatform(Context context)
    {
        mState = false;

        mSQRLib = new SQRDecClass(context);
    }

    public void Release()
    {
        StopDecoder();

        mSQRLib.Release();
    }

    public void StartDecoder(boolean isSensing, int nDec)
    {
        if(mState)
            return;

        mState = true;

        mSQRLib.StartDecoder(isSensing, nDec);
    }

    public void StopDecoder()
    {
        if(!mState)
            return;

        mSQRLib.StopDecoder();

        mState = false;
    }

    public boolean IsRunningState()
    {
        return mState;
    }

    public void SleepDecoder(int nSleepSec)
    {
        if(!mState)
            return;

        mSQRLib.SleepDecoder(nSleepSec);
    }

    public void SetSDKEventListener(SQRDecSDKEventListener listener)
    {
        mSQRLib.SetCallback(listener);
    }

    public void SetForegroundStatus(boolean isForeground)
    {
        if(!mState)
            return;

        mSQRLib.SetForegroundStatus(isForeground);
    }
}

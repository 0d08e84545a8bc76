/*
 * Java side of a native sound decoder. StartDecoder registers a receiver and broadcasts a startup
 * action to this app. The receiver posts DecoderRunnable, which starts the native decoder in the
 * chosen mode, and in sensing mode it also sets an alarm that rebroadcasts the action every 3
 * seconds. Native results arrive through postEventFromNative, which uses a weak reference and
 * passes them through EventHandler to the listener. StopDecoder cancels the runnable, the alarm
 * and the receiver before stopping the native side, and Release finalizes the native state last.
 */
package com.soldatra.soundqr.dec.sdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

class SQRDecClass extends SQRDecAudioRecord
{
	private final static String TAG = SQRDecClass.class.getSimpleName();

	//global variables
	private SQRDecSDKEventListener mListener;
	/**
	 * Bound to the constructing thread's looper, or to the main looper when that thread has none;
	 * while it is null, native events are dropped.
	 */
	private EventHandler mEventHandler;

	/**
	 * Counts timeouts since the last real result; a result resets it to zero.
	 */
	private int NOT_RECEIVE_CNT = 0;
	private static final int MAXIMUM_NOT_RECEIVE_CNT = 5;

	/**
	 * This one action is used for the receiver filter, the direct startup broadcast and the alarm
	 * PendingIntent, all limited to this app's package.
	 */
	private static final String ACTION_DECODER_STARTUP = "com.run.ACTION.DECODER_STARTUP_NEW";

	// C/C++ callable codes
	private static final int MSG_ERROR = -1;
	/**
	 * Message codes sent from native code; arg1 tells sensing events apart from decode events.
	 */
	private static final int MSG_RESULT = 200;
	private static final int MSG_TIMEOUT = -200;
	private final static  int SQR_SENSING_TIMEOUT = -10;
	private final static  int SQR_SENSING_DETECT = 10;

	// loading libraries
	static {
		// Loaded when the class loads, before any native method can be called.
		System.loadLibrary("SQRDecLibrary");
	}

	// methods supported by C/C++ library
	private final native void _native_init(Object weak_this,
			String mApplicationName);

	private native void _StartDecoder(boolean isSensing);
	private native void _StartUpLinkDecoder();
	private native void _StartDownLinkDecoder();
	private native void _StopDecoder();
	private native void _native_finalize();

	// wakelock
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Guards StartDecoder and StopDecoder against double calls, and the receiver starts decoding
	 * only while it is true.
	 */
	private boolean mIsRunning = false;
	private boolean mIsFirstGettingPolicy=true;
	/**
	 * Mode 1 starts the uplink decoder, mode 2 the downlink decoder, and any other value the
	 * general decoder.
	 */
	private int decodeMode = 0;
	private boolean mIsForegroundOn = false;
	/**
	 * Static, so it is shared by every instance; it decides whether the receiver re-arms the
	 * alarm.
	 */
	public static boolean sensingDecoder;

	// for calling C/C++ callbacks
	private static void postEventFromNative(Object weak_this, int what,
			int arg1, int arg2, String obj) {
		SQRDecClass recognizer = (SQRDecClass) ((WeakReference) weak_this)
				.get();

		if (recognizer == null) {
			return;
		}

		if (recognizer.mEventHandler != null) {
			Message m = recognizer.mEventHandler
					.obtainMessage(what, arg1, arg2, obj);
			recognizer.mEventHandler.sendMessage(m);
		}
	}

	private PowerManager mPowerManager;
	private AudioManager mAudioManager;

	private AlarmManager mAlarmManager;
	private PendingIntent mDecoderIntent;

	class EventHandler extends Handler {
		private SQRDecClass mRecognizer;

		public EventHandler(SQRDecClass r, Looper looper) {
			super(looper);

			mRecognizer = r;

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESULT:
				// A sensing detection is only logged: it does not reach the listener or reset the
				// timeout count.
				if(msg.arg1 == SQR_SENSING_DETECT)
				{
					AppLog.d(TAG, "SQR SENSING DETECTED");
					break;
				}
				NOT_RECEIVE_CNT = 0;

				AppLog.d(TAG, "QR_RESULT : " + msg.obj);


				// With no listener set, the resulting NullPointerException is caught and the
				// result is discarded.
				try {
					mRecognizer.mListener.OnResult((String) msg.obj);
				} catch(NullPointerException e) {

				}

				break;

			case MSG_TIMEOUT:
				NOT_RECEIVE_CNT++;
				if(msg.arg1 == SQR_SENSING_TIMEOUT)
				{
					AppLog.d(TAG, "SQR SENSING TIMEOUT");
				}
				else
				{
					AppLog.d(TAG, "SQR DETECT TIMEOUT");
				}

				break;

			case MSG_ERROR:
				AppLog.e(TAG, "Error ("+msg.arg1+","+msg.arg2+")");

				try {
					// Only arg1 reaches the listener, with an empty message; arg2 is only logged.
					mRecognizer.mListener.OnError(msg.arg1, "");
				} catch(NullPointerException e) {

				}

				break;


			default:
				AppLog.e(TAG, "Unknown message type " + msg.what);
				return;
			}
		}
	}

	private void SetDecoderLock() {
		// The isHeld check keeps acquire and release balanced no matter how often these are
		// called.
		if(!mWakeLock.isHeld())
		{
			AppLog.d(TAG, "SetDecoderLock");
			mWakeLock.acquire();
		}
	}

	private void ReleaseDecoderLock() {
		if(mWakeLock.isHeld())
		{
			AppLog.d(TAG, "ReleaseDecoderLock");
			mWakeLock.release();
		}
	}

	/**
	 * Only records the flag; nothing shown here reads it.
	 */
	protected void SetForegroundStatus(boolean isForeground) {
		AppLog.d(TAG, "SetForegroundStatus : "+isForeground);
		mIsForegroundOn = isForeground;
	}

	/**
	 * Starts the first decode at once by sending the same broadcast the alarm later repeats.
	 */
	private void postMasterCheck() {
		AppLog.d(TAG, "MasterCheck Process");
		Intent masterCheckIntent = new Intent(ACTION_DECODER_STARTUP);
		masterCheckIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(masterCheckIntent);
	}

	private Context mContext;

	public SQRDecClass(Context ctx) {
		super(ctx);

		mContext = ctx;

		AppLog.d(TAG, "Initialize");

		Looper looper;
		// Uses the caller's looper so listener callbacks come back on the thread that created the
		// decoder, falling back to the main looper.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// The native side gets a weak reference, so holding it does not keep this object from
		// being collected.
		_native_init(new WeakReference(this), mContext.getPackageName());

		mPowerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		mWakeLock= mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		mAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// mDecoderFilter is declared further down, but field initializers run right after super(),
		// so it already exists here.
		mDecoderFilter.addAction(ACTION_DECODER_STARTUP);

		Intent intent = new Intent(ACTION_DECODER_STARTUP);
		intent.setPackage(ctx.getPackageName());
		mDecoderIntent = PendingIntent
				.getBroadcast(mContext, 0, intent, 0);
	}

	/**
	 * Sensing-mode repeat interval: 3000 ms.
	 */
	private int DURATION = 1000 * 3;
	private Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void SetAlarmLoop(int nowDuration) {
		AppLog.d(TAG, "SetAlarmLoop Duration : "+nowDuration);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + nowDuration, mDecoderIntent);
		} else {
			mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + nowDuration, mDecoderIntent);
		}
	}

	private final Runnable DecoderRunnable = new Runnable() {
		@Override
		public void run() {
			if(decodeMode == 1) {
				_StartUpLinkDecoder();
			} else if(decodeMode == 2) {
				_StartDownLinkDecoder();
			} else {
				_StartDecoder(sensingDecoder);
			}
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public void onReceive(Context context, Intent intent) {
			// Decoding starts only while running; in sensing mode the alarm is re-armed, so the
			// decoder restarts every 3 s until StopDecoder cancels it.
			if (intent.getAction().equals(ACTION_DECODER_STARTUP)) {
				AppLog.d(TAG, "ACTION_DECODER_STARTUP");
				if(mIsRunning)
				{
					mHandler.post(DecoderRunnable);

					if(sensingDecoder)
						SetAlarmLoop(DURATION);
				}
			}
		}
	};

	private IntentFilter mDecoderFilter = new IntentFilter();

	/**
	 * The receiver is registered before the startup broadcast so that broadcast is caught; on API
	 * 15 and below the method returns already marked running, with no decode started.
	 */
	public void StartDecoder(boolean isSensing, int nDect) {
		if (mIsRunning == true)
			return;

		AppLog.d(TAG, "StartDecoder");

		mIsRunning = true;
		sensingDecoder = isSensing;
		decodeMode = nDect;

		mContext.registerReceiver(mReceiver, mDecoderFilter);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AppLog.e(TAG, "The device API version does not support");
			return;
		} else {
			postMasterCheck();
		}
	}

	public void StopDecoder() {
		if (mIsRunning == false)
			return;

		AppLog.d(TAG, "StopDecoder");
		// Pending starts are removed and the alarm cancelled before the native stop, so no queued
		// restart follows it.
		mHandler.removeCallbacks(DecoderRunnable);
		mAlarmManager.cancel(mDecoderIntent);
		mContext.unregisterReceiver(mReceiver);

		_StopDecoder();

		mIsRunning = false;
		mIsFirstGettingPolicy = false;
	}

	/**
	 * Replaces any pending alarm; for example, 10 fires the next start 10000 ms from now. It does
	 * not check mIsRunning itself.
	 */
	public void SleepDecoder(int nSleepSec) {
		mAlarmManager.cancel(mDecoderIntent);
		SetAlarmLoop(nSleepSec * 1000);
	}

	public void Release() {
		AppLog.d(TAG, "Release");
		StopDecoder();

		// StopDecoder has already unregistered the receiver if it was running; this second call
		// catches the IllegalArgumentException thrown when it is not registered.
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}

		// Native state is freed last; the instance should not be used afterwards.
		_native_finalize();
	}

	public void SetCallback(SQRDecSDKEventListener listener)
	{
		mListener = listener;
	}

	@Override
	protected int StartRecord() {
		AppLog.d(TAG, "StartRecord");
		return super.StartRecord();
	}

	@Override
	protected int StopRecord() {
		AppLog.d(TAG, "StopRecord");
		return super.StopRecord();
	}
}

/*
 * StartRecord does nothing more when a recorder is already held and returns 0. Failures return
 * negative codes: -1 for no usable buffer size, -2 for a recorder that did not initialize, and -3
 * when recording would not start. A recorder that fails is released before returning.
 */
package com.soldatra.soundqr.dec.sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone for the decoder: StartRecord opens and starts it, StopRecord lets it go.
 */
class SQRDecAudioRecord
{
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private AudioRecord mAudioRecord = null;

	SQRDecAudioRecord(Context ctx)
	{
	}

	protected int StartRecord()
	{
		if (mAudioRecord != null)
			return 0;

		// getMinBufferSize returns a negative error value for an unsupported format, hence the
		// test for <= 0.
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
		if (bufferSize <= 0)
			return -1;

		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED)
		{
			record.release();
			return -2;
		}
		try
		{
			record.startRecording();
		}
		catch (IllegalStateException e)
		{
			record.release();
			return -3;
		}
		// The field is set only after startRecording succeeds, so a non-null mAudioRecord always
		// means a started recorder.
		mAudioRecord = record;
		return 0;
	}

	protected int StopRecord()
	{
		if (mAudioRecord == null)
			return 0;

		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
		return 0;
	}
}

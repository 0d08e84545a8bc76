/*
 * A decoder reports either a decoded string or an error through these callbacks.
 */
package com.soldatra.soundqr.dec.sdk;

public interface SQRDecSDKEventListener
{
	void OnResult(String result);

	void OnError(int errorCode, String errorMsg);
}

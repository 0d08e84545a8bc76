/*
 * MimeRexStampController calls confirmPattern on a matched shape, callbackSound with one or two
 * result fields, and callbackStoreID after a lift or error.
 */
package com.mimerex.stamp;

import android.graphics.PointF;

/**
 * Listener of a stamp layout: the stamp's pattern, the sound it played and the store it names.
 */
public interface MimeRexStampInterface {
    void callbackStoreID(String storeID);

    void callbackSound(String sound);

    void callbackSound(String tid, String version);

    void confirmPattern(PointF center);
}

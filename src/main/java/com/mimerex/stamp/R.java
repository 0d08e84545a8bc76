package com.mimerex.stamp;

/**
 * 빈 껍데기 객체.
 */
public final class R {
    private R() {}
}

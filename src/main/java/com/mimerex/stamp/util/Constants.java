/*
 * Holds shared constants: response code strings, a server base address joined with an update path,
 * a company code, a table name, and touch limits.
 */
package com.mimerex.stamp.util;

public final class Constants {
    public final static String RESPONSE_NONRESULT="Code04";
    public final static String RESPONSE_TIMEOUT="Code05";
    public final static String RESPONSE_NETWORK_ERROR_CODE = "Code06";
    public final static String RESPONSE_LENGTH_ERROR_CODE = "Code07";

    public static final String SERVER_IP = "http://203.0.113.10";
    public static final String DB_UPDATE = "/serialstorage/bombecontrol.php";

    public static final int COMPANY_CODE = 10;
    public static String TABLE_NAME = "sample_storage";
    public static String DB_UPDATE_URL = SERVER_IP+DB_UPDATE;

    public static int maxTouchNum = 5;
    /**
     * The stamp layouts compare pointer counts against this value. It is static but not final, so
     * changing it alters their cancel threshold.
     */
    public static int multiTouchCount = 2;
}

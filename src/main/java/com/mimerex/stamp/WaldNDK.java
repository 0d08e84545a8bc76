/*
 * Declares native methods whose bodies live in the WaldNDK library, which the static initializer
 * loads once when the class is first initialized. If the library cannot be loaded, that throws
 * UnsatisfiedLinkError and the class becomes unusable. The methods return strings, maps of named
 * values or booleans computed natively from the given arguments.
 */
package com.mimerex.stamp;

import java.util.HashMap;

public class WaldNDK {

    public native String getURL();

    public native String getCertURL(String storeCode);

    public native HashMap<String, Object> getSig(String comID, String BundleID, String Network, String OS);

    public native HashMap<String, Object> getSig2(String comID, String BundleID, String Network, String OS, String listinfo);

    public native HashMap<String, Object> getSigForUse(String comId, String userKey, String listinfo, String Network, String OS);

    public native HashMap<String, Object> getSigForUse2(String comId, String userkey, String indexList, String optionList, String Network, String OS);

    public native String getMainURL(String storeCode, String uid);

    public native String getUseURL();

    public native String getUseURL2();

    public native boolean check(double networkVer, double osType, double manID);

    public native boolean checkPattern(double dx1, double dx2, double dx3, double rx1, double rx2, double rx3, double thompson, double angle);

    static {
            System.loadLibrary("WaldNDK");
    }
}

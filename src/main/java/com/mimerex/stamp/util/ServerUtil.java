/*
 * Builds a form POST to an address read from WaldNDK and passes on the response text. Each public
 * method names its fields in pairs and forwards them to post. post encodes and sends them, reads
 * the whole body, calls back on the calling thread, and then disconnects. doStamp and doStamp2
 * share one address, while the two coupon methods use different ones.
 */
package com.mimerex.stamp.util;

import com.mimerex.stamp.WaldNDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a heard stamp to the coupon service and hands its answer to a ResultInterface.
 */
public class ServerUtil {

    /**
     * Receives the whole body as one UTF-8 string. It is not called when the request throws.
     */
    public interface ResultInterface {
        void callbackResult(String result);
    }

    public static void doStamp(ResultInterface callback, String store, String uid, String os, String sound) throws IOException {
        // A new WaldNDK is made on every call only to read the address.
        post(callback, new WaldNDK().getURL(), "store", store, "uid", uid, "os", os, "sound", sound);
    }

    public static void doStamp2(ResultInterface callback, String store, String uid, String os, String tid, String version) throws IOException {
        post(callback, new WaldNDK().getURL(), "store", store, "uid", uid, "os", os, "tid", tid, "version", version);
    }

    public static void useCoupon(ResultInterface callback, String store, String uid, String cid, String os, String sound) throws IOException {
        post(callback, new WaldNDK().getUseURL(), "store", store, "uid", uid, "cid", cid, "os", os, "sound", sound);
    }

    public static void useCoupon2(ResultInterface callback, String store, String uid, String cid, String os, String tid, String version) throws IOException {
        post(callback, new WaldNDK().getUseURL2(), "store", store, "uid", uid, "cid", cid, "os", os, "tid", tid, "version", version);
    }

    /**
     * POSTs the name/value pairs as a URL-encoded form, leaving out null values, and hands the
     * response body to the callback. An HTTP error status throws IOException.
     */
    private static void post(ResultInterface callback, String url, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        // fields must alternate name and value; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            // A null value drops its whole pair, so doStamp with a null sound sends only store,
            // uid and os.
            if (fields[i + 1] == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            // Only values are encoded, so a value of A B is sent as A+B; the names are fixed words
            // passed by the public methods.
            form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends body.length as the Content-Length, so exactly that many
            // bytes must be written, which the single write of body does.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // getInputStream throws IOException for a status of 400 or above, and that is how an
            // error status leaves this method.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }
            in.close();
            // The callback runs inside the try, so if it throws, finally still disconnects.
            callback.callbackResult(result.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Runs ServerUtil's requests first with nothing listening, then against CouponServer at the
 * stamp.server address, where each JSON answer, refusals included, reaches the callback in call
 * order.
 */
package com.mimerex.stamp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CouponServer;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilTest {

    @Test
    public void serviceErrorsAndRefusalsReachTheCaller() throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        ServerUtil.ResultInterface keep = result -> {
            try {
                answers.add(new JSONObject(result));
            } catch (Exception e) {
                // An answer that is not JSON fails the test with its raw text.
                throw new AssertionError(result, e);
            }
        };
        assertThrows("no service", IOException.class, () -> ServerUtil.doStamp(keep, "PS000092", "alice", "2", "5501"));

        String base = System.getProperty("stamp.server");
        CouponServer server = new CouponServer();
        try {
            // The null uid yields a refusal answer, not an exception.
            ServerUtil.doStamp2(keep, "PS000092", null, "2", "7100", "3");
            ServerUtil.useCoupon2(keep, "PS000092", "alice", "A&B=C 1", "2", "7100", "3");
            // This uses the same store and coupon id as the call before, so the record shared by
            // /use and /use2 refuses it with 409.
            ServerUtil.useCoupon(keep, "PS000092", "alice", "A&B=C 1", "2", "5501");
            assertEquals("no user id", answers.get(0).getString("result_msg"));
            assertEquals("A&B=C 1", answers.get(1).getString("cid"));
            assertEquals("409", answers.get(2).getString("result"));

            // URLs now fall under /missing, which has no context on the server, and its 404
            // surfaces as an IOException.
            System.setProperty("stamp.server", base + "/missing");
            assertThrows("HTTP 404", IOException.class, () -> ServerUtil.useCoupon(keep, "PS000092", "alice", "C-9", "2", "5501"));
        } finally {
            System.setProperty("stamp.server", base);
            server.stop();
        }
    }
}

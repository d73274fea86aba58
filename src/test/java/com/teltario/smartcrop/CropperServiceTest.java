/*
 * Sends crop requests to CropperService the way a bound client would, through the Messenger
 * returned by onBind. Each test checks the replies, the service's state and the errors logged
 * under the CropperSaver tag. On this host the capture itself fails, so the tests reach only the
 * failure path and the crop-size check.
 */
package com.teltario.smartcrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** A client binds CropperService and sends crop requests. */
@RunWith(RobolectricTestRunner.class)
public class CropperServiceTest {

    private final CropperService service = Robolectric.setupService(CropperService.class);
    private final List<Integer> replies = new ArrayList<Integer>();
    /**
     * Collects reply codes on the main looper.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.what);
        }
    });

    /** Sends what 100 through the bound service's Messenger, its Bundle parceled as across processes. */
    private void request(int... xy) throws Exception {
        CropperData data = new CropperData();
        // Reads xy as x, y pairs: 10, 10, 300, 10 gives the points (10,10) and (300,10).
        for (int i = 0; i < xy.length; i += 2) {
            data.points.add(new Point(xy[i], xy[i + 1]));
        }
        data.mode = 3;
        // Writing and reading back through a Parcel hands the service a copy rebuilt by CREATOR,
        // which exercises the write and read order.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(data, 0);
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", parcel.readParcelable(CropperData.class.getClassLoader()));
        parcel.recycle();
        bundle.putParcelable("replyTo", client);
        // Clears earlier logs so lastError sees only this request.
        ShadowLog.clear();
        Message msg = Message.obtain(null, 100);
        msg.setData(bundle);
        new Messenger(service.onBind(new Intent(service, CropperService.class))).send(msg);
        // Runs the service's handler, the capture attempt and the reply posted back to client.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cropRequestRepliesZeroAndShowsTheFailureOnThisHost() throws Exception {
        // A 290 by 190 rectangle passes the size check and fails at the capture.
        request(10, 10, 300, 10, 300, 200, 10, 200);

        assertEquals(List.of(0), replies);
        // With saveCount back at 0 and replyTo cleared, no request is left in flight.
        assertEquals(0, service.saveCount.get());
        assertNull(service.replyTo);
        Notification failure = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(789);
        assertNotNull(failure);
        assertEquals(service.getString(R.string.screenshot_failed_title),
                failure.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(service.getString(R.string.screenshot_failed_text),
                failure.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cropSizeRuleNeedsBothSidesAndOneOfFiftyPixels() throws Exception {
        // 60 by 1 reaches the capture because one side reaches 50; 49 by 49, where neither side
        // does, and no points at all are rejected before the capture.
        request(0, 0, 60, 0, 60, 1, 0, 1);
        assertEquals("takeScreenshot Surface cannot take screenshot", lastError());
        request(0, 0, 49, 0, 49, 49, 0, 49);
        assertEquals("takeScreenshot !isValidCrop(path)", lastError());
        request();
        assertEquals("takeScreenshot !isValidCrop(path)", lastError());
        // Every request, whether rejected or failed, still gets exactly one 0 back.
        assertEquals(List.of(0, 0, 0), replies);
    }

    private String lastError() {
        // Keeps the last ERROR entry under the CropperSaver tag, or null if there is none.
        String message = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CropperSaver")) {
            if (item.type == Log.ERROR) {
                message = item.msg;
            }
        }
        return message;
    }
}

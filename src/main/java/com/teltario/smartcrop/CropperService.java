/*
 * Turns each crop request's points into a closed Path and starts CropperSaver.takeScreenshot with
 * a SaveCountRunnable as its callback. saveCount, replyTo and saving are package-visible state of
 * the request in flight, changed here directly and also through the static helpers, which take the
 * service as an argument.
 */
package com.teltario.smartcrop;

import android.app.Service;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Point;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The bound service that takes crop requests. A client sends what 100 with a CropperData and its
 * replyTo Messenger; when the request is done the result code goes back to that Messenger.
 */
public class CropperService extends Service {

    AtomicInteger saveCount = new AtomicInteger(0);
    Messenger replyTo;
    boolean saving = false;

    CropperSaver cropperSaver;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        cropperSaver = new CropperSaver(this);
        // Created on the main thread, so requests are handled there.
        messenger = new Messenger(new ServiceMessageHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Points join in list order (the first is a moveTo, each later one a lineTo), and close adds
     * the edge back to the first, so four corners give a rectangle; no points give an empty path.
     */
    void processData(CropperData data) {
        saveCount.incrementAndGet();
        saving = true;
        Path path = new Path();
        for (int i = 0; i < data.points.size(); i++) {
            Point point = data.points.get(i);
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        path.close();
        // takeScreenshot captures the screen itself; its bitmap parameter is not read.
        cropperSaver.takeScreenshot(new SaveCountRunnable(this), data.needAnimation,
                data.statusBarVisible, null, path, data.points, data.mode);
    }

    /**
     * The result code travels as the message's what with no payload; with a null messenger nothing
     * is sent, and a RemoteException is only printed.
     */
    static void sendResult(CropperService service, Messenger messenger, int result) {
        if (messenger == null) {
            return;
        }
        try {
            messenger.send(Message.obtain(null, result));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static void cleanup(CropperService service) {
        service.replyTo = null;
    }

    static void setSaving(CropperService service, boolean saving) {
        service.saving = saving;
    }
}

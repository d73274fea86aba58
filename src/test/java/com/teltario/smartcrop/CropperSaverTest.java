/*
 * Drives CropperSaver's overlay on Robolectric's paused main looper, where idle advances virtual
 * time and runs the animator frames and posts that fall due. captureAndEnter stands up the
 * service, builds the state a capture would leave and lets the 430 ms entrance finish within 500
 * ms. Each test then clicks views or advances time and checks the result codes sent to replyTo,
 * window attachment, MediaStore rows, toasts and notifications.
 */
package com.teltario.smartcrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The overlay, save, share, cancel and keep-open steps. The capture cannot run on this host, so
 * each test starts where takeScreenshot goes on once the capture has given it the crop: the
 * service's CropperSaver holds the crop bitmap, its two windows are added and the entrance runs
 * with the program's own listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class CropperSaverTest {

    private CropperService service;
    private CropperSaver saver;
    private Bitmap crop;
    /**
     * Result codes the service sends back, in order; a main-looper handler fills this list, so
     * codes appear only after the looper idles.
     */
    private final List<Integer> replies = new ArrayList<Integer>();

    @Before
    public void captureAndEnter() {
        // SaveTask's background work runs inline; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(CropperService.class);
        saver = service.cropperSaver;
        // Sets one request in flight, so the tests can see the count fall back to 0 after the
        // reply.
        service.saveCount.set(1);
        service.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // A 300 by 200 crop gives the size assertions their numbers.
        crop = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        saver.screenshot = crop;
        saver.saverView.setImageBitmap(crop);
        // The callback that runs after a save; the tests expect it to send reply 0 and bring
        // saveCount to 0.
        saver.pendingCallback = new SaveCountRunnable(service);
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Attaching both views through WindowManager lets the tests see their removal as
        // isAttachedToWindow turning false.
        windowManager.addView(saver.screenshotView, new WindowManager.LayoutParams());
        windowManager.addView(saver.galleryView, new WindowManager.LayoutParams());
        saver.viewsAdded = true;
        // A 430 ms run from 0 to 1, so idle(500) below lets it end.
        ValueAnimator entranceAnimator = ValueAnimator.ofFloat(0, 1);
        entranceAnimator.setDuration(430);
        entranceAnimator.addListener(new EntranceAnimationListener(saver));
        entranceAnimator.addUpdateListener(new EntranceUpdateListener(saver,
                new DelayedRampInterpolator(saver), new PulseInterpolator(saver)));
        saver.animatorSet = new AnimatorSet();
        saver.animatorSet.play(entranceAnimator);
        saver.animatorSet.addListener(new AnimationEndDelayListener(saver));
        // Because it is posted, the entrance begins only when the looper runs.
        saver.screenshotView.post(new StartAnimationRunnable(saver));
        idle(500);
    }

    /**
     * Moves the main looper's virtual clock forward and runs every message, post and animation
     * frame that falls due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts rows in the images table; a save adds one row and a cancel adds none.
     */
    private int savedImages() {
        Cursor cursor = service.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void entranceShowsTheCropWithBorderAndCancelButton() {
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        assertEquals(View.GONE, saver.flashView.getVisibility());
        assertEquals(0.45f, saver.backgroundView.getAlpha(), 0.001f);
        assertEquals(1f, saver.saverView.getAlpha(), 0.001f);
        // Final scale of the crop. For example, were paddingRatio 0.1, it would be 0.825, and the
        // border below would be 247 pixels plus dpToPx(36) wide and 165 plus dpToPx(36) high.
        float scale = 1f + saver.paddingRatio - 0.275f;
        assertEquals(scale, saver.saverView.getScaleX(), 0.001f);
        assertEquals(300, saver.saverView.getWidth());

        // Child 1 is the BorderView and child 2 is a container whose first child is the cancel
        // button; child 0 is not checked here.
        assertEquals(3, saver.contentFrame.getChildCount());
        assertTrue(saver.contentFrame.getChildAt(1) instanceof BorderView);
        ViewGroup.LayoutParams border = saver.contentFrame.getChildAt(1).getLayoutParams();
        assertEquals((int) (300 * scale) + saver.dpToPx(36), border.width);
        assertEquals((int) (200 * scale) + saver.dpToPx(36), border.height);
        assertEquals(saver.cancelButton, ((ViewGroup) saver.contentFrame.getChildAt(2)).getChildAt(0));
        assertEquals(View.VISIBLE, saver.cancelButton.getVisibility());

        // At 40% of the entrance the flash still shows: the crop keeps its first scale and the
        // background is not dimmed yet.
        ValueAnimator midEntrance = ValueAnimator.ofFloat(0.4f, 0.4f);
        // Both ends of this animator are 0.4f, so its animated value is 0.4 whatever the fraction,
        // and calling the listener directly pins that one frame.
        midEntrance.setCurrentFraction(0f);
        new EntranceUpdateListener(saver, new DelayedRampInterpolator(saver), new PulseInterpolator(saver))
                .onAnimationUpdate(midEntrance);
        assertEquals(1f + saver.paddingRatio, saver.saverView.getScaleX(), 0.001f);
        assertEquals(0f, saver.backgroundView.getAlpha(), 0.001f);
    }

    @Test
    public void exitAfterThreeSecondsSavesThePng() throws Exception {
        // 3400 ms after setup began, the strip is still up and nothing has been sent; by 3800 ms
        // it is gone and exactly one 0 has come back.
        idle(2900);
        assertTrue(saver.galleryView.isAttachedToWindow());
        assertTrue(replies.isEmpty());
        idle(400);

        assertEquals(List.of(0), replies);
        assertEquals(0, service.saveCount.get());
        assertFalse(saver.galleryView.isAttachedToWindow());
        assertFalse(saver.screenshotView.isAttachedToWindow());
        assertEquals(1, savedImages());
        try (InputStream in = service.getContentResolver().openInputStream(CropperSaver.shareUri)) {
            byte[] signature = new byte[4];
            assertEquals(4, in.read(signature));
            // These are the first four bytes of the PNG signature; ISO-8859-1 maps each byte to
            // the char of the same value, so the high first byte compares unchanged.
            assertEquals("\u0089PNG", new String(signature, "ISO-8859-1"));
        }
        assertTrue(CropperSaver.sharePath.endsWith(".png"));
        assertEquals(service.getString(R.string.cropping_image_saved_toast), ShadowToast.getTextOfLatestToast());
        // After a save, the crop bitmap is recycled and the saver drops its reference.
        assertTrue(crop.isRecycled());
        assertNull(saver.screenshot);
    }

    @Test
    public void failedSaveShowsTheFailureNotification() {
        SaveParams params = new SaveParams();
        params.context = service;
        // No crop to write: the save fails.
        params.callback = new SavedToastRunnable(saver);
        // execute and the constructor get the same params; the callback would show the saved
        // toast, so the absence of a toast proves it never ran.
        new SaveTask(service, params, saver.notificationManager).execute(params);
        // Zero time passes, so only the already posted onPostExecute runs.
        idle(0);

        assertNotNull(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(789));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingATargetLabelSharesTheSavedImage() throws Exception {
        ComponentName target = new ComponentName("com.example.share", "com.example.share.ShareActivity");
        ShadowPackageManager packageManager = shadowOf(service.getPackageManager());
        packageManager.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(target, filter);
        // Maps png so the saved file's type resolves to image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");

        // Run twice, the entrance still leaves one item, so targets are not added again.
        CropperSaver.startEntrance(saver);
        CropperSaver.startEntrance(saver);
        assertEquals(1, saver.itemsContainer.getChildCount());
        ViewGroup item = (ViewGroup) saver.itemsContainer.getChildAt(0);
        assertEquals(2, item.getChildCount());

        // Child 1 of the item is its label; clicking it both saves and shares.
        item.getChildAt(1).performClick();
        idle(300);

        assertEquals(List.of(0), replies);
        // With a null receiver, registerReceiver returns the current sticky broadcast for the
        // filter, so a non-null result means a sticky SHARE broadcast was sent.
        assertNotNull(service.registerReceiver(null, new IntentFilter("com.teltario.smartcrop.SHARE")));
        Intent share = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(target, share.getComponent());
        assertEquals("image/png", share.getType());
        // The shared stream is the uri that SaveTask published.
        Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(CropperSaver.shareUri, saved);
        assertEquals(1, savedImages());
        assertFalse(saver.sharePending);
    }

    @Test
    public void cancelRemovesTheOverlayWithoutSaving() {
        // Cancel replies 0 and detaches both views without waiting for the exit.
        saver.cancelButton.performClick();
        idle(0);

        assertFalse(saver.screenshotView.isAttachedToWindow());
        assertFalse(saver.galleryView.isAttachedToWindow());
        assertEquals(List.of(0), replies);
        assertTrue(crop.isRecycled());

        // 5000 ms more passes any exit deadline, yet there is still one reply, no saved row and no
        // toast.
        idle(5000);
        assertEquals(List.of(0), replies);
        assertEquals(0, savedImages());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void touchOnTheStripRestartsAFiveSecondCountdown() {
        // The touch comes 2000 ms after the entrance. The strip is still up 4900 ms later and gone
        // 5100 ms later, so the countdown restarted at five seconds from the touch instead of
        // keeping the earlier deadline.
        idle(2000);
        long now = SystemClock.uptimeMillis();
        saver.galleryView.findViewById(R.id.cropper_saver_gallery).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(4900);
        assertTrue(saver.galleryView.isAttachedToWindow());
        assertTrue(replies.isEmpty());
        idle(200);
        assertFalse(saver.galleryView.isAttachedToWindow());
        assertEquals(List.of(0), replies);
    }
}

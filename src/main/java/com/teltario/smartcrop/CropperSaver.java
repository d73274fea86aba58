/*
 * Captures the whole screen and cuts out the region inside a caller-supplied path. It shows the
 * crop in a full-screen overlay window, with a bottom window that lists share targets.
 * takeScreenshot checks the path, grabs the display, rotates the grab into the current orientation
 * and crops it into screenshot. It then adds both windows and queues the entrance; the exit
 * runnable later detaches the windows and starts saving. Helper classes read and write the
 * package-private fields here, so fields such as scale, viewsAdded, sharePending, targetInfo and
 * pendingCallback carry one capture's state through entrance, exit, save and share.
 */
package com.teltario.smartcrop;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

public final class CropperSaver {

    private static String[] PROJECTION = new String[]{MediaStore.Images.ImageColumns._ID};

    Context mContext;
    View screenshotView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams screenParams;
    private WindowManager.LayoutParams galleryParams;

    LinearLayout itemsContainer;
    ImageView backgroundView;
    ImageView saverView;
    ImageView flashView;

    private HorizontalScrollView galleryScroll;
    View galleryView;
    FrameLayout screenLayout;
    ImageView cancelButton;
    ImageView borderView;

    private Matrix matrix;
    private Display mDisplay;
    private int largeIconHeight;
    private int pictureSize = 200;
    Handler mHandler;

    /**
     * Current preview scale, written on every entrance frame and read when the entrance ends to
     * size the border and the cancel-button frame.
     */
    float scale = 1f;
    float bgPadding;
    /**
     * bgPadding as a fraction of screen width; e.g. 20 px on a 1080 px wide screen gives about
     * 0.0185, so the preview starts slightly larger than full size.
     */
    float paddingRatio;
    /**
     * True while both the overlay and gallery windows are attached; it guards their removal so a
     * new capture can replace them.
     */
    boolean viewsAdded = false;
    /**
     * Set when a share icon is tapped; the post-save runnable consumes it to launch the chosen
     * target and then clears it.
     */
    boolean sharePending = false;

    FrameLayout contentFrame;
    NotificationManager notificationManager;

    Bitmap screenshot;
    /**
     * Callback from the latest takeScreenshot, run when the exit animation starts.
     */
    Runnable pendingCallback = null;

    /**
     * Holds whichever entrance or exit set is current, so a new capture can end it first.
     */
    AnimatorSet animatorSet;

    DisplayMetrics realMetrics;

    /**
     * Activity chosen by the last share-icon tap; read only when sharePending is set.
     */
    ResolveInfo targetInfo;
    /**
     * Static, so the share path and URI are shared by all instances and outlive any one capture.
     */
    static String sharePath = null;
    static Uri shareUri = null;

    /**
     * Crop size, point list, bounds and mode handed to saving; takeScreenshot writes them only
     * when mode is 3.
     */
    int width, height;
    List cropList;
    RectF cropBounds;
    int mode;

    MediaActionSound shutterSound;

    /**
     * A single instance, so removeCallbacks can drop a queued exit by identity before it is posted
     * again.
     */
    Runnable exitAnimationRunnable = new AnimationStarter(this);

    Runnable hideOverlayRunnable = new HideOverlayRunnable(this);

    /**
     * Inflates the layouts for both windows, prepares their window parameters and caches display
     * metrics and dimensions. No window is attached until takeScreenshot.
     */
    public CropperSaver(Context context){
        mContext = context;
        pictureSize = (int) context.getResources().getDimension(R.dimen.cropper_saver_picture_size);
        // Handler on the main looper, so runnables posted through it touch views on the UI thread.
        mHandler = new Handler(mContext.getMainLooper());

        final Resources r = mContext.getResources();
        final LayoutInflater layoutInflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        matrix = new Matrix();

        // Inflate the screenshot layout
        screenshotView = layoutInflater.inflate(R.layout.cropper_saver, null);
        screenLayout = screenshotView.findViewById(R.id.screen_shot_layout);
        backgroundView = screenshotView.findViewById(R.id.cropper_saver_background);
        saverView = screenshotView.findViewById(R.id.cropper_saver);
        flashView = screenshotView.findViewById(R.id.cropper_saver_flash);
        contentFrame = screenshotView.findViewById(R.id.frameLayout);

        galleryView = layoutInflater.inflate(R.layout.cropper_gallery, null);
        galleryScroll = galleryView.findViewById(R.id.cropper_saver_gallery);
        itemsContainer = galleryView.findViewById(R.id.scrollitemsContainer);
        galleryScroll.setOnTouchListener(new IdleTouchListener(this));

        ViewGroup.MarginLayoutParams scrollParams = (ViewGroup.MarginLayoutParams) galleryScroll.getLayoutParams();
        // Keeps the inflated top and bottom margins and sets equal left and right share margins,
        // which addShareTargets also subtracts when spacing icons.
        scrollParams.setMargins((int)mContext.getResources().getDimension(R.dimen.cropper_share_margin), scrollParams.topMargin, (int) mContext.getResources().getDimension(R.dimen.cropper_share_margin), scrollParams.bottomMargin);

        screenshotView.setFocusable(true);

        // Full-screen translucent overlay that lays out over the status bar and shows over the
        // lock screen; it is not marked non-focusable, so requestFocus on the root view can take
        // effect.
        screenParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        screenParams.setTitle("ScreenshotAnimation");

        // Gallery strip, pictureSize tall and full width at the bottom left; FLAG_NOT_TOUCH_MODAL
        // lets touches outside it reach the windows behind.
        galleryParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                pictureSize,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        galleryParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mDisplay = mWindowManager.getDefaultDisplay();
        realMetrics = new DisplayMetrics();
        // Real metrics include system decorations, so they match the full-screen grab;
        // takeScreenshot reads them again because rotation changes them.
        mDisplay.getRealMetrics(realMetrics);

        largeIconHeight = r.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        bgPadding = r.getDimensionPixelSize(R.dimen.global_screenshot_bg_padding);
        // The padding is divided by the screen width here, so the scale offsets below stay
        // relative to the screen.
        paddingRatio = bgPadding / realMetrics.widthPixels;

        // The shutter click is loaded in advance so it can play without delay later.
        shutterSound = new MediaActionSound();
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);

    }

    final int dpToPx(int dp)
    {
        // Rounds to nearest by adding 0.5 before truncating; e.g. 31 dp at density 1.5 is 46.5 +
        // 0.5 = 47 px.
        return (int)(0.5F + dp * mContext.getResources().getDisplayMetrics().density);
    }

    // Captures the screen through the hidden Surface / SurfaceControl screenshot API
    private static Bitmap takeSurfaceScreenshot(int width, int height) {
        // Returns null when the method is missing or the call throws, because each exception is
        // only printed; callers must check for null.
        Method method = null;
        Bitmap bitmap = null;
        // Up to API 17 the static screenshot method is on Surface, and on later versions it is on
        // SurfaceControl; invoking with a null receiver calls it as a static method.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                method = Surface.class.getMethod("screenshot", int.class, int.class);
                if (method != null) {
                    bitmap = (Bitmap) method.invoke(null, width, height);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Class surfaceControlClass = Class.forName("android.view.SurfaceControl");
                if (surfaceControlClass != null) {
                    method = surfaceControlClass.getMethod("screenshot", int.class, int.class);
                    if (method != null) {
                        bitmap = (Bitmap) method.invoke(null, width, height);
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    static void showFailureNotification(final Context context, NotificationManager manager)
    {
        Resources resources = context.getResources();
        // Uses the fixed id 789, so repeated failures replace one auto-cancelling notification
        // instead of stacking up.
        manager.notify(789, new Notification.Builder(context).setTicker(resources.getString(R.string.screenshot_failed_title)).setContentTitle(resources.getString(R.string.screenshot_failed_title)).setContentText(resources.getString(R.string.screenshot_failed_text)).setSmallIcon(R.drawable.stat_notify_image_error).setWhen(System.currentTimeMillis()).setAutoCancel(true).getNotification());
    }

    // Fills the gallery for this capture, replacing the previous capture's share targets
    static void startEntrance(CropperSaver owner)
    {
        // Clearing first keeps icons from a previous capture from piling up, because
        // addShareTargets only appends.
        owner.itemsContainer.removeAllViews();
        owner.addShareTargets();
    }

    /**
     * Writes the static share fields that are read after saving to build the share intent.
     */
    static void setShareData(String path, Uri uri)
    {
        sharePath = path;
        shareUri = uri;
    }

    // Fills the gallery with one icon and label per activity that can receive a shared image
    void addShareTargets() {
        // Only activities that accept ACTION_SEND of an image type in the default category are
        // listed; when there are none, the gallery stays empty.
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");
        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> targets = packageManager.queryIntentActivities(shareIntent, 0);
        if (targets.size() > 0) {
            for (ResolveInfo info : targets) {
                ImageView iconView = new ImageView(mContext);
                iconView.setImageDrawable(info.loadIcon(packageManager));
                iconView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                iconView.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.app_icon_size);
                iconView.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.app_icon_size);
                // Tapping the icon selects this activity as the share target and starts the exit.
                iconView.setOnClickListener(new ShareTargetClickListener(this, info));

                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int iconSize = (int) mContext.getResources().getDimension(R.dimen.app_icon_size);
                // spread the configured number of icons evenly over the row
                int sidePadding = ((screenWidth - (int) mContext.getResources().getDimension(R.dimen.cropper_share_margin) * 2)
                        / mContext.getResources().getInteger(R.integer.cropper_share_iconnums) - iconSize) / 2;
                int topPadding = (int) mContext.getResources().getDimension(R.dimen.cropper_top_padding);
                int bottomPadding = (int) mContext.getResources().getDimension(R.dimen.cropper_bottom_padding);
                LinearLayout iconLayout = new LinearLayout(mContext);
                iconLayout.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
                iconLayout.addView(iconView);

                TextView labelView = new TextView(mContext);
                labelView.setText(info.loadLabel(packageManager));
                labelView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The label spans the icon plus both paddings, the same width as the icon cell
                // (206 px in the example above), so labels line up under their icons; overlong
                // text is cut with an ellipsis.
                labelView.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.app_icon_size) + sidePadding * 2;
                labelView.getLayoutParams().width = sidePadding * 2 + (int) mContext.getResources().getDimension(R.dimen.app_icon_size);
                labelView.setSingleLine(true);
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                labelView.setGravity(Gravity.CENTER_HORIZONTAL);
                // The label has its own listener, separate from the icon's.
                labelView.setOnClickListener(new ResolveClickListener(this, info));

                LinearLayout itemLayout = new LinearLayout(mContext);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.addView(iconLayout);
                itemLayout.addView(labelView);
                itemsContainer.addView(itemLayout);
            }
        }
    }

    /**
     * WindowManager.removeView throws when the view is not attached; the exception is printed and
     * swallowed, so callers can remove without checking first.
     */
    final void removeView(View view){
        try {
            mWindowManager.removeView(view);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole capture on the calling thread, including a 200 ms wait. A path that is too
     * small shows a failure notification and runs the callback at once, and a failed grab does the
     * same. Otherwise the overlay is added and the callback is kept in pendingCallback for the
     * exit step.
     */
    public final void takeScreenshot(Runnable callback, boolean needAnimation, boolean statusBarVisible, Bitmap bitmap, Path path, List cropList, int mode){

        Log.d("CropperSaver", "takeScreenshot");
        boolean isValidCrop = false;
        if (path != null && !path.isEmpty()) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            int cropHeight = (int) bounds.height();
            int cropWidth = (int) bounds.width();
            // A crop needs both sides above zero and at least one side of 50 px or more; e.g. 40 x
            // 60 passes, while 40 x 40 and 0 x 300 fail.
            if ((cropHeight > 0) && (cropWidth > 0) && ((cropHeight >= 50) || (cropWidth >= 50))) {
                    isValidCrop = true;
            }
        }

        if (!isValidCrop) {
            Log.e("CropperSaver", "takeScreenshot !isValidCrop(path)");
            showFailureNotification(mContext, notificationManager);
            callback.run();
        }else {
            mDisplay.getRealMetrics(realMetrics);

            //REAL W & H will change while rotation
            float[] dims = new float[]{realMetrics.widthPixels, realMetrics.heightPixels};
            float degrees;
            // Maps the display rotation to the angle that turns a native-orientation grab into the
            // current one; 90 and 270 are swapped because the turn is applied in the opposite
            // direction.
            switch (mDisplay.getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 270f;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180f;
                    break;
                case Surface.ROTATION_270:
                    degrees = 90f;
                    break;
                default:
                    degrees = 0f;
                    break;
            }
            boolean requiresRotation = (degrees > 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);


            if (requiresRotation) {
                // Get the dimensions of the device in its native orientation
                matrix.reset();
                // Rotating the current size by -degrees gives the native size once the signs are
                // removed; e.g. 1920 x 1080 at ROTATION_90 (270) becomes (-1080, 1920) and then
                // 1080 x 1920.
                matrix.preRotate(-degrees);
                matrix.mapPoints(dims);
                dims[0] = Math.abs(dims[0]);
                dims[1] = Math.abs(dims[1]);
            }

            // wait needs the monitor of this, so the 200 ms pause runs inside a synchronized
            // block; an interrupt just ends the pause early.
            synchronized (this) {
                try {
                    wait(200);
                } catch (InterruptedException e) {
                }
            }
            // The grab is taken at native dimensions; null means the hidden API was unavailable or
            // failed.
            Bitmap capture = takeSurfaceScreenshot((int) dims[0], (int) dims[1]);
            if (capture == null) {
                showFailureNotification(mContext, notificationManager);
                Log.e("CropperSaver", "takeScreenshot Surface cannot take screenshot");
                callback.run();
            }else{

                if (requiresRotation) {
                    // Rotate the screenshot to the current orientation
                    Bitmap ss = Bitmap.createBitmap(realMetrics.widthPixels, realMetrics.heightPixels, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(ss);
                    // Moves to the target's centre, turns by degrees and shifts back by half the
                    // native size, so the native grab lands centred and upright in the current
                    // orientation.
                    c.translate(ss.getWidth() / 2, ss.getHeight() / 2);
                    c.rotate(degrees);
                    c.translate(-dims[0] / 2, -dims[1] / 2);
                    c.drawBitmap(capture, 0, 0, paint);
                    c.setBitmap(null);
                    // The native grab is no longer needed once it is copied, so it is recycled and
                    // replaced.
                    capture.recycle();
                    capture = ss;
                }

                int width;
                int height;
                Path bound =  new Path();
                Matrix m = new Matrix();
                RectF oRect = new RectF();
                path.computeBounds(oRect, true);
                // Shifts the path so its bounding box starts at the origin, matching the crop
                // bitmap's coordinates.
                m.setTranslate(-oRect.left,-oRect.top);
                path.transform(m, bound);
                width =  (int)oRect.width();
                height = (int)oRect.height();
                // If the bounds truncate to zero in either direction, no preview is built, but the
                // callback is still stored below.
                if (width > 0 && height > 0){

                    screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(screenshot);
                    Rect source = new Rect();
                    oRect.round(source);
                    Rect dest = new Rect(0,0,screenshot.getWidth(),screenshot.getHeight());

                    // Clipping to the shifted path leaves pixels outside the shape transparent in
                    // the ARGB_8888 bitmap.
                    if (!bound.isEmpty()){
                        canvas.clipPath(bound);
                    }

                    Paint alpha_paint = new Paint();
                    alpha_paint.setAlpha(255);
                    // Fills the clipped shape with the paint's default opaque black before the
                    // grab is drawn, so any part of the shape the grab does not cover stays
                    // opaque.
                    canvas.drawRect(0, 0, screenshot.getWidth(), screenshot.getHeight(), alpha_paint);
                    // The rounded bounds select the same region of the grab, which is scaled into
                    // the crop bitmap if rounding changed the size by a pixel.
                    canvas.drawBitmap(capture,source, dest,paint);
                    canvas.setBitmap(null);
                    screenshot.setHasAlpha(true);
                    screenshot.prepareToDraw();
                    // Only mode 3 stores the crop details read at save time; other modes leave the
                    // previous values in place.
                    if (mode == 3) {
                        this.width = width;
                        this.height = height;
                        this.cropList = cropList;
                        this.cropBounds = oRect;
                        this.mode = mode;
                    }

                    saverView.setImageBitmap(screenshot);
                    screenshotView.requestFocus();

                    if (animatorSet != null){
                        // Ending a running set calls its end listeners now, before the windows are
                        // replaced.
                        animatorSet.end();
                    }
                    // Drops a queued exit and the old windows before both windows are added again.
                    if (viewsAdded){
                        mHandler.removeCallbacks(exitAnimationRunnable);
                        removeView(screenshotView);
                        removeView(galleryView);
                        viewsAdded = false;
                    }
                    mWindowManager.addView(screenshotView, screenParams);
                    mWindowManager.addView(galleryView,galleryParams);
                    // Both windows are attached again for every capture, and this flag records
                    // that they need removing.
                    viewsAdded = true;

                    final Interpolator flashInterpolator =  new PulseInterpolator(this);
                    final Interpolator alphaInterpolator = new DelayedRampInterpolator(this);

                    // A 430 ms linear value from 0 to 1 drives the background, the preview scale
                    // and the flash through the two interpolators.
                    final ValueAnimator entranceAnimator = ValueAnimator.ofFloat(0, 1);
                    entranceAnimator.setDuration(430);
                    entranceAnimator.addListener(new EntranceAnimationListener(this));
                    entranceAnimator.addUpdateListener(new EntranceUpdateListener(this, alphaInterpolator, flashInterpolator));
                    animatorSet = new AnimatorSet();
                    animatorSet.play(entranceAnimator);
                    animatorSet.addListener(new AnimationEndDelayListener(this));
                    // Posting to the overlay view defers the next step until the newly added
                    // view's message queue runs on the main thread.
                    screenshotView.post(new StartAnimationRunnable(this));

                }
               // Stored even when no preview was built; it is run when the exit starts.
               pendingCallback = callback;
               // The crop holds its own copy of the pixels, so the full grab is freed here.
               capture.recycle();
            }
        }
    }
}

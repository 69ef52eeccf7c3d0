/*
 * Live wallpaper that paints a rotating rainbow border around the screen edge, with optional
 * rounded corners, a notch cutout and a tinted background picture. The engine sizes itself in
 * onSurfaceChanged, builds its paints and outline path there and listens to the shared preferences
 * to rebuild the path or reload the picture. While visible, draw renders one frame and posts
 * itself again to the handler, so frames repeat until the wallpaper is hidden or destroyed. The
 * border width and picture tint blend between lock-screen and unlocked settings using the time
 * since the keyguard was dismissed.
 */
package app.brasalio.borderlightwallpaper.wallservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;
import android.view.animation.OvershootInterpolator;

import app.brasalio.borderlightwallpaper.R;
import app.brasalio.borderlightwallpaper.util.ImageUtils;

import static app.brasalio.borderlightwallpaper.util.StaticConstant.BORDER_SIZE;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.BORDER_SIZE_LOCKSCREEN;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.CYCLE_SPEED;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.ENABLE_IMAGE;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.ENABLE_NOTCH;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.HAS_NEW_IMAGE;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.IMAGE_DESATURATION_LOCKED;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.IMAGE_DESATURATION_UNLOCKED;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.IMAGE_VISIBILITY_LOCKED;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.IMAGE_VISIBILITY_UNLOCKED;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.NOTCH_FULLNESS_BOTTOM;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.NOTCH_HEIGHT;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.NOTCH_RADIUS_BOTTOM;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.NOTCH_RADIUS_TOP;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.NOTCH_WIDTH;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.RADIUS_BOTTOM;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.RADIUS_TOP;

@Keep
public class CornerEdgeWallpaperService extends WallpaperService {


    /**
     * Each call yields a fresh engine, so previews and the home screen each keep their own state
     * and listener.
     */
    @Override
    public Engine onCreateEngine() {
        return new CornerEdgeWallpaper();
    }

    /**
     * Coordinates are always kept in portrait form, with surfaceWidth the short side; landscape
     * frames are rotated in draw.
     */
    private class CornerEdgeWallpaper extends Engine {
        private int surfaceWidth;
        private int surfaceHeight;
        private boolean visible;
        private SurfaceHolder holder;
        private Paint blackFillPaint;
        private Paint borderPaint;
        private Paint imagePaint;
        private Path path;
        private Path invPath;
        private SweepGradient grad;
        private Bitmap backgroundImage;
        private ColorMatrix colorMatrix;
        private ColorMatrix darken;
        private ColorMatrixColorFilter colorFilter;
        private boolean locked;

        public SharedPreferences prefs;

        private Runnable drawWallpaper = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        private Handler handler = new Handler();
        private long showTime = 0;
        private long unlockTime = 0;
        private boolean unlockedInstantly;
        private boolean rotated;
        private OnSharedPreferenceChangeListener listener;

        /**
         * Reports colors taken from the launcher icon rather than from the drawn frame.
         */
        @TargetApi(27)
        @Nullable
        @Override
        public WallpaperColors onComputeColors() {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            return WallpaperColors.fromBitmap(bitmap);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
        }

        /**
         * The framework passes width then height, so the parameter named height holds the width.
         * In portrait the two are swapped back. In landscape, surfaceWidth receives the short side
         * and surfaceHeight the long side, and rotated tells draw to turn the portrait-shaped
         * drawing onto the surface.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int height, int width) {
            super.onSurfaceChanged(holder, format, height, width);
            if (CornerEdgeWallpaperService.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                surfaceHeight = height;
                surfaceWidth = width;
                rotated = true;
            } else {
                surfaceHeight = width;
                surfaceWidth = height;
                rotated = false;
            }
            blackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blackFillPaint.setStyle(Paint.Style.FILL);
            blackFillPaint.setColor(Color.BLACK);

            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.WHITE);

            imagePaint = new Paint();
            imagePaint.setColor(Color.WHITE);

            colorMatrix = new ColorMatrix();
            darken = new ColorMatrix();
            // Starts as identity; draw resets the saturation and appends the darkening scale each
            // frame.
            colorMatrix.postConcat(darken);
            colorFilter = new ColorMatrixColorFilter(colorMatrix);
            imagePaint.setColorFilter(colorFilter);

            // The color list begins and ends with blue so the sweep has no visible seam; its
            // center is the middle of the portrait coordinate space.
            grad = new SweepGradient(surfaceWidth / 2, surfaceHeight / 2, new int[]{Color.BLUE, Color.RED, Color.GREEN, Color.BLUE}, null);
            borderPaint.setShader(grad);

            prefs = CornerEdgeWallpaperService.this
                    .getSharedPreferences("app.brasalio.borderlightwallpaper", Context.MODE_PRIVATE);
            // Each surface change replaces the listener, so the previous one is dropped first.
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
            listener = new OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Geometry keys rebuild the outline path at once; other keys are read fresh in
                    // draw each frame and need no handling here.
                    if(key.equals(ENABLE_NOTCH) || key.equals(RADIUS_TOP) || key.equals(RADIUS_BOTTOM) ||
                            key.equals(NOTCH_WIDTH) || key.equals(NOTCH_HEIGHT) || key.equals(NOTCH_RADIUS_TOP) ||
                                key.equals(NOTCH_RADIUS_BOTTOM) || key.equals(NOTCH_FULLNESS_BOTTOM)){
                        synchronized (this){
                            makePathforWallapaper();
                        }
                    }
                    else if (key.equals(HAS_NEW_IMAGE)) {
                        boolean hasImage = prefs.getBoolean(HAS_NEW_IMAGE, false);
                        // The flag is cleared before reloading, so the next import writing true
                        // counts as a change and fires this listener again.
                        if (hasImage) {
                            prefs.edit().putBoolean(HAS_NEW_IMAGE, false).apply();
                            updateBackgroundImage();
                        }
                    }
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(listener);

            // Both run after the sizes are set, because the path depends on surfaceWidth,
            // surfaceHeight and rotated.
            makePathforWallapaper();
            updateBackgroundImage();
        }

        @TargetApi(23)
        public void draw() {
            if (visible) {
                updateWallPaperStatus();
                // lockHardwareCanvas needs API 23, which the TargetApi annotation covers.
                Canvas c = holder.getSurface().lockHardwareCanvas();

                // Landscape Rotation:
                if (rotated) {
                    Matrix m = new Matrix();
                    // Rotating by -90 maps (x, y) to (y, -x), and shifting down by surfaceWidth
                    // gives (y, surfaceWidth - x), so the portrait width fills the landscape
                    // height.
                    m.preRotate(-90);
                    m.postTranslate(0, surfaceWidth);
                    c.setMatrix(m);
                }

                long now = System.nanoTime();
                // The border starts growing 300 ms after becoming visible; before that, ms is
                // negative and is clamped to 0 below.
                long timeSinceFadeIn = now - (showTime + 300_000_000L);
                int ms = (int) (timeSinceFadeIn / 1_000_000L);
                // The width blends from the lock-screen size to the normal size as unlock progress
                // goes from 0 to 1; both default to 20.
                float lockLineSize = lerp(prefs.getInt(BORDER_SIZE_LOCKSCREEN, 20), prefs.getInt(BORDER_SIZE, 20), phoneunlockProgress());
                // Over the first second the width scales by an overshoot curve, so it briefly
                // exceeds its target before settling. At ms 0 the factor is 0, so no border is
                // drawn.
                lockLineSize *= new OvershootInterpolator().getInterpolation(Math.max(Math.min(ms, 1000), 0) / 1000f);
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // Image:
                if (backgroundImage != null && prefs.getBoolean(ENABLE_IMAGE, false)) {
                    // Centers the picture; an imported picture already matches the display, so the
                    // offsets are usually zero.
                    float x = (surfaceWidth - backgroundImage.getWidth()) / 2;
                    float y = (surfaceHeight - backgroundImage.getHeight()) / 2;
                    // Preferences are percentages: a desaturation of 50 gives saturation 0.5, and
                    // a visibility of 50 scales red, green and blue by 0.5.
                    float satLockedScreen = 1 - prefs.getInt(IMAGE_DESATURATION_LOCKED, 50) / 100f;
                    float satPhoneunlocked = 1 - prefs.getInt(IMAGE_DESATURATION_UNLOCKED, 50) / 100f;
                    float whiteLevelLockedScreen = prefs.getInt(IMAGE_VISIBILITY_LOCKED, 50) / 100f;
                    float whiteLevelPhoneUnlocked = prefs.getInt(IMAGE_VISIBILITY_UNLOCKED, 50) / 100f;
                    float sat = lerp(satLockedScreen, satPhoneunlocked, phoneunlockProgress());
                    float white = lerp(whiteLevelLockedScreen, whiteLevelPhoneUnlocked, phoneunlockProgress());
                    // setSaturation replaces the whole matrix, so concatenating darken afterwards
                    // does not pile up across frames.
                    colorMatrix.setSaturation(sat);
                    darken.setScale(white, white, white, 1f);
                    colorMatrix.postConcat(new ColorMatrix(darken));
                    colorFilter = new ColorMatrixColorFilter(colorMatrix);
                    imagePaint.setColorFilter(colorFilter);
                    c.drawBitmap(backgroundImage, x, y, imagePaint);
                }

                // Rotation:
                double msPerDegree = Math.pow(21 - prefs.getInt(CYCLE_SPEED, 10), 1.3);
                // With the default speed 10, msPerDegree is 11^1.3, about 22.6, so one turn takes
                // about 8.1 s. At speed 20 it is 1 ms per degree, or 360 ms per turn.
                double angle = ms / msPerDegree;
                Matrix m = new Matrix();
                // Rotating the gradient's local matrix around the center spins the colors along
                // the fixed outline.
                m.preRotate((float) angle, surfaceWidth / 2, surfaceHeight / 2);
                grad.setLocalMatrix(m);
                borderPaint.setStrokeWidth(lockLineSize);
                // Skips the stroke while the grow-in width is still close to zero.
                if (lockLineSize > 0.001f) {
                    c.drawPath(path, borderPaint);
                }
                // The inverse fill blacks out everything outside the outline, covering the
                // corners, the notch and the outer half of the centered stroke. It must come after
                // the border.
                c.drawPath(invPath, blackFillPaint);
                holder.getSurface().unlockCanvasAndPost(c);
                // Queues the next frame right away, so frames run back to back until
                // onVisibilityChanged removes the callback.
                handler.post(drawWallpaper);
            }
        }

        public void updateBackgroundImage() {
            backgroundImage = new ImageUtils().getImage(getApplicationContext());
        }

        /**
         * Yields 0 while locked and 1 if the screen was already unlocked when shown. Otherwise it
         * ramps linearly from unlockTime: over 120 ms when the unlock came within 200 ms of
         * showing, else over 500 ms. For example, 250 ms into the slow ramp it gives 0.5.
         */
        private float phoneunlockProgress() {
            if (locked) return 0;
            if (unlockedInstantly) return 1;
            if (unlockTime - showTime < 200_000_000L) {
                return Math.min(1, (System.nanoTime() - unlockTime) / 1_000_000L / 120f);
            }
            return Math.min(1, (System.nanoTime() - unlockTime) / 1_000_000L / 500f);
        }

        @Override
        public void onVisibilityChanged(boolean visibleNow) {
            visible = visibleNow;
            if (visibleNow) {
                showTime = System.nanoTime();
                updateWallPaperStatus();
                // Becoming visible while already unlocked skips the unlock transition, so progress
                // is 1 at once.
                unlockedInstantly = !locked;
                if (unlockedInstantly) unlockTime = 0;
                handler.post(drawWallpaper);
            } else {
                // Stops the self-posting draw loop; draw also checks visible in case a frame is
                // already queued.
                handler.removeCallbacks(drawWallpaper);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawWallpaper);
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener);
            }
        }

        /**
         * Stamps unlockTime only on the switch from locked to unlocked, so the ramp in
         * phoneunlockProgress counts from the moment the keyguard went away.
         */
        @SuppressLint("WrongConstant")
        private void updateWallPaperStatus() {
            KeyguardManager km = (KeyguardManager) CornerEdgeWallpaperService.this.getApplicationContext().
                    getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                locked = true;
            } else {
                if (locked) {
                    locked = false;
                    unlockTime = System.nanoTime();
                }
            }
        }

        /**
         * Traces the outline counterclockwise from the right edge below the top-right corner.
         * Because w and h add 2 and the start is at w - 1, every edge lies one pixel outside the
         * surface. Setting both radii to 0 gives a plain rectangle.
         */
        public void makePathforWallapaper() {
            float radiusTop = prefs.getInt(RADIUS_TOP, 0);
            float radiusBottom = prefs.getInt(RADIUS_BOTTOM, 0);
            float notchHeight = prefs.getInt(NOTCH_HEIGHT, 0);
            float notchWidth = 2 * prefs.getInt(NOTCH_WIDTH, 0);
            float notchRadiusTop = prefs.getInt(NOTCH_RADIUS_TOP, 0);
            float notchRadiusBottom = prefs.getInt(NOTCH_RADIUS_BOTTOM, 0);
            float w = surfaceWidth + 2;
            float h = surfaceHeight + 2;
            // top right corner
            path = new Path();
            path.moveTo(w - 1, radiusTop - 1);
            path.rQuadTo(0, -radiusTop, -radiusTop, -radiusTop);

            // The top edge between the two corner curves; for a 1080-wide surface with radius 40
            // it is 1082 - 80 = 1002.
            float lineTop = w - (radiusTop + radiusTop);
            // The straight length on each side of the notch. With lineTop 1002 and a stored notch
            // width of 100, which is doubled to 200, it is 401. The notch segments below sum to
            // exactly -lineTop horizontally.
            float xOfLineTop = (lineTop - notchWidth) / 2;
            float fullness = prefs.getInt(NOTCH_FULLNESS_BOTTOM, 0) / 100f;
            // Moves the lower corners' control point along the diagonal: fullness 100 gives an
            // ordinary rounded corner, 50 a straight chamfer, and 0 a curve bowing the other way.
            float concaveRadius = (1 - fullness) * notchRadiusBottom;

            // Flat top line with notch
            if(rotated || !prefs.getBoolean(ENABLE_NOTCH, false)){
                path.rLineTo(-lineTop, 0);
            }
            else{
                path.rLineTo(-xOfLineTop + notchRadiusTop, 0);
                path.rQuadTo(-notchRadiusTop, 0, -notchRadiusTop, notchRadiusTop);
                path.rLineTo(0, notchHeight - notchRadiusTop - notchRadiusBottom);
                path.rQuadTo(-concaveRadius, notchRadiusBottom - concaveRadius, -notchRadiusBottom, notchRadiusBottom);
                path.rLineTo(-notchWidth + notchRadiusBottom + notchRadiusBottom, 0);
                path.rQuadTo(-notchRadiusBottom + concaveRadius, -concaveRadius, -notchRadiusBottom, -notchRadiusBottom);
                path.rLineTo(0, -notchHeight + notchRadiusTop + notchRadiusBottom);
                path.rQuadTo(0, -notchRadiusTop, -notchRadiusTop, -notchRadiusTop);
                path.rLineTo(-xOfLineTop + notchRadiusTop, 0);
            }

            path.rQuadTo(-radiusTop, 0, -radiusTop, radiusTop);
            // The side length between the top and bottom corners, shared by the left edge and the
            // return up the right edge to the start.
            float lineLeft = h - (radiusTop + radiusBottom);
            path.rLineTo(0, lineLeft);
            path.rQuadTo(0, radiusBottom, radiusBottom, radiusBottom);
            path.rLineTo(w - (radiusBottom + radiusBottom), 0);
            path.rQuadTo(radiusBottom, 0, radiusBottom, -radiusBottom);
            path.rLineTo(0, -lineLeft);
            path.close();

            invPath = new Path(path);
            // The inverse even-odd fill covers the area outside this outline, which draw paints
            // black.
            invPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        }

        /**
         * Linear blend: with amount 0 gives a, 1 gives b, and 0.5 the midpoint.
         */
        private float lerp(float a, float b, float amount) {
            return a + (b - a) * amount;
        }
    }
}

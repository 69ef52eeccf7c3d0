package app.brasalio.borderlightwallpaper.wallservice;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * The live wallpaper host's part, which Robolectric doesn't play: a SurfaceHolder whose Surface is
 * an ImageReader's, so that each frame the engine posts can be read back as a Bitmap. Needs
 * {@code @GraphicsMode(NATIVE)}.
 */
public class WallpaperHost implements SurfaceHolder {

    private final ImageReader reader;
    private boolean framePosted;

    public WallpaperHost(int width, int height) {
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> framePosted = true, new Handler(Looper.getMainLooper()));
    }

    /**
     * Gives the engine this surface and shows it, as the system's host does; returns the first
     * frame once the border has grown (about 1.3 s after showing, timed by System.nanoTime()).
     */
    public Bitmap show(WallpaperService.Engine engine) throws InterruptedException {
        engine.onCreate(this);
        engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, reader.getWidth(), reader.getHeight());
        engine.onVisibilityChanged(true);
        Thread.sleep(1400);
        return nextFrame();
    }

    /** Hides the engine, as the system's host does, and releases the surface. */
    public void hide(WallpaperService.Engine engine) {
        engine.onVisibilityChanged(false);
        reader.close();
    }

    /**
     * Runs the main looper's tasks one at a time until the engine has posted a frame, and reads
     * it; never idles the looper, as draw() posts itself again. The host's acquireNextImage()
     * answers even when no frame was posted, so the listener tells when one was.
     */
    public Bitmap nextFrame() {
        framePosted = false;
        while (!framePosted) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Image image = reader.acquireNextImage();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer bytes = plane.getBuffer();
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The host's plane holds B, G, R, A.
                int i = y * plane.getRowStride() + x * plane.getPixelStride();
                pixels[y * width + x] = (bytes.get(i + 3) & 0xFF) << 24 | (bytes.get(i + 2) & 0xFF) << 16
                        | (bytes.get(i + 1) & 0xFF) << 8 | (bytes.get(i) & 0xFF);
            }
        }
        image.close();
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Surface getSurface() {
        return reader.getSurface();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, reader.getWidth(), reader.getHeight());
    }

    @Override
    public Canvas lockCanvas() {
        return getSurface().lockCanvas(null);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return getSurface().lockCanvas(dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        getSurface().unlockCanvasAndPost(canvas);
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}

/*
 * Renders the live wallpaper engine into WallpaperHost's surface and checks single pixels. It
 * expects black outside the border's rounded corners and a lit border two pixels in from each
 * edge. The middle should be transparent when no image is shown, and the top centre should be
 * black while the notch is on. It also checks how the image and border width differ between locked
 * and unlocked, and that a running engine follows changes to its preferences. Each instance first
 * sets up MainActivity so the defaults exist before any engine starts. show() creates an engine
 * and gives it a surface, the tests read frames through host.nextFrame(), and @After hides the
 * engine and closes the reader.
 */
package app.brasalio.borderlightwallpaper.wallservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.brasalio.borderlightwallpaper.ui.MainActivity;
import app.brasalio.borderlightwallpaper.util.ImageUtils;
import app.brasalio.borderlightwallpaper.util.ImageUtilsTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CornerEdgeWallpaperServiceTest {

    /**
     * A portrait surface; the landscape test swaps the two.
     */
    private static final int W = 1080, H = 2340;
    /**
     * Every imported test image has this one colour.
     */
    private static final int IMAGE = 0xFF3366CC;

    /** MainActivity's first start writes the defaults, as before the wallpaper is first set. */
    private final Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final SharedPreferences prefs = start.getSharedPreferences("app.brasalio.borderlightwallpaper", 0);
    /**
     * show() sets these and hide() reads them; a null host means the test never showed an engine.
     */
    private WallpaperService.Engine engine;
    private WallpaperHost host;

    /** The wallpaper host's part: an engine on a surface of that size, shown, its border grown. */
    private Bitmap show(int width, int height) throws Exception {
        engine = Robolectric.setupService(CornerEdgeWallpaperService.class).onCreateEngine();
        host = new WallpaperHost(width, height);
        return host.show(engine);
    }

    @After
    public void hide() {
        if (host != null) {
            host.hide(engine);
        }
    }

    /**
     * A border pixel is opaque with some channel above 64, which sets it apart from the black mask
     * and from dark pixels.
     */
    private static boolean isBorder(int pixel) {
        return Color.alpha(pixel) == 255 && Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel))) > 64;
    }

    /**
     * Shifts of 0, 8, 16 and 24 compare blue, green, red and alpha in turn, each within 3 to
     * absorb blending rounding; the message shows the actual colour in hex.
     */
    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >>> shift & 0xFF, actual >>> shift & 0xFF, 3);
        }
    }

    @Test
    public void frameShowsTheBorderAndNotchWithBlackOutside() throws Exception {
        Bitmap frame = show(W, H);
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
        assertEquals(Color.BLACK, frame.getPixel(W - 1, H - 1));
        assertEquals(Color.BLACK, frame.getPixel(0, H - 1));
        // The point 30 pixels below the top centre lies in the notch, which is drawn black.
        assertEquals(Color.BLACK, frame.getPixel(W / 2, 30));
        // Two pixels in from the left, right and bottom edges, and from the top edge a quarter of
        // the way across, each lands on the lit border.
        assertTrue(isBorder(frame.getPixel(2, H / 2)));
        assertTrue(isBorder(frame.getPixel(W - 3, H / 2)));
        assertTrue(isBorder(frame.getPixel(W / 2, H - 3)));
        assertTrue(isBorder(frame.getPixel(W / 4, 2)));
        assertEquals(Color.TRANSPARENT, frame.getPixel(W / 2, H / 2));
        assertEquals(Color.TRANSPARENT, frame.getPixel(40, 200));

        // The wait lets time pass before the next frame, so the border's colours have moved on at
        // the same pixel.
        Thread.sleep(100);
        assertNotEquals("the gradient turns", frame.getPixel(2, H / 2), host.nextFrame().getPixel(2, H / 2));
    }

    @Test
    public void landscapeSurfaceIsRotatedWithoutTheNotch() throws Exception {
        // The landscape qualifier is set before the engine is created, and the surface is then
        // wide.
        RuntimeEnvironment.setQualifiers("+land");
        Bitmap frame = show(H, W);
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
        assertTrue(isBorder(frame.getPixel(H - 3, W / 2)));
        assertTrue(isBorder(frame.getPixel(H / 2, 2)));
        assertEquals(Color.TRANSPARENT, frame.getPixel(H / 2, W / 2));
        // The middle of the left side stays transparent, so no black notch is drawn anywhere
        // there.
        assertEquals(Color.TRANSPARENT, frame.getPixel(30, W / 2));
    }

    @Test
    public void imageAndBorderBlendFromLockedToUnlocked() throws Exception {
        new ImageUtils().importFile(ImageUtilsTest.png(64, 64, IMAGE), start);
        // The border is 4 when locked and 30 when unlocked, so x = 10 lies outside the thin border
        // but inside the wide one.
        prefs.edit().putBoolean("enable_image", true).putInt("border_size_lockscreen", 4).putInt("border_size", 30).apply();
        KeyguardManager keyguard = (KeyguardManager) start.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Robolectric's keyguard shadow now reports the device as locked.
        shadowOf(keyguard).setinRestrictedInputMode(true);

        // Locked: visibility 100, desaturation 0 show the image as it is; the border is thin.
        Bitmap frame = show(W, H);
        assertNear(IMAGE, frame.getPixel(W / 2, H / 2));
        // At x = 10 the locked frame is transparent, so the image shows no colour there.
        assertEquals(Color.TRANSPARENT, frame.getPixel(10, H / 2));

        // Unlocked: half saturation at 40 % visibility; the border is wide.
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // One frame is drawn right after the unlock and another 600 ms later, so the checked frame
        // comes well after the change.
        host.nextFrame();
        Thread.sleep(600);
        frame = host.nextFrame();
        // The channels 0x1E, 0x28, 0x3C are 30, 40, 60, which is 40 % of 75, 100, 150: the image
        // colour moved half way towards grey.
        assertNear(0xFF1E283C, frame.getPixel(W / 2, H / 2));
        assertTrue(isBorder(frame.getPixel(10, H / 2)));
    }

    @Test
    public void runningWallpaperFollowsShapeAndImageChanges() throws Exception {
        prefs.edit().putBoolean("enable_image", true).apply();
        Bitmap frame = show(W, H);
        assertEquals(Color.BLACK, frame.getPixel(W / 2, 30));
        // With enable_image on but no image imported yet, the middle stays transparent.
        assertEquals(Color.TRANSPARENT, frame.getPixel(W / 2, H / 2));

        prefs.edit().putBoolean("enable_notch", false).apply();
        new ImageUtils().importFile(ImageUtilsTest.png(64, 64, IMAGE), start);
        // By the time importFile returns, the running engine has already taken the new image and
        // cleared the flag.
        assertFalse(prefs.getBoolean("has_new_image", true));
        frame = host.nextFrame();
        // With the notch turned off, the top centre is no longer black.
        assertNotEquals(Color.BLACK, frame.getPixel(W / 2, 30));
        // Once the image arrives, the middle becomes opaque while the corners stay masked black.
        assertEquals(255, Color.alpha(frame.getPixel(W / 2, H / 2)));
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
    }

    @Test
    public void coloursComeFromTheLauncherIcon() {
        // No surface is needed to compute the colours.
        engine = Robolectric.setupService(CornerEdgeWallpaperService.class).onCreateEngine();
        // The primary colour must come within 3 per channel of the launcher icon's colour.
        assertNear(0xFFFF6F00, engine.onComputeColors().getPrimaryColor().toArgb());
    }
}

/*
 * Checks how ImageUtils imports a picked image into the app. Before any import it reports no image
 * and returns null. After an import, bg.png exists in the files dir, hasImage is true and
 * has_new_image is set in the package-named preferences. A source larger than the screen on one
 * side and smaller on the other comes back exactly screen-sized and keeps its colour. A source
 * smaller on both sides keeps its own size and replaces the earlier image. The png helper builds
 * the picked files and is shared with the other tests.
 */
package app.brasalio.borderlightwallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.brasalio.borderlightwallpaper.ui.ImageSettingsActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    /** A picked image: a PNG of one colour in the cache dir, as the picker would hand it on. */
    public static Uri png(int width, int height, int color) throws Exception {
        // Every pixel gets the one colour, so any pixel read back later must equal it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // A temp file in the cache dir gets a unique name on each call, so repeated picks never
        // collide.
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri opens through the content resolver just as a picker's result would.
        return Uri.fromFile(file);
    }

    @Test
    public void importStoresTheImageCutToTheScreenAndFlagsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(ImageSettingsActivity.class).setup().get();
        ImageUtils images = new ImageUtils();
        assertFalse(images.hasImage(activity));
        assertNull(images.getImage(activity));

        Point screen = new Point();
        // getRealSize gives the full display size, system bars included.
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The source is three times as wide and half as tall as the screen, so one side is larger
        // and the other smaller.
        images.importFile(png(screen.x * 3, screen.y / 2, 0xFF3366CC), activity);
        assertTrue(new File(activity.getFilesDir(), "bg.png").exists());
        assertTrue(images.hasImage(activity));
        Bitmap stored = images.getImage(activity);
        assertEquals(screen.x, stored.getWidth());
        assertEquals(screen.y, stored.getHeight());
        // The centre keeps the source colour, since the source has only one colour.
        assertEquals(0xFF3366CC, stored.getPixel(screen.x / 2, screen.y / 2));
        assertTrue(activity.getSharedPreferences("app.brasalio.borderlightwallpaper", 0).getBoolean("has_new_image", false));

        // This source is smaller on both sides; the second import replaces the first and is not
        // enlarged to the screen.
        images.importFile(png(screen.x / 2, screen.y / 4, 0xFF3366CC), activity);
        stored = images.getImage(activity);
        assertEquals(screen.x / 2, stored.getWidth());
        assertEquals(screen.y / 4, stored.getHeight());
    }
}

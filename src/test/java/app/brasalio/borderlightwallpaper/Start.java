/*
 * Runs the app under Robolectric as a script that prints and saves its results instead of
 * asserting them. It builds MainActivity through setup(), which is also what writes the default
 * preferences, and then prints the screen's title, its start button's text and four of those
 * defaults. It then creates the wallpaper engine, lets WallpaperHost give it a surface and show
 * it, and saves the returned frame as a PNG. The prints must come after setup(), or every getter
 * would fall back to its 0 or false default.
 */
package app.brasalio.borderlightwallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.brasalio.borderlightwallpaper.ui.MainActivity;
import app.brasalio.borderlightwallpaper.wallservice.CornerEdgeWallpaperService;
import app.brasalio.borderlightwallpaper.wallservice.WallpaperHost;

/**
 * The app's start in its host, Robolectric: opens MainActivity as the launcher does, then plays the
 * live wallpaper host's part for CornerEdgeWallpaperService and writes one frame to
 * target/wallpaper.png. Not part of the test suite: README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The file is named after the package and opened with mode 0 (private), the same file the
        // tests read.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        System.out.println("Start screen: " + activity.getTitle() + ", button \""
                + ((Button) activity.findViewById(R.id.gotonext)).getText() + "\"");
        System.out.println("Defaults: notch_width " + prefs.getInt("notch_width", 0) + ", cycle_speed "
                + prefs.getInt("cycle_speed", 0) + ", border_size " + prefs.getInt("border_size", 0)
                + ", enable_notch " + prefs.getBoolean("enable_notch", false));

        // setupService runs the service's creation, and onCreateEngine hands over the engine that
        // WallpaperHost then drives.
        WallpaperService.Engine engine = Robolectric.setupService(CornerEdgeWallpaperService.class).onCreateEngine();
        // 1080 by 2340 is a portrait surface, the same size the engine tests use.
        WallpaperHost host = new WallpaperHost(1080, 2340);
        Bitmap frame = host.show(engine);
        // Hiding closes the ImageReader, but the frame was already copied into its own Bitmap, so
        // it stays usable.
        host.hide(engine);
        // The relative path lands under the working directory, and its target folder must exist or
        // FileOutputStream throws.
        File file = new File("target/wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect here.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wallpaper frame: " + file.getAbsolutePath());
    }
}

package app.brasalio.borderlightwallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartWritesTheDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("app.brasalio.borderlightwallpaper", 0);
        assertEquals(158, prefs.getInt("notch_width", 0));
        assertEquals(15, prefs.getInt("cycle_speed", 0));
        assertTrue(prefs.getBoolean("enable_notch", false));
        assertEquals(16, prefs.getAll().size());
    }
}

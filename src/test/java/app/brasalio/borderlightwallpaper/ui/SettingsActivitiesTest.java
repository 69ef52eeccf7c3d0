/*
 * Checks that the three settings screens bind their controls to the package-named preferences and
 * open one another. The shared helper assertSeekBarsBound seeds a distinct value per key, builds
 * the screen and moves each bar in turn. That single pass shows the load at creation, the save on
 * change, and that no bar writes another's key. The image tests drive the picker through
 * Robolectric's started-for-result intents and fed-back results, then check both the enable_image
 * flag and whether ImageUtils holds an image. The last test checks that the up button and back
 * both finish each screen.
 */
package app.brasalio.borderlightwallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.brasalio.borderlightwallpaper.R;
import app.brasalio.borderlightwallpaper.util.ImageUtils;
import app.brasalio.borderlightwallpaper.util.ImageUtilsTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivitiesTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("app.brasalio.borderlightwallpaper", 0);

    /** Each bar shows its stored value (a distinct one each) and saves a move under its own key. */
    private <T extends Activity> T assertSeekBarsBound(Class<T> screen, int[] ids, String[] keys) {
        // Values 11, 12, 13 and so on differ per key, so a bar bound to the wrong key would show
        // the wrong number; they are written before the screen is built because it reads them when
        // set up.
        for (int i = 0; i < keys.length; i++) {
            prefs.edit().putInt(keys[i], 11 + i).apply();
        }
        T activity = Robolectric.buildActivity(screen).setup().get();
        for (int i = 0; i < keys.length; i++) {
            SeekBar bar = activity.findViewById(ids[i]);
            // The key serves as the failure message, naming which bar failed to load.
            assertEquals(keys[i], 11 + i, bar.getProgress());
            // setProgress from code still fires the bar's change listener, which is where the
            // screen saves.
            bar.setProgress(3 + i);
            for (int j = 0; j < keys.length; j++) {
                // After bar i moves, keys 0 to i hold 3+j and the rest still hold 11+j; with i = 1
                // and five keys, they read 3, 4, 13, 14, 15. The fallback of -1 exposes a key that
                // was never written.
                assertEquals(keys[j], j <= i ? 3 + j : 11 + j, prefs.getInt(keys[j], -1));
            }
        }
        return activity;
    }

    private static String startedScreen(Activity activity) {
        // Each call takes one intent off the shadow's queue, so two calls in a row see two
        // different starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void generalSettingsLoadAndSaveAndOpenTheOtherScreens() {
        // It is stored as true so the switch must show it checked, and a click must then save
        // false.
        prefs.edit().putBoolean("enable_notch", true).apply();
        GeneralSettingsActivity activity = assertSeekBarsBound(GeneralSettingsActivity.class,
                new int[]{R.id.seekBarSpeed, R.id.seekBarBorderSize, R.id.seekBarBorderSizeLockscreen, R.id.seekBarRadiusBottom, R.id.seekBarRadiusTop},
                new String[]{"cycle_speed", "border_size", "border_size_lockscreen", "radius_bottom", "radius_top"});
        Switch notch = activity.findViewById(R.id.switchNotch);
        assertTrue(notch.isChecked());
        notch.performClick();
        // The fallback is true, so passing proves the click stored false.
        assertFalse(prefs.getBoolean("enable_notch", true));

        activity.findViewById(R.id.showNotchSettings).performClick();
        assertEquals(NotchSettingsActivity.class.getName(), startedScreen(activity));
        activity.findViewById(R.id.showImageSettings).performClick();
        assertEquals(ImageSettingsActivity.class.getName(), startedScreen(activity));
    }

    @Test
    public void imageSwitchPicksAnImageFirstAndFollowsThePick() throws Exception {
        // The controller is kept so the screen can be paused and resumed after each pick, as it is
        // when the picker returns.
        ActivityController<GeneralSettingsActivity> controller = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        GeneralSettingsActivity activity = controller.get();
        Switch image = activity.findViewById(R.id.switchImage);

        // With no image stored yet, a click on the switch starts a picker rather than just turning
        // the flag on.
        image.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        // The started intent carries the actual image request in its EXTRA_INTENT.
        Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        // A cancelled pick with no data must leave the flag false, the switch off and no image
        // stored.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertFalse(prefs.getBoolean("enable_image", true));
        assertFalse(image.isChecked());
        assertFalse(new ImageUtils().hasImage(activity));

        image.performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // An 8 by 8 one-colour PNG returned with RESULT_OK is imported, which turns both the flag
        // and the switch on.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ImageUtilsTest.png(8, 8, 0xFF3366CC)));
        controller.pause().resume();
        assertTrue(prefs.getBoolean("enable_image", false));
        assertTrue(image.isChecked());
        assertTrue(new ImageUtils().hasImage(activity));

        // Once an image exists, the switch only toggles the flag and starts no further picker,
        // which the final null confirms.
        image.performClick();
        assertFalse(prefs.getBoolean("enable_image", true));
        image.performClick();
        assertTrue(prefs.getBoolean("enable_image", false));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void notchSettingsLoadAndSave() {
        assertSeekBarsBound(NotchSettingsActivity.class,
                new int[]{R.id.seekBarNotchWidth, R.id.seekBarNotchHeight, R.id.seekBarNotchRadiusTop, R.id.seekBarNotchRadiusBottom, R.id.seekBarNotchFullness},
                new String[]{"notch_width", "notch_height", "notch_radius_top", "notch_radius_bottom", "notch_fullness_bottom"});
    }

    @Test
    public void imageSettingsLoadAndSaveAndImportAPickedImage() throws Exception {
        // There are four bars here, so the seeded values run from 11 to 14; the keys are used
        // exactly as the app spells them.
        ImageSettingsActivity activity = assertSeekBarsBound(ImageSettingsActivity.class,
                new int[]{R.id.seekBarDesaturationLocked, R.id.seekBarDesaturationUnlocked, R.id.seekBarVisibilityLocked, R.id.seekBarVisibilityUnlocked},
                new String[]{"image_desaturation_on_locked", "image_desaturationun_locked", "image_visibility_locked", "image_visibility_unlocked"});

        activity.findViewById(R.id.setBgImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        Intent picked = new Intent().setData(ImageUtilsTest.png(8, 8, 0xFF3366CC));
        // A cancelled result is ignored even when it carries data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, picked);
        assertFalse(new ImageUtils().hasImage(activity));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertTrue(prefs.getBoolean("enable_image", false));
        assertTrue(new ImageUtils().hasImage(activity));
    }

    @Test
    public void upAndBackCloseEachSettingsScreen() {
        for (Class<? extends Activity> screen : new Class[]{GeneralSettingsActivity.class, NotchSettingsActivity.class, ImageSettingsActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // android.R.id.home is the action bar's up item.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(screen.getSimpleName(), activity.isFinishing());

            // A fresh screen is needed because the first one is already finishing.
            activity = Robolectric.buildActivity(screen).setup().get();
            activity.onBackPressed();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }
}

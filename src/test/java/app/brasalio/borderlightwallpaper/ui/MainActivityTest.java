/*
 * Checks MainActivity's start flow against the package-named preferences and Robolectric's
 * shadows. The flow covers what a first start writes, how the start button either opens the live
 * wallpaper preview or asks for permissions through a dialog with request code 101, how the
 * permission answer is handled, and when the screen moves on to GeneralSettingsActivity because
 * this app's wallpaper is already active. Each test builds a fresh activity with setup(), which
 * runs create, start and resume. It reads the outcome from the shadow's queue of started intents,
 * the latest dialog and toast, and the last permission request. Robolectric gives each test a
 * fresh application, so every test begins as a first launch.
 */
package app.brasalio.borderlightwallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.brasalio.borderlightwallpaper.R;
import app.brasalio.borderlightwallpaper.wallservice.CornerEdgeWallpaperService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the three permissions the start button needs, in the order the request must list
     * them; tests grant subsets of them by index.
     */
    private static final String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.SET_WALLPAPER"};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app's preferences file carries its package name, and mode 0 is private.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("app.brasalio.borderlightwallpaper", 0);
    }

    /**
     * A preview is the system's change-live-wallpaper action with this app's service in the
     * component extra; only the class name is compared.
     */
    private static void assertOpensPreview(Intent intent) {
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", intent.getAction());
        ComponentName service = intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
        assertEquals(CornerEdgeWallpaperService.class.getName(), service.getClassName());
    }

    /**
     * Robolectric's wallpaper shadow demands this permission before setWallpaperComponent, after
     * which the current wallpaper reported to the app is its own service.
     */
    private void makeOurWallpaperActive() throws Exception {
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, CornerEdgeWallpaperService.class));
    }

    @Test
    public void firstStartShowsTheStartScreenAndWritesTheDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.gotonext));
        // A first start stores 16 keys in all, so adding or dropping a default changes this count.
        assertEquals(16, prefs().getAll().size());
        assertEquals(158, prefs().getInt("notch_width", 0));
        assertEquals(15, prefs().getInt("cycle_speed", 0));
        assertEquals(90, prefs().getInt("radius_top", 0));
        // The fallback is false, so passing proves the key is stored as true, not merely absent.
        assertTrue(prefs().getBoolean("enable_notch", false));
        // The fallback is true, so passing proves false is stored rather than the key being
        // missing.
        assertFalse(prefs().getBoolean("enable_image", true));
        assertEquals(50, prefs().getInt("image_desaturationun_locked", 0));
        // With no wallpaper of ours active, the first start stays on this screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startButtonWithThePermissionsOpensThePreview() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.gotonext)).performClick();
        assertOpensPreview(shadowOf(activity).getNextStartedActivity());
        // When nothing is missing, no dialog is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startButtonWithoutThePermissionsAsksInADialog() {
        // Only READ_EXTERNAL_STORAGE is withheld, so a single missing permission is enough to
        // bring up the dialog.
        shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[2]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = activity.findViewById(R.id.gotonext);

        start.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's dismissal is posted to the main looper, so isShowing() only turns false
        // after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request asks for all three permissions, not only the missing one.
        assertEquals(101, request.requestCode);
        assertEquals(PERMISSIONS[0], request.requestedPermissions[0]);
        assertEquals(PERMISSIONS[1], request.requestedPermissions[1]);
        assertEquals(PERMISSIONS[2], request.requestedPermissions[2]);
        // This clears the queue so the negative path below can show that nothing new is started.
        shadowOf(activity).clearNextStartedActivities();

        // A second click shows the dialog again; this time the negative button dismisses it with a
        // toast and starts nothing.
        start.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Only the prefix is checked here; the next test checks the full text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission must be"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionAnswerOpensThePreviewOnlyWhenAllAreGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty answer, as the system gives for a cancelled request, starts nothing and shows
        // no toast.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        // 0 is PERMISSION_GRANTED for each of the three.
        activity.onRequestPermissionsResult(101, PERMISSIONS, new int[]{0, 0, 0});
        assertOpensPreview(shadowOf(activity).getNextStartedActivity());

        // Each round denies exactly one permission with -1 (PERMISSION_DENIED); any single denial
        // must toast and keep the preview closed.
        for (int denied = 0; denied < 3; denied++) {
            int[] results = {0, 0, 0};
            results[denied] = -1;
            // The reset ensures the toast checked belongs to this round and not the one before.
            ShadowToast.reset();
            activity.onRequestPermissionsResult(101, PERMISSIONS, results);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Permission must be Required", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void activeWallpaperOnStartOpensTheSettingsAndKeepsTheUserSettings() throws Exception {
        makeOurWallpaperActive();
        // A value the user set before this start must survive it, so the defaults do not overwrite
        // existing keys here.
        prefs().edit().putInt("notch_width", 7).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeneralSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, prefs().getInt("notch_width", 0));
        // On this path the start screen stays open, unlike the focus path below, where it
        // finishes.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void focusBackFromThePreviewMovesOnOnlyOnceTheWallpaperIsActive() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is like focus coming back from the preview with the wallpaper still unset: nothing
        // is started and the screen stays.
        activity.onWindowFocusChanged(true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        makeOurWallpaperActive();
        // Once our wallpaper is active, the same focus event opens the settings and finishes the
        // start screen.
        activity.onWindowFocusChanged(true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeneralSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

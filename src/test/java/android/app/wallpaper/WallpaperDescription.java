// Test-side stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this class, which
// android-all 15 lacks; without it WallpaperManager can't load. It is empty.
package android.app.wallpaper;

public class WallpaperDescription {
}

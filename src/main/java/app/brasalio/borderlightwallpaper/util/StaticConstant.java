/*
 * Names the shared preference keys and the background file name used by both the image import and
 * the wallpaper engine, so that both read and write the same entries.
 */
package app.brasalio.borderlightwallpaper.util;

public class StaticConstant {

    /**
     * Package-private, so only the util classes can build the background file path from it.
     */
    static final String BG_IMAGE_NAME = "bg.png";
    public static final String HAS_NEW_IMAGE = "has_new_image";
    public static final String ENABLE_IMAGE = "enable_image";
    public static final String RADIUS_TOP = "radius_top";
    public static final String RADIUS_BOTTOM = "radius_bottom";
    /**
     * The wallpaper engine doubles the stored value when building the cutout, so it holds half the
     * notch width.
     */
    public static final String NOTCH_WIDTH = "notch_width";
    public static final String NOTCH_HEIGHT = "notch_height";
    public static final String NOTCH_RADIUS_TOP = "notch_radius_top";
    public static final String NOTCH_RADIUS_BOTTOM = "notch_radius_bottom";
    /**
     * Stored as a percentage from which the engine derives how rounded the notch's lower corners
     * are.
     */
    public static final String NOTCH_FULLNESS_BOTTOM = "notch_fullness_bottom";
    public static final String CYCLE_SPEED = "cycle_speed";
    public static final String BORDER_SIZE = "border_size";
    public static final String BORDER_SIZE_LOCKSCREEN = "border_size_lockscreen";
    public static final String IMAGE_DESATURATION_LOCKED = "image_desaturation_on_locked";
    public static final String IMAGE_DESATURATION_UNLOCKED = "image_desaturationun_locked";
    public static final String IMAGE_VISIBILITY_LOCKED = "image_visibility_locked";
    public static final String IMAGE_VISIBILITY_UNLOCKED = "image_visibility_unlocked";
    public static final String ENABLE_NOTCH = "enable_notch";
}

/*
 * Copies a picked picture into the app's private files directory as a PNG and reads it back for
 * the wallpaper. importFile decodes the content URI and shrinks the bitmap to the display's real
 * size. It writes the result as BG_IMAGE_NAME, then sets HAS_NEW_IMAGE in the shared preferences,
 * which the wallpaper engine's listener watches before reloading through getImage.
 */
package app.brasalio.borderlightwallpaper.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static app.brasalio.borderlightwallpaper.util.StaticConstant.BG_IMAGE_NAME;
import static app.brasalio.borderlightwallpaper.util.StaticConstant.HAS_NEW_IMAGE;

public class ImageUtils {

    /**
     * Needs API 17 for getRealSize, and the context must be an Activity because it is cast to
     * reach the window manager.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void importFile(Uri selectedFile, Context context) throws IOException {

        File file = new File(context.getFilesDir() + File.separator + BG_IMAGE_NAME);
        InputStream inputStream = context.getContentResolver().openInputStream(selectedFile);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealSize(size);
        // extractThumbnail scales and center-crops to exactly the display size, so a 4000x3000
        // photo on a 1080x2340 screen becomes 1080x2340; pictures no larger on either side are
        // kept as they are.
        if (size.x < bitmap.getWidth() || size.y < bitmap.getHeight()) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, size.x, size.y);
        }
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                outputStream.close();
                throw new IOException("The PNG could not be written");
            }
            // The flag is set only after the PNG compressed successfully; this preferences name
            // must match the one the wallpaper service registers its listener on.
            SharedPreferences sharedPreferences = context.getSharedPreferences("app.brasalio.borderlightwallpaper", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean(HAS_NEW_IMAGE, true).apply();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            throw new IOException(throwable);
        }
    }

    public Bitmap getImage(Context context) {
        Bitmap image = null;
        File imageFile = new File(context.getFilesDir() + File.separator + BG_IMAGE_NAME);
        if (imageFile.exists()) {
            // Yields null when the file is missing or cannot be decoded, which draw treats as no
            // image.
            image = BitmapFactory.decodeFile(context.getFilesDir() + File.separator + BG_IMAGE_NAME);
        }
        return image;
    }

    public boolean hasImage(Context context) {
        File imageFile = new File(context.getFilesDir() + File.separator + BG_IMAGE_NAME);
        return imageFile.exists();
    }
}

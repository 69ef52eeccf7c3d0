/*
 * Image settings screen. A button opens the system image picker, and four seek bars bind the
 * desaturation and visibility values for the locked and unlocked states to the package-named
 * preferences file. A successful pick is imported through ImageUtils and turns enable_image on.
 * Each bar starts from its stored value and writes its key on every change.
 */
package app.brasalio.borderlightwallpaper.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.SeekBar;

import app.brasalio.borderlightwallpaper.BaseActivity;
import app.brasalio.borderlightwallpaper.R;
import app.brasalio.borderlightwallpaper.util.ImageUtils;

import java.io.IOException;

public class ImageSettingsActivity extends BaseActivity
{
    /**
     * Set in onCreate before any seek bar is bound; the listeners and onActivityResult write
     * through it.
     */
    public SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState );
        setContentView( R.layout.ui_settings_image );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle( "Image Setting" );

        this.sharedPreferences = getSharedPreferences( getPackageName(), MODE_PRIVATE );

        findViewById( R.id.setBgImage ).setOnClickListener( new View.OnClickListener()
                                                            {
                                                                public void onClick(View v)
                                                                {
                                                                    Intent intent = new Intent();
                                                                        intent.setType( "image/*" );
                                                                        intent.setAction( Intent.ACTION_GET_CONTENT );
                                                                        // Request code 1 is the only one onActivityResult
                                                                        // acts on.
                                                                        ImageSettingsActivity.this.startActivityForResult( Intent.createChooser( intent, "Select image" ), 1 );
                                                                }
                                                            }
        );
        // These key strings must match the ones MainActivity seeds exactly, including the spelling
        // image_desaturationun_locked, or the bar starts at 0 and saves under a different key.
        setSeekwithPrefrence( R.id.seekBarDesaturationLocked, "image_desaturation_on_locked" );
        setSeekwithPrefrence( R.id.seekBarDesaturationUnlocked, "image_desaturationun_locked" );
        setSeekwithPrefrence( R.id.seekBarVisibilityLocked, "image_visibility_locked" );
        setSeekwithPrefrence( R.id.seekBarVisibilityUnlocked, "image_visibility_unlocked" );
    }

    /**
     * The image is imported, and the flag set, only for request 1 with RESULT_OK and a non-null
     * Intent.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // A cancelled or failed pick leaves enable_image untouched here, unlike
        // GeneralSettingsActivity, which resets it to false.
        if ( requestCode == 1 && resultCode == RESULT_OK && data != null)
        {
            try
            {
                // The import replaces whatever image the app held before, and then enable_image is
                // switched on even if it was off.
                new ImageUtils().importFile( data.getData(), this );
                this.sharedPreferences.edit().putBoolean("enable_image", true).apply();
            }
            catch (IOException e)
            {
                // A failed import only logs the stack trace; the flag and any earlier image are
                // left as they were.
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the stored int into the bar, then saves each later progress change under the same key;
     * a missing key starts at 0.
     */
    private void setSeekwithPrefrence( int seekbarId, final String key )
    {
        SeekBar s = findViewById( seekbarId );
        s.setProgress( this.sharedPreferences.getInt( key, 0 ) );
        s.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                                      {
                                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                          {
                                              // Saved on every progress step, with apply writing
                                              // to disk in the background.
                                              ImageSettingsActivity.this.sharedPreferences.edit().putInt( key, progress ).apply();
                                          }

                                          public void onStartTrackingTouch(SeekBar seekBar)
                                          {
                                          }

                                          public void onStopTrackingTouch(SeekBar seekBar)
                                          {
                                          }
                                      }
        );
    }

    /**
     * onBackPressed closes the screen, and the super call supplies the return value.
     */
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
}

/*
 * Notch settings screen. Five seek bars edit the notch width, height, top and bottom radius, and
 * bottom fullness in the package-named preferences file. Each bar starts from its stored value and
 * writes its key on every progress change. Back and up both finish the screen.
 */
package app.brasalio.borderlightwallpaper.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.SeekBar;

import app.brasalio.borderlightwallpaper.BaseActivity;
import app.brasalio.borderlightwallpaper.R;

public class NotchSettingsActivity extends BaseActivity
{
   /**
    * Opened in onCreate before setUpSeekbar is called; the listeners write through it.
    */
   public SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState );
        setContentView( R.layout.ui_setting_notch );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle( "Notch Setting" );

        this.sharedPreferences = getSharedPreferences( getPackageName(), MODE_PRIVATE );

        // The defaults seeded by MainActivity show here, for example a notch width of 158 and a
        // height of 80, if the bar's maximum allows those values.
        setUpSeekbar( R.id.seekBarNotchWidth, "notch_width" );
        setUpSeekbar( R.id.seekBarNotchHeight, "notch_height" );
        setUpSeekbar( R.id.seekBarNotchRadiusTop, "notch_radius_top" );
        setUpSeekbar( R.id.seekBarNotchRadiusBottom, "notch_radius_bottom" );
        setUpSeekbar( R.id.seekBarNotchFullness, "notch_fullness_bottom" );
    }

    /**
     * Loads the stored int for the key, or 0 if it is missing, then attaches the listener so the
     * load itself is not written back.
     */
    private void setUpSeekbar( int id, final String key )
    {
        SeekBar s = findViewById( id );
        s.setProgress( this.sharedPreferences.getInt( key, 0 ) );
        s.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                                      {
                                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                          {
                                              // Every step of a drag is saved with apply, so the
                                              // file holds the latest position without a save
                                              // button.
                                              NotchSettingsActivity.this.sharedPreferences.edit().putInt( key, progress ).apply();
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
     * The up arrow goes through onBackPressed, which finishes this screen, and the super call
     * supplies the return value.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
}

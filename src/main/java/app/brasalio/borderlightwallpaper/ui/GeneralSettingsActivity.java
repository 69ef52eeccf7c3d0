/*
 * Main settings screen, opened once the live wallpaper belongs to this app. It binds five seek
 * bars and two switches to the preferences file named after the package, and links to the notch
 * and image sub-screens. Every control writes its key the moment it changes, so there is no save
 * step. Turning the image switch on with no stored image opens a system picker instead.
 * onActivityResult then imports the chosen file through ImageUtils and sets enable_image, and
 * onResume resyncs the switch from that stored flag.
 */
package app.brasalio.borderlightwallpaper.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import app.brasalio.borderlightwallpaper.BaseActivity;
import app.brasalio.borderlightwallpaper.R;
import app.brasalio.borderlightwallpaper.util.ImageUtils;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.IOException;

public class GeneralSettingsActivity extends BaseActivity
{
    /**
     * Opened in onCreate before any control is bound; every listener and callback below reads or
     * writes through it, so it must be set before setupSeekbarwithPreference runs.
     */
    public SharedPreferences sharedPreferences;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.ui_settings_main );

        // Shows the up arrow; pressing it lands in onSupportNavigateUp, which routes through
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle( "General Setting" );

        // This is the same file that MainActivity seeds with defaults and the other settings
        // screens use, so the keys must match exactly.
        this.sharedPreferences = getSharedPreferences( getPackageName(), MODE_PRIVATE );


        // Each call shows the stored int for its key and writes progress back on every change; a
        // missing key shows as 0, for example cycle_speed after the defaults in MainActivity shows
        // 15.
        setupSeekbarwithPreference( R.id.seekBarSpeed, "cycle_speed" );
        setupSeekbarwithPreference( R.id.seekBarBorderSize, "border_size" );
        setupSeekbarwithPreference( R.id.seekBarBorderSizeLockscreen, "border_size_lockscreen" );
        setupSeekbarwithPreference( R.id.seekBarRadiusBottom, "radius_bottom" );
        setupSeekbarwithPreference( R.id.seekBarRadiusTop, "radius_top" );
        Switch sNotchEnable = findViewById( R.id.switchNotch );
        // The false default applies only when the key is missing; MainActivity seeds enable_notch
        // as true.
        sNotchEnable.setChecked( this.sharedPreferences.getBoolean( "enable_notch", false ));

        sNotchEnable.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                                                 {
                                                     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                     {
                                                         // Written immediately with apply, so the value is
                                                         // already in the file when this screen closes.
                                                         GeneralSettingsActivity.this.sharedPreferences.edit().putBoolean("enable_notch",isChecked ).apply();
                                                     }
                                                 }
        );
        Switch sImageEnable = findViewById( R.id.switchImage );
        sImageEnable.setChecked( this.sharedPreferences.getBoolean( "enable_image", false ) );
        sImageEnable.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                                                 {
                                                     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                     {
                                                         // isChecked is the new state; the stored flag can
                                                         // differ from the switch until the picker result
                                                         // arrives.
                                                         if ( isChecked )
                                                         {
                                                             // No image stored yet: let the user pick one first, the preference is set in onActivityResult
                                                             if(!new ImageUtils().hasImage(GeneralSettingsActivity.this))
                                                             {
                                                                 Intent intent = new Intent();
                                                                 intent.setType( "image/*" );
                                                                 intent.setAction( Intent.ACTION_GET_CONTENT );
                                                                 startActivityForResult(Intent.createChooser(intent, "Select image" ), 1);
                                                                 // The switch stays checked while the chooser is
                                                                 // open; onResume later resets it to whatever flag
                                                                 // onActivityResult stored.
                                                                 Toast.makeText( GeneralSettingsActivity.this, "Select an Image First.", Toast.LENGTH_SHORT).show();
                                                             }
                                                             else
                                                             {
                                                                 // An image is already stored, so it is reused and
                                                                 // only the flag is set.
                                                                 GeneralSettingsActivity.this.sharedPreferences.edit().putBoolean("enable_image", true).apply();
                                                             }
                                                         }
                                                         else
                                                         {
                                                             // Only the flag is cleared here; nothing in this
                                                             // branch touches the stored image, so turning the
                                                             // switch back on skips the picker.
                                                             GeneralSettingsActivity.this.sharedPreferences.edit().putBoolean("enable_image", false).apply();
                                                         }
                                                     }
                                                 }
        );
        findViewById( R.id.showNotchSettings ).setOnClickListener( new View.OnClickListener()
                                                                   {
                                                                       public void onClick(View v)
                                                                       {
                                                                           GeneralSettingsActivity.this.startActivity( new Intent( GeneralSettingsActivity.this, NotchSettingsActivity.class ) );
                                                                           // The ad is requested right after the sub-screen is
                                                                           // started, so it appears over the new screen.
                                                                           StartAppAd.showAd(GeneralSettingsActivity.this);
                                                                       }
                                                                   }
        );
        findViewById( R.id.showImageSettings ).setOnClickListener( new View.OnClickListener()
                                                                   {
                                                                       public void onClick(View v)
                                                                       {
                                                                           GeneralSettingsActivity.this.startActivity( new Intent( GeneralSettingsActivity.this, ImageSettingsActivity.class ) );
                                                                           StartAppAd.showAd(GeneralSettingsActivity.this);
                                                                       }
                                                                   }
        );
    }

    /**
     * enable_image becomes true only when request 1 returns RESULT_OK with data and the import
     * succeeds; every other path writes false.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any request code but 1 or result but RESULT_OK clears enable_image, so a cancelled
        // picker leaves the switch off when onResume reloads it.
        if ( requestCode != 1 || resultCode != RESULT_OK )
        {
            this.sharedPreferences.edit().putBoolean("enable_image",false ).apply();
        }
        else if ( data != null )
        {
            try
            {
                // The content URI from the picker goes straight to ImageUtils; if the copy throws,
                // the catch writes false, so the flag never claims an image that failed to import.
                new ImageUtils().importFile( data.getData(), this );
                this.sharedPreferences.edit().putBoolean("enable_image", true).apply();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                this.sharedPreferences.edit().putBoolean("enable_image",false ).apply();
            }
        }
        else
        {
            // RESULT_OK with a null Intent carries no URI to import, so it is treated like a
            // cancel.
            this.sharedPreferences.edit().putBoolean("enable_image", false).apply();
        }
    }

    /**
     * Binds one seek bar to one int preference: it loads the stored value, then saves every later
     * change under the same key.
     */
    private void setupSeekbarwithPreference( int seekbarId, final String key )
    {
        SeekBar s = findViewById( seekbarId );
        // SeekBar keeps progress within its own range, so a stored value outside the bar's maximum
        // shows at the nearest end.
        s.setProgress( this.sharedPreferences.getInt( key, 0 ) );
        // The listener is attached after setProgress, so loading the stored value does not write
        // it back.
        s.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                                      {
                                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                          {
                                              // onProgressChanged fires for drags and for
                                              // programmatic changes, so every step of a drag is
                                              // saved, not just the final value.
                                              GeneralSettingsActivity.this.sharedPreferences.edit().putInt( key, progress ).apply();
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
     * Android delivers onActivityResult before onResume, so the switch here shows the flag the
     * picker result just wrote. setChecked also fires the switch listener; that listener writes
     * the same value back, or with the flag on it sees that an image is stored.
     */
    public void onResume()
    {
        super.onResume();
        ((Switch)findViewById( R.id.switchImage )).setChecked( this.sharedPreferences.getBoolean( "enable_image", false ) );
    }

    /**
     * onBackPressed finishes the activity first; the super call only supplies the return value.
     */
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Both the back key and the up arrow end here and close this screen.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
}

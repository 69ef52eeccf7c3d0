/*
 * Entry screen that either routes to the settings or leads the user to set this app as the live
 * wallpaper. onCreate checks whether the current wallpaper belongs to this package. If it does, it
 * opens GeneralSettingsActivity; otherwise it writes default values for every settings key and
 * sets isComplete. The start button checks three permissions, asks for any missing ones through a
 * dialog, and then opens the system live wallpaper picker. When focus returns and the wallpaper
 * now belongs to this package, onWindowFocusChanged moves on to settings and finishes.
 */
package app.brasalio.borderlightwallpaper.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import app.brasalio.borderlightwallpaper.BaseActivity;
import app.brasalio.borderlightwallpaper.R;
import app.brasalio.borderlightwallpaper.wallservice.CornerEdgeWallpaperService;

import com.startapp.android.publish.adsCommon.StartAppAd;

public class MainActivity extends BaseActivity
{
    /**
     * Set to true only on the path that writes defaults. It gates onWindowFocusChanged, so when
     * the wallpaper is already active the settings screen is not opened a second time.
     */
    private boolean isComplete;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.ui_main_start );

        this.isComplete = false;
        setTitle( "Borderlight" );

        // The permission check runs on every tap, so a permission revoked later is asked for
        // again.
        findViewById(R.id.gotonext).setOnClickListener( new View.OnClickListener()
                  {
                      public void onClick(View v)
                      {
                          // All three permissions must be granted before the live wallpaper
                          // preview opens.
                          if ( ContextCompat.checkSelfPermission( MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( MainActivity.this, Manifest.permission.SET_WALLPAPER ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
                          {
                              // The component extra preselects CornerEdgeWallpaperService in the
                              // system preview, so the user only has to confirm it.
                              Intent intent = new Intent( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER );
                              intent.putExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName( MainActivity.this, CornerEdgeWallpaperService.class ) );
                              MainActivity.this.startActivity( intent );
                              MainActivity.this.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                          }
                          else
                          {
                              // Reject only dismisses the dialog and shows a toast, with no system
                              // request; the user can tap the button again later.
                              new AlertDialog.Builder(MainActivity.this).setTitle("Permissions").setMessage("We Require Storage Permission for store your data into your internal/external storage.").setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                      Toast.makeText(MainActivity.this, "Permission must be Require", Toast.LENGTH_SHORT).show();
                                  }
                              }).setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                      // Request code 101 and this order (write, read, set
                                      // wallpaper) are what onRequestPermissionsResult expects at
                                      // grantResults indices 0, 1 and 2.
                                      ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER}, 101);
                                  }
                              }).create().show();
                          }
                      }
                  }
        );
        WallpaperManager wm = WallpaperManager.getInstance( this );
        // getWallpaperInfo returns null when a static wallpaper is set, so the null test must come
        // first.
        if ( wm.getWallpaperInfo() != null && wm.getWallpaperInfo().getPackageName().equals( getPackageName() ) )
        {
            startActivity( new Intent( this, GeneralSettingsActivity.class ) );
            // MainActivity is not finished on this path, so pressing back in settings returns
            // here.
            StartAppAd.showAd(MainActivity.this);
        }
        else
        {
            // Live wallpaper not active yet: write the default settings
            SharedPreferences.Editor editor = getSharedPreferences( getPackageName(), MODE_PRIVATE ).edit();
            // These defaults are rewritten on every launch while the wallpaper is not active. For
            // example, a border_size changed to 40 goes back to 15 if the app is opened before the
            // wallpaper is set.
            editor.putInt( "notch_width", 158 );
            editor.putInt( "notch_height", 80 );
            editor.putInt( "notch_radius_top", 28 );
            editor.putInt( "notch_radius_bottom", 50 );
            editor.putInt( "notch_fullness_bottom", 82 );
            editor.putInt( "cycle_speed", 15 );
            editor.putInt( "border_size", 15 );
            editor.putInt( "border_size_lockscreen", 15 );
            editor.putInt( "radius_bottom", 75 );
            editor.putInt( "radius_top", 90 );
            editor.putBoolean( "enable_notch", true );
            editor.putBoolean( "enable_image", false );
            editor.putInt( "image_visibility_locked", 100 );
            editor.putInt( "image_visibility_unlocked", 40 );
            editor.putInt( "image_desaturation_on_locked", 0 );
            editor.putInt( "image_desaturationun_locked", 50 );
            editor.apply();
            // With defaults in place, the next focus gain can check whether the user applied the
            // wallpaper.
            this.isComplete = true;
        }
    }

    /**
     * Focus comes back when the wallpaper picker closes. If the user applied this wallpaper, the
     * app goes to settings and this screen is finished; if the user cancelled, it stays.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if ( hasFocus && this.isComplete )
        {
            WallpaperManager wm = WallpaperManager.getInstance( this );
            if ( wm.getWallpaperInfo() != null && wm.getWallpaperInfo().getPackageName().equals( getPackageName() ) )
            {
                startActivity( new Intent( this, GeneralSettingsActivity.class ) );
                finish();
            }
        }
    }

    /**
     * Only delegates, so back leaves this screen the default way.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called after the system dialog for request 101. The wallpaper picker opens only if all three
     * permissions were granted; otherwise a toast is shown.
     */
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // An interrupted request answers with empty arrays; it is taken as a cancel.
        if ( requestCode == 101 && grantResults.length > 0 )
        {
            // The indices follow the order passed to requestPermissions.
            boolean allowedW = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // A false here alone is enough to block the picker, even if write access was granted.
            boolean allowedR = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean allowedS = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            if ( allowedW && allowedR && allowedS )
            {
                Intent intent = new Intent( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER );
                intent.putExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName( this, CornerEdgeWallpaperService.class ) );
                startActivity( intent );
                overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
            }
            else
            {
                // Nothing is asked again automatically; the user has to tap the start button
                // again.
                Toast.makeText( this, "Permission must be Required", Toast.LENGTH_LONG ).show();
            }
        }
    }
}

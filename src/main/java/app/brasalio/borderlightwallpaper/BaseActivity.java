/*
 * Shared base for every screen in the app. onCreate builds a progress dialog with an "Ads Loading"
 * message that cannot be cancelled, and onDestroy cancels it if it is still showing.
 */
package app.brasalio.borderlightwallpaper;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;

@Keep
public class BaseActivity extends AppCompatActivity
{
    ProgressDialog dialog;
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog=new ProgressDialog(BaseActivity.this);
        dialog.setMessage("Ads Loading");
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(dialog.isShowing())
        {
            dialog.cancel();
        }
    }

}

/*
 * Shows the splash screen while the app's data loads, then moves on to MainActivity. A 2-second
 * timer and the server request race each other through two flags. The one that finishes first only
 * records that fact. The one that finishes second opens MainActivity, and it shows a progress
 * dialog if the timer wins. Branding images are chosen by drawable name and appear only when the
 * config asks for them. With no public ID configured, MainActivity opens at once.
 */
package com.cyvibex.adhoc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.CyvibexCore;
import com.cyvibex.core.model.Push;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.widget.DialogProgress;

public class SplashActivity extends Activity {
    private DialogProgress myProgressDialog;
    /**
     * Set by the timer when it finishes before loading. It tells the load callback to open
     * MainActivity itself.
     */
    private Boolean mSplashTimeout = false;
    /**
     * Set when loading is done before the timer, so the timer opens MainActivity.
     */
    private Boolean mAppLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The core's process-wide requests go under the application context, so that the app load
        // below, which cancels the requests of this activity, leaves them running.
        CyvibexCore.initialize(getApplicationContext());
        Push.initInstance(this, Config.getInstance());
        if(!Config.getInstance().hasPublicId()){
            showMainActivity();
        }else{
            //Logos
            if(Config.getInstance().hasMainLogo()){
                ImageView imageViewMainLogo = (ImageView)findViewById(R.id.imageViewMainLogo);
                // The drawable is looked up by name at runtime, so each app build can supply its
                // own "ic_main_logo".
                imageViewMainLogo.setImageResource(getResources().getIdentifier("ic_main_logo", "drawable", getPackageName()));
                imageViewMainLogo.setVisibility(View.VISIBLE);
            }
            if(Config.getInstance().hasSponsorBig()){
                ImageView imageViewSponsorBig = (ImageView)findViewById(R.id.imageViewSponsorBig);
                imageViewSponsorBig.setImageResource(getResources().getIdentifier("ic_sponsor_big", "drawable", getPackageName()));
                imageViewSponsorBig.setVisibility(View.VISIBLE);
            }
            if(Config.getInstance().hasSponsorLogo()){
                ImageView imageViewSponsorSmall = (ImageView)findViewById(R.id.imageViewSponsorLogo);
                imageViewSponsorSmall.setImageResource(getResources().getIdentifier("ic_sponsor_logo", "drawable", getPackageName()));
                imageViewSponsorSmall.setVisibility(View.VISIBLE);
            }
            if(!Config.getInstance().hideCyvibexLogo()){
                ImageView imageViewLogo = (ImageView)findViewById(R.id.imageViewLogo);
                imageViewLogo.setImageResource(getResources().getIdentifier("ic_brand", "drawable", getPackageName()));
                imageViewLogo.setVisibility(View.VISIBLE);
            }


            // Fires once after 2 s. The 1 s tick does nothing.
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    try{
                        if(!mAppLoaded){
                            mSplashTimeout = true;
                            // Loading is still pending, so a progress dialog covers the wait.
                            // showMainActivity dismisses it.
                            myProgressDialog = DialogProgress.show(SplashActivity.this);
                        }else{
                            showMainActivity();
                        }
                    }catch(Exception e){}
                }
            }.start();
            // The app is fetched only when the default menu position is 0. For any other position,
            // loading counts as done, and MainActivity opens after the 2 s splash.
            if(Config.getInstance().getDefaultMenuItemPosition() == 0) {
                Server.getInstance().getApp(Config.getInstance().getPublicId(), this, new FutureCallback<App>() {
                    @Override
                    public void onCompleted(Exception e, App result) {
                        // The exception is not checked. A failed load still leads to MainActivity.
                        if (mSplashTimeout) {
                            showMainActivity();
                        } else {
                            mAppLoaded = true;
                        }
                    }
                });
            }else{
                mAppLoaded = true;
            }
        }
    }

    /**
     * Exceptions are swallowed, so a failed start leaves the splash screen in place.
     */
    private void showMainActivity(){
        try{
			if(myProgressDialog != null) {
				myProgressDialog.dismiss();
				myProgressDialog = null;
			}
            Intent intent = new Intent(SplashActivity.this,MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }catch(Exception e){}
    }
}

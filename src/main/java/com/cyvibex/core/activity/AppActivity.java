/*
 * Shows one app's page, given by APP_PUBLIC_ID, in an AppFragment under a toolbar whose close icon
 * finishes the activity. While the activity is resumed, it listens for a local broadcast from
 * RelationFragment. Each broadcast opens a new AppActivity for the related app, so related apps
 * stack as separate activities. Back first pops the fragment back stack and closes the activity
 * only when that stack is empty. The toolbar is exposed to fragments through
 * MainActivityInterface.
 */
package com.cyvibex.core.activity;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.RelationFragment;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.CyvibexCore;
import com.cyvibex.core.model.Server;

public class AppActivity extends AppCompatActivity implements MainActivityInterface {
    /**
     * Intent extra key for the public ID of the app to show. Without it, no fragment is added.
     */
    public final static String APP_PUBLIC_ID = "APP_PUBLIC_ID";

    private Toolbar mToolbar;
    private AppFragment mMainAppFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_app);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close));

        // Starts the core with this activity's context when either singleton is missing, so the
        // fragment can use Server and Config.
        if(Server.getInstance() == null || Config.getInstance() == null){
            CyvibexCore.initialize(this);
        }

        if(getIntent().getStringExtra(APP_PUBLIC_ID) != null){
            if (mMainAppFragment == null) {
                mMainAppFragment = AppFragment.newInstance(getIntent().getStringExtra(APP_PUBLIC_ID));
            }

            // The initial fragment is added only when the back stack is empty, so it does not
            // replace fragments that have been pushed.
            if(getFragmentManager().getBackStackEntryCount() == 0) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.appContainer, mMainAppFragment);
                fragmentTransaction.commit();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);


    }

    /**
     * The related app's public ID is passed straight to a new instance of this activity.
     */
    private BroadcastReceiver mRelatedIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String relatedPublicId = intent.getStringExtra(RelationFragment.APP_RELATED_PUBLIC_ID);

            Intent relatedAppIntent = new Intent(AppActivity.this, AppActivity.class);
            relatedAppIntent.putExtra(APP_PUBLIC_ID, relatedPublicId);
            AppActivity.this.startActivity(relatedAppIntent);

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registration in onResume and removal in onPause limit related-app launches to the
        // activity in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRelatedIdReceiver,new IntentFilter(RelationFragment.APP_RELATED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRelatedIdReceiver);
    }

    @Override
    public void onBackPressed() {
        if(getFragmentManager().getBackStackEntryCount() > 0){
            getFragmentManager().popBackStack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void setTitle(String title) {
        mToolbar.setTitle(title);
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }
}

/*
 * Starts the incidence flow for one owner: it builds a Config from the owner ID, the app's average
 * logo color and the push registration ID, initializes the core module, and then opens
 * IncidenceActivity. The owner ID comes from saved state or the launch intent. The App is taken
 * from DataHolder, so the caller must place it there before launching. A missing owner ID finishes
 * the activity.
 */
package com.cyvibex.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.belrenia.core.activities.IncidenceActivity;
import com.belrenia.core.model.Config;
import com.belrenia.core.model.Core;
import com.koushikdutta.async.future.FutureCallback;
import com.cyvibex.core.R;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Push;

public class GiActivity extends Activity {
    public static final String OWNER_ID = "OWNER_ID";

    private String mOwnerId;
    private App mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mOwnerId = savedInstanceState.getString(OWNER_ID, null);
        } else {
            mOwnerId = getIntent().getStringExtra(OWNER_ID);
        }

        // The cast assumes the caller has stored an App in DataHolder. Its logo average color is
        // parsed in onResume.
        mApp = (App)(DataHolder.getData());

        if (mOwnerId==null){
            finish();
        }

        setContentView(R.layout.activity_gi);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the owner ID across recreation. onCreate reads it back first.
        outState.putString(OWNER_ID, mOwnerId);
    }

    @Override
    protected void onResume() {
        super.onResume();
		// The manifest keeps no history of this activity, so it is not resumed again once
		// IncidenceActivity is open. A false or missing result shows an error dialog whose OK
		// button closes this activity.
		Core.init(GiActivity.this, new Config(mOwnerId, Color.parseColor(mApp.getLogoAverageColor()), Push.getInstance().getRegistrationId(GiActivity.this)), new FutureCallback<Boolean>() {
			@Override
			public void onCompleted(Exception e, Boolean result) {
                // Boolean.TRUE.equals covers a null result from a failed init, which goes to the
                // error branch.
                if (Boolean.TRUE.equals(result)) {
                    Intent intent = new Intent(GiActivity.this, IncidenceActivity.class);
                    GiActivity.this.startActivity(intent);
				} else {
					new AlertDialog.Builder(GiActivity.this).setTitle(R.string.dialog_error_title).setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
						GiActivity.this.finish();
					}).show();
				}
			}
		});
    }

}

package com.belrenia.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.belrenia.core.R;
import com.belrenia.core.fragments.IncidencesFragment;
import com.belrenia.core.interfaces.BelreNiaActivityInterface;
import com.belrenia.core.model.Theme;

/**
 * Hosts IncidencesFragment, the list of the user's incidences.
 */
public class IncidenceActivity extends AppCompatActivity implements BelreNiaActivityInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidences);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Theme.configureActivity(this, toolbar);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, IncidencesFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void createIncidence() {
        startActivity(new Intent(this, NewIncidenceActivity.class));
    }

    /**
     * May run inside super.onCreate when a restored fragment attaches; the activity title is kept
     * and picked up by setSupportActionBar, so no toolbar is needed yet.
     */
    @Override
    public void onFragmentAttached(String title) {
        setTitle(title);
    }
}

/*
 * Hosts a Google Maps fragment as a child and drives it through the Map component, which also
 * receives this fragment's content data. The Map wrapper is built in onCreateView, prepared in
 * onViewCreated, resumed in onResume and asked to save its camera in onDestroyView, so it follows
 * the view lifecycle. A menu item opens a single-choice dialog that switches among the four map
 * types.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cyvibex.core.R;
import com.cyvibex.core.components.Map;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;

public class MapFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    //region Properties
    private Map mMap;
    private com.google.android.gms.maps.MapFragment mMapFragment;
    //endregion

    //region Static Constructor
    public static MapFragment newInstance(JSONObject content, AppFragment appFragment) {
        MapFragment f = new MapFragment();
        f.configure(content, appFragment);
        return f;
    }
    //endregion

    //region Fragment Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // commit() is asynchronous, so the inner fragment may not be attached yet when Map
        // receives it. The inner fragment is this fragment's own child, so a rebuilt view (back
        // stack, recreation) finds it again instead of adding another.
        mMapFragment = (com.google.android.gms.maps.MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mMapFragment == null) {
            mMapFragment = com.google.android.gms.maps.MapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map, mMapFragment);
            fragmentTransaction.commit();
        }

        // A new Map wrapper is built for each view, so mMap refers to the map of the current view.
        mMap = new Map(getActivity(), mMapFragment, getData(), getAppFragment());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so mMap is already set here.
        mMap.prepare();
    }

    @Override
    public Boolean createNavigableFragment() {
        // Always true, and startPendingIntent is left empty.
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the camera of the Map built for the view being destroyed, before a later
        // onCreateView replaces mMap.
        mMap.saveCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map-type item is only requested once the fragment resumes; mMap already exists
        // because onCreateView ran first.
        setHasOptionsMenu(true);
        mMap.resume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_map_type, Menu.NONE, getText(R.string.map_type));
        item.setIcon(R.drawable.ic_menu_map_type)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map_type) {
            final CharSequence[] MAP_TYPE_ITEMS =
                    {
                            getText(R.string.map_type_standard),
                            getText(R.string.map_type_satellite),
                            getText(R.string.map_type_terrain),
                            getText(R.string.map_type_hybrid)
                    };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getText(R.string.map_type));
            // Preselects index getMapType() - 1, which matches the GoogleMap constants normal 1,
            // satellite 2, terrain 3, hybrid 4; terrain (3) checks item 2. MAP_TYPE_NONE (0) gives
            // -1, which checks no item.
            builder.setSingleChoiceItems(MAP_TYPE_ITEMS, mMap.getMapType() - 1,
                    (dialog, which) -> {
                        // Turns the picked index back into a constant; index 0 and any other value
                        // fall to normal.
                        switch (which) {
                            case 1:  mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
                            case 2:  mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
                            case 3:  mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
                            default: mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
                        }
                        dialog.dismiss();
                    });

            AlertDialog mapTypeDialog = builder.create();
            mapTypeDialog.setCanceledOnTouchOutside(true);
            mapTypeDialog.show();

        } else {
            return super.onOptionsItemSelected(item);
        }

        // Returns true once the dialog is shown, marking the item as handled.
        return true;
    }
    //endregion
}

package com.cyvibex.adhoc;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * List of apps: the favorites, the recent ones, or those of a group picked in the search screen.
 * A tap opens the app.
 */
public class AppsListFragment extends Fragment {
    public static final int FAVORITES = 1;
    public static final int RECENT = 2;

    private String mTitle;
    private int mKind;
    private List<App> mApps = new ArrayList<>();
    private ArrayAdapter<App> mAdapter;

    public static AppsListFragment newInstance(String title, int kind) {
        AppsListFragment f = new AppsListFragment();
        f.mTitle = title;
        f.mKind = kind;
        return f;
    }

    public static AppsListFragment newInstance(String title, List<App> apps) {
        AppsListFragment f = new AppsListFragment();
        f.mTitle = title;
        f.mApps = apps;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_apps_list, container, false);
        mAdapter = new ArrayAdapter<App>(getActivity(), R.layout.row_app, new ArrayList<App>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_app, parent, false);
                }
                App app = getItem(position);
                ((TextView) convertView.findViewById(R.id.textViewTitle)).setText(app.getTitle());
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                int size = imageView.getLayoutParams().height;
                ImageLoader.getInstance().displayImage(String.format(app.getImageUrl(), size, size), imageView);
                return convertView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                ((MainActivity) getActivity()).openApp("@" + mAdapter.getItem(position).getPublicId()));
        setHasOptionsMenu(mKind == RECENT);
        update();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitle(mTitle);
        // Read again: the list may have changed while the screen was not listening.
        update();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mListReceiver, new IntentFilter(AppList.LIST_UPDATE_NOTIFICATION));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mListReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_clear_recent, Menu.NONE, R.string.recent_clear);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_recent) {
            AppList.getInstance().clearRecent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private void update() {
        if (mKind == FAVORITES) {
            mApps = AppList.getInstance().getFavorites();
        } else if (mKind == RECENT) {
            mApps = AppList.getInstance().getRecent();
        }
        mAdapter.clear();
        mAdapter.addAll(mApps);
    }
}

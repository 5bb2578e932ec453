/*
 * Runs a text search through MainActivity and lists, in a coloured list, the groups that hold at
 * least one result. A tap on a group opens AppsListFragment with that group's name and apps.
 * onCreateView wires up the keyboard's search action and the list, then searches once with
 * whatever the field holds, which is empty the first time. Each result callback refills the
 * adapter from group(). group() puts the apps onto the shared category or activity singletons
 * before filtering them, so those singletons keep the latest search's apps until the next search.
 */
package com.cyvibex.adhoc;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.model.ActivitiesList;
import com.cyvibex.core.model.Activity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.CategoriesList;
import com.cyvibex.core.model.Category;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.tools.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches apps by text and lists the groups the results fall in: activities, or the custom
 * categories when the build has them. A tap on a group lists its apps.
 */
public class SearchFragment extends Fragment {
    private EditText mEditTextSearch;
    private ArrayAdapter<Activity> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        mEditTextSearch = (EditText) rootView.findViewById(R.id.editTextSearch);
        // Only the keyboard's search action starts a search. Returning false for any other action
        // lets the field handle it as usual.
        mEditTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });

        // getView relies on the built-in row layout being a TextView. Each row is painted in its
        // group's colour, with a text colour chosen to contrast with it.
        mAdapter = new ArrayAdapter<Activity>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<Activity>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                Activity group = getItem(position);
                textView.setText(group.getFullName());
                textView.setBackgroundColor(group.getBackgroundColor());
                textView.setTextColor(Color.contrastForColor(group.getBackgroundColor()));
                return textView;
            }
        };
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Activity group = mAdapter.getItem(position);
            ((MainActivity) getActivity()).showScreen(AppsListFragment.newInstance(group.getName(), group.getApps()));
        });

        // The first search runs before anything is typed, so the screen opens already filled with
        // the groups for the untouched field.
        search();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitle(getString(R.string.menu_search));
    }

    private void search() {
        Server.SearchConfiguration searchConfiguration = new Server.SearchConfiguration();
        // Trimming keeps surrounding spaces out of the query: "  bar " is sent as "bar", and a
        // field of only spaces is sent as an empty text.
        searchConfiguration.text = mEditTextSearch.getText().toString().trim();
        ((MainActivity) getActivity()).search(this, searchConfiguration, () -> {
            // Clearing and then adding all the groups replaces the rows, so groups from an earlier
            // search that no longer match disappear.
            mAdapter.clear();
            mAdapter.addAll(group(Server.getInstance().getLastSearchResult()));
        });
    }

    /**
     * The groups that hold at least one of the apps, in the order of their list.
     */
    private List<Activity> group(List<App> apps) {
        List<? extends Activity> groups;
        // Custom categories are matched here against each app's category ids. Activities instead
        // sort the apps through categorizeApps. Both paths leave the apps on shared group objects
        // that the tap handler later reads.
        if (Config.getInstance().hasCustomCategories()) {
            groups = CategoriesList.getInstance().getAll();
            for (Category category : CategoriesList.getInstance().getAll()) {
                // Each category is emptied first. Otherwise apps from an earlier search would stay
                // in it, and a category with no current match would still count as having apps.
                category.clear();
                for (App app : apps) {
                    // An app whose ids include several categories is added to each of them, so it
                    // shows under every one of those groups.
                    if (app.getCategoriesIds().contains(category.getStringId())) {
                        category.addApp(app);
                    }
                }
            }
        } else {
            ActivitiesList.getInstance().categorizeApps(apps);
            groups = ActivitiesList.getInstance().getAll();
        }
        // Groups keep the order of their list. For example, with groups A, B and C where only C
        // received apps, the result is [C]. With no apps at all the result is empty.
        List<Activity> withApps = new ArrayList<>();
        for (Activity group : groups) {
            if (group.hasApps()) {
                withApps.add(group);
            }
        }
        return withApps;
    }
}

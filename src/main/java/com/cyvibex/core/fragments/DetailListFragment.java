/*
 * Renders the data object's "items" array as a list. Each row can show a title, a badge, a
 * subtitle, a thumbnail and a link icon, and linked rows navigate when tapped. The fragment serves
 * as its own adapter and click listener. Every adapter method reads mItems, which newInstance
 * fills, so the data must hold an "items" array. A row is clickable only when its "link" is
 * non-empty, and onItemClick hands that link to AppFragment.goToContent; rows flagged "header"
 * drop their separator, image, description and link icon.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.helper.RowListViewHolder;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.model.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailListFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, ListAdapter, AdapterView.OnItemClickListener {
    private JSONArray mItems;

    static public DetailListFragment newInstance(JSONObject content, AppFragment appFragment) {
        DetailListFragment f = new DetailListFragment();
        f.configure(content, appFragment);
        f.mItems = f.getData().optJSONArray("items");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);

        listView.setAdapter(this);
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // clearString runs before the check, and a missing "link" gives "", so such rows are
        // disabled and get no link icon.
        return !Tools.clearString(getItem(position).optString("link")).isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        // Length of the array read once in newInstance, the list's only source of items.
        return mItems.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject returns null for an entry that is not a JSON object.
        return mItems.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowListViewHolder holder;

        // New rows are inflated and their child views cached in a RowListViewHolder tag; recycled
        // rows reuse that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_detail_list_item, parent, false);

            holder = new RowListViewHolder();
            holder.view = convertView;
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.textViewTag = (TextView) convertView.findViewById(R.id.textViewTag);
            holder.textViewDescription = (TextView) convertView.findViewById(R.id.textViewDescription);
            holder.separator = convertView.findViewById(R.id.separator);
            holder.imageViewLink = (ImageView) convertView.findViewById(R.id.imageViewLink);
            convertView.setTag(holder);

        } else {
            holder = (RowListViewHolder) convertView.getTag();
        }

        JSONObject item = getItem(position);

        //Description
        String description = Tools.clearString(item.optString("subtitle"));
        holder.textViewDescription.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.textViewDescription.setText(description);

        //Badge
        String badge = Tools.clearString(item.optString("right"));

        if (!badge.isEmpty()) {
            holder.textViewTag.setVisibility(View.VISIBLE);
            holder.textViewTag.setText(badge);

        } else {
            holder.textViewTag.setVisibility(View.GONE);
        }

        //Title
        String title = Tools.clearString(item.optString("title"));
        // An empty title is INVISIBLE, keeping its space, when a badge exists, and GONE when there
        // is neither title nor badge.
        holder.textViewTitle.setVisibility( title.isEmpty() ? (badge.isEmpty() ? View.GONE : View.INVISIBLE) : View.VISIBLE );
        holder.textViewTitle.setText(title);

        //Link icon
        if (isEnabled(position)) {
            holder.imageViewLink.setVisibility(View.VISIBLE);

            // The icon follows what the app will do with the link: a call icon, an external-browse
            // icon, or else the in-app link icon. The checks run in that order, so a link that
            // matches both gets the call icon.
            if (getAppFragment().getApp().linkWillCall(getItem(position).optString("link"))) {
                holder.imageViewLink.setImageResource(R.drawable.ic_row_call);

            } else if (getAppFragment().getApp().linkWillBrowse(getItem(position).optString("link"))) {
                holder.imageViewLink.setImageResource(R.drawable.ic_row_external);

            } else {
                holder.imageViewLink.setImageResource(R.drawable.ic_row_link);
            }

        } else {
            // INVISIBLE rather than GONE, so the icon's space stays in the row.
            holder.imageViewLink.setVisibility(View.INVISIBLE);
        }

        //Image
        String image = Tools.clearString(item.optString("image"));

        if (!image.isEmpty()) {
            holder.imageView.setVisibility(View.VISIBLE);

            // The thumbnail request carries the view's layout-param width and height and the
            // theme's string form. For example, a 60 by 60 view asks for .../image/60/60/theme.
            int height = holder.imageView.getLayoutParams().height;
            int width = holder.imageView.getLayoutParams().width;

            ImageLoader.getInstance().displayImage(
                    Server.SERVER_APP_URL + "resource/thumbnail_shadow/" + image + "/" + width + "/" + height + "/" + getAppFragment().getApp().getTheme().toString(),
                    holder.imageView
            );

        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        //Check if row is header or not
        holder.isHeader = item.optBoolean("header");
        // Header handling runs after the fields above, so it overrides the visibility they set for
        // the image, description and link icon.
        if (holder.isHeader) {
            holder.separator.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.textViewDescription.setVisibility(View.GONE);
            holder.imageViewLink.setVisibility(View.GONE);

        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // The theme is applied last and receives the holder, including isHeader, to style the row.
        getAppFragment().getApp().getTheme().configureDetailListRow(holder);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = getItem(position);
        // Clicks reach here only for enabled rows, meaning rows with a non-empty link; the raw
        // "link" value is passed on, not the cleared one.
        getAppFragment().goToContent(item.optString("link"));
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        //Detail list does not have a Pending Intent
    }
}

/*
 * Shows a feed's "items" array as a list, with the fragment itself acting as both the list adapter
 * and the click listener. newInstance reads the items once from the configured data, and getView
 * fills a recycled row holder for each item. Whether the description, date tag, title, link icon
 * and image are visible depends on the item's fields and on the feed's display flags. Clicking a
 * row builds a new content descriptor, either an "fd.Detail" view of the item or an "lk" link, and
 * passes it to the parent AppFragment. Rows whose link is empty after Tools.clearString are
 * disabled.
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
import com.cyvibex.core.model.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed screen fragment.
 * Displays a list of feed items.
 */
public class FeedFragment extends BaseContentFragment
        implements FragmentFactory.ContentFragment, ListAdapter, AdapterView.OnItemClickListener {
    /**
     * Feed entries read once in newInstance; a list position is used directly as an index into
     * this array.
     */
    private JSONArray mItems;

    public static FeedFragment newInstance(JSONObject content, AppFragment appFragment) {
        FeedFragment f = new FeedFragment();
        f.configure(content, appFragment);
        f.mItems = f.getData().optJSONArray("items");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // The fragment passes itself as the adapter, so ListView asks it for getCount, getView and
        // isEnabled.
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {}

    /**
     * Items are disabled when there is no url.
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position, so rows without a link
        // ignore clicks.
        return false;
    }

    /**
     * Items are disabled when there is no url.
     */
    @Override
    public boolean isEnabled(int position) {
        // For example, an item with link "" gives false, which hides the row's link icon in
        // getView and disables the row.
        return !Tools.clearString(getItem(position).optString("link")).isEmpty();
    }

    /**
     * Observers are not kept because the items never change after newInstance, so there is nothing
     * to notify.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {}

    @Override
    public int getCount() {
        return mItems.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return mItems.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids; they stay stable because the array is never reordered.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowListViewHolder row;
        // A fresh row is inflated and its child views are cached in a holder stored as the view's
        // tag; a recycled row reuses that holder instead of calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_detail_list_item, parent, false);

            row = new RowListViewHolder();
            row.view = convertView;
            row.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            row.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            row.textViewTag = (TextView) convertView.findViewById(R.id.textViewTag);
            row.textViewDescription = (TextView) convertView.findViewById(R.id.textViewDescription);
            row.separator = convertView.findViewById(R.id.separator);
            row.imageViewLink = (ImageView) convertView.findViewById(R.id.imageViewLink);
            convertView.setTag(row);
        } else {
            row = (RowListViewHolder) convertView.getTag();
        }

        JSONObject item = getItem(position);

        // Description
        String description = ellipsize(stripHtmlTags(Tools.clearString(item.optString("description"))));
        // An empty description uses GONE so it takes no space in the row.
        row.textViewDescription.setVisibility(description.isEmpty()
                ? View.GONE : View.VISIBLE);
        row.textViewDescription.setText(description);

        // Publication date
        long timestamp = (long) item.optDouble("pubDate");
        // pubDate is read above as a double and cast to long; when it is missing, optDouble gives
        // NaN, which casts to 0.
        if (getData().optBoolean("displayPubDate")) {
            row.textViewTag.setVisibility(View.VISIBLE);
            // "t" shows only the time and "d" only the date; any other value, including "" when
            // the key is missing, shows both.
            switch (getData().optString("pubDateDisplay")) {
                case "t":
                    row.textViewTag.setText(com.cyvibex.core.tools.Tools.timestampToTimeString(timestamp));
                    break;
                case "d":
                    row.textViewTag.setText(com.cyvibex.core.tools.Tools.timestampToDateString(timestamp));
                    break;
                default:
                    row.textViewTag.setText(com.cyvibex.core.tools.Tools.timestampToDateTimeString(timestamp));
            }
        } else {
            row.textViewTag.setVisibility(View.GONE);
        }

        // Title
        String title = stripHtmlTags(Tools.clearString(item.optString("title")));
        // An empty title is GONE when the date tag is shown; otherwise it is INVISIBLE, which
        // keeps its space so the row does not collapse.
        row.textViewTitle.setVisibility(title.isEmpty()
                ? (getData().optBoolean("displayPubDate") ? View.GONE : View.INVISIBLE)
                : View.VISIBLE);
        row.textViewTitle.setText(title);

        // Link icon
        row.imageViewLink.setVisibility(isEnabled(position) ? View.VISIBLE : View.INVISIBLE);

        // Image
        String image = Tools.clearString(item.optString("image"));
        // The image appears only when the item has an image URL and the feed enables
        // displayImages; the URL is passed to ImageLoader unchanged.
        if (!image.isEmpty() && getData().optBoolean("displayImages")){
            row.imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(image, row.imageView);
        } else {
            row.imageView.setVisibility(View.GONE);
        }

        // Separator between adjacent rows
        row.separator.setVisibility(View.VISIBLE);

        // Colors
        getAppFragment().getApp().getTheme().configureDetailListRow(row);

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

    /**
     * Click of an item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = getItem(position);
        JSONObject detail = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // With displayDetailView the item itself becomes the "fd.Detail" data, after the
            // feed's pubDateDisplay is copied into it so the detail screen formats the date the
            // same way. That put changes the object held in mItems. Otherwise an "lk" link
            // descriptor is built from the item's link and title, shown in-app with controls.
            if (getData().optBoolean("displayDetailView")) {
                detail.put("id", item.optString("link"));
                detail.put("kind", "fd.Detail");
                item.put("pubDateDisplay", getData().optString("pubDateDisplay"));
                detail.put("data", item);
            } else {
                detail.put("id", item.optString("link"));
                detail.put("kind", "lk");
                data.put("url", item.optString("link"));
                data.put("external", false);
                data.put("hideControls", false);
                data.put("title", item.optString("title"));
                detail.put("data", data);
            }
        } catch (JSONException e) {
        }
        // Both kinds built here, "fd.Detail" and "lk", match cases in FragmentFactory.
        getAppFragment().goToContent(detail);
    }

    private String stripHtmlTags(String input){
        // Each br tag becomes a newline, each closing p tag a blank line, and every other tag is
        // removed. For example, "<p>Hi<br/>there</p>" gives "Hi\nthere\n\n", which trims to
        // "Hi\nthere".
        return input.replaceAll("<\\s*[b|B][r|R]\\s*/?\\s*>", "\n")
                .replaceAll("<\\s*/\\s*[p|P]\\s*>", "\n\n")
                .replaceAll("<[^>]*>", "")
                .trim();
    }

    private String ellipsize(String input){
        // A missing or zero descriptionLength turns truncation off.
        int descriptionLength = getData().optInt("descriptionLength", 0);
        // Example: with a limit of 10, "hello big world" (15 chars) gives s = "hello big ", the
        // last space is at 9, and the result is "hello big [...]".
        if (descriptionLength>0 && descriptionLength<input.length()) {
            String s = input.substring(0, descriptionLength);
            // Cut at the last word boundary, or at the limit if there is none
            int cut = s.lastIndexOf(" ");
            if (cut < 0) {
                cut = descriptionLength;
            }
            return input.substring(0, cut).trim() + " [...]";
        } else {
            return input;
        }
    }
}

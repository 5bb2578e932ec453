/*
 * Shows the content's "items" as a grid of thumbnails with "cols" columns. The inner adapter and
 * the click handler both get each entry's "image" name through getImage. Thumbnails are requested
 * at the grid width divided by the column count. A tap opens ImageGalleryActivity with full-size
 * URLs for every item and the tapped index.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvibex.core.R;
import com.cyvibex.core.activity.ImageGalleryActivity;
import com.cyvibex.core.model.Server;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image gallery screen fragment.
 * Displays a grid of image thumbnails.
 */
public class ImageGalleryFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    private int mCols;
    private JSONArray mItems;
    /**
     * Kept as a field because the adapter needs the grid's width when it binds each thumbnail.
     */
    private GridView mGridView;

    public static ImageGalleryFragment newInstance(JSONObject content, AppFragment appFragment) throws JSONException {
        ImageGalleryFragment f = new ImageGalleryFragment();
        f.configure(content, appFragment);
        // A missing or non-numeric "cols", or missing "items", throws here. FragmentFactory
        // catches it and shows ErrorFragment instead.
        f.mCols = Integer.parseInt(f.getData().optString("cols"));
        f.mItems = f.getData().getJSONArray("items");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gallery, container, false);

        mGridView = (GridView) rootView.findViewById(R.id.gridView);
        mGridView.setNumColumns(mCols);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener((a, v, position, id) -> {

            // Builds the image list
            ArrayList<String> urls = new ArrayList<>();
            // The full list is rebuilt on each tap so the pager can move through every image, not
            // just the tapped one.
            for (int i=0; i<mItems.length(); i++) {
                urls.add(Server.SERVER_APP_URL + "resource/image/" + getImage(i));
            }

            // Starts the full screen activity with a zoomable image pager
            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
            intent.putStringArrayListExtra(ImageGalleryActivity.IMAGE_LIST, urls);
            // The grid position matches the index into urls, because both follow the order of
            // mItems.
            intent.putExtra(ImageGalleryActivity.SELECTED_IMAGE_INDEX, position);
            startActivity(intent);
        });

        return rootView;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {}

    /**
     * This is a field initializer, so the adapter exists before onCreateView; it reads mItems and
     * mGridView only when the grid asks for views.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mItems.length();
        }

        @Override
        public String getItem(int position) {
            return getImage(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            }
            else {
                imageView = (ImageView) convertView;
            }

            // The thumbnail URL has the form resource/thumbnail/<image>/<width>. For example, a
            // 900 px grid with 3 columns requests width 300.
            ImageLoader.getInstance().displayImage(Server.SERVER_APP_URL + "resource/thumbnail/" + getItem(position) + "/"
                        + (mGridView.getWidth()/mCols),
                    imageView);

            return imageView;
        }
    };

    /**
     * Shared by the adapter and the click handler, so grid cells and full-size URLs come from the
     * same "image" field.
     */
    private String getImage(int position) {
        return mItems.optJSONObject(position).optString("image");
    }
}

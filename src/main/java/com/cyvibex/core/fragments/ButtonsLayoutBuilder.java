/*
 * Builds the rows of image buttons for a buttons component of LayoutFragment. configureButton
 * turns one JSON item into an ImageButton: the image is requested from the server at a width
 * derived from its colspan, and an optional link adds navigation and touch feedback.
 * withoutColspan and withColspan each lay out one prepared row, as a weighted LinearLayout or as a
 * single-row TableLayout that honours spans. The caller has already split the items into rows and
 * padded short rows with colspan-only filler objects.
 */
package com.cyvibex.core.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.cyvibex.core.model.Server;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    Construeix les files de botons d'un component
 */
class ButtonsLayoutBuilder {
    /**
     * Supplies the activity, resources, touch-feedback listener and app fragment to every method,
     * so the builder can only be used while that fragment is attached.
     */
    final LayoutFragment fragment;

    ButtonsLayoutBuilder(LayoutFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * singleColumns is the number of unit columns in a full row and divides the screen width when
     * the image width is computed. A null item yields a bare transparent button with no
     * description, image or listeners.
     */
    ImageButton configureButton(JSONObject item, int singleColumns) {

        ImageButton button = new ImageButton(fragment.getActivity());
        button.setPadding(0, 0, 0, 0);
        button.setAdjustViewBounds(true);
        button.setBackgroundColor(Color.TRANSPARENT);

        if (item != null) {

            // Descripció i imatge del botó
            if (item.has("hint")) {
                button.setContentDescription(item.optString("hint"));
            } else {
                // A filler object holding only "colspan" lands here and in the no-image and
                // no-link branches, so it becomes an empty button that cannot be clicked.
                button.setContentDescription("\u00a0");
            }
            if (item.has("image")) {
                DisplayImageOptions.Builder displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
                // The button's share of the screen width. With colspan 2, a 1080 px screen and 3
                // columns: 2 * 1080 / 3 = 720 px. Multiplying before dividing keeps the integer
                // result exact where possible.
                int imageWidth = item.optInt("colspan", 1) * fragment.getResources().getDisplayMetrics().widthPixels / singleColumns;
                if (item.has("imageSize")) {
                    JSONObject size = item.optJSONObject("imageSize");
                    // Keeps the declared aspect ratio. imageSize 400x200 with a 720 px width gives
                    // 720 * 200 / 400 = 360 px.
                    int imageHeight = imageWidth * size.optInt("height", 0) / size.optInt("width", 0);

                    // An alpha-only bitmap of the final size is shown while the image loads, so
                    // the row already has its final height.
                    Bitmap placeholderBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ALPHA_8);
                    displayImageOptions.showImageOnLoading(new BitmapDrawable(fragment.getResources(), placeholderBitmap));
                }
                // The computed pixel width is the last path segment of the request, so the server
                // is asked for an image of that width.
                ImageLoader.getInstance().displayImage(Server.SERVER_APP_URL + "resource/image/" + item.optString("image") + "/" + imageWidth, button, displayImageOptions.build());
            } else {
                button.setBackgroundDrawable(null);
            }
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Enllaç
            if (item.has("link")) {
                // The link is stored in the view's tag, and the click lambda reads it back from
                // the view it receives rather than capturing item.
                button.setTag(item.optString("link"));
                button.setOnClickListener(v -> fragment.getAppFragment().goToContent((String) v.getTag()));
                button.setOnTouchListener(fragment.mTouchFeedbackListener);
            } else {
                // Listeners are cleared explicitly so that a button without a link never inherits
                // behaviour.
                button.setOnClickListener(null);
                button.setOnTouchListener(null);
            }
        }

        return button;
    }


    /**
     * A weight of 0 keeps each button at its wrapped width, with the row's gravity placing them. A
     * weight of 1, chosen by the caller for the default alignment or for an overflowing row,
     * shares the spare width among all buttons.
     */
    LinearLayout withoutColspan(JSONArray items, int marginHorizontal, int marginVertical, int buttonHeight, int weight, int gravity, int singleColumns) {
        LinearLayout view = new LinearLayout(fragment.getActivity());
        // Layout
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(gravity);

        // Botons
        for (int i = 0; i < items.length(); i++) {
            ImageButton button = configureButton(items.optJSONObject(i), singleColumns);
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight, weight);
            // The caller passes half the configured gap, and each side of every button gets it, so
            // two neighbours together make the full gap.
            buttonLayoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
            button.setLayoutParams(buttonLayoutParams);
            view.addView(button);
        }

        return view;
    }

    /**
     * Every item goes into one TableRow with all columns stretched. A width of 0 plus span lets an
     * item with colspan 2 take twice the width of a colspan-1 item.
     */
    TableLayout withColspan(JSONArray items, int marginHorizontal, int marginVertical, int buttonHeight, int singleColumns) {
        TableLayout view = new TableLayout(fragment.getActivity());
        TableRow row = new TableRow(fragment.getActivity());

        view.setStretchAllColumns(true);

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            ImageButton button = configureButton(item, singleColumns);
            TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(0, buttonHeight);
            rowLayoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
            button.setLayoutParams(rowLayoutParams);
            // The span is set only above 1. Null items and items without "colspan" keep the
            // default single column.
            if (item != null && item.optInt("colspan", 1) > 1) {
                rowLayoutParams.span = item.optInt("colspan");
            }
            button.setLayoutParams(rowLayoutParams);
            row.addView(button);
        }

        view.addView(row);

        return view;
    }
}

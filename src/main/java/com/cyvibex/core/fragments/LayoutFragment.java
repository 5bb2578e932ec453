/*
 * Shows a content page as a vertical RecyclerView of components taken from the "items" array of
 * its data. Each item's "kind" ("p", "t", "b", "m", "s") picks a view type; onBindViewHolder then
 * hands the JSON object to the matching configure method, which fully resets the recycled view
 * from that object. Map holders create a Google MapFragment inside their cell and register a Map
 * helper in mMaps. The fragment drives those helpers through prepare in onViewCreated, resume in
 * onResume, and saveCamera plus removal in onDestroyView. The scroll position is saved in
 * onDestroyView and restored in onViewCreated while the fragment instance lives.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.components.Map;
import com.cyvibex.core.components.Markdown;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.tools.Color;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    /**
     * View-type codes returned by getItemViewType. COMPONENT_SEPARATOR doubles as the fallback for
     * a missing or unknown kind.
     */
    private static final int COMPONENT_SEPARATOR = 0;
    private static final int COMPONENT_PHOTO = 1;
    private static final int COMPONENT_TEXT = 2;
    private static final int COMPONENT_BUTTONS = 3;
    private static final int COMPONENT_MAP = 4;

    private static final float TOUCH_FEEDBACK_ALPHA = 0.5f;
    /**
     * Divides the integer font-size offsets from the JSON into relative size factors: an offset of
     * 5 gives 1 + 5 / 10 = 1.5 times the base size.
     */
    private static final float FONT_SIZE_FACTOR = 10;
    /**
     * Added as raw pixels, not scaled by density. The optional JSON padding is added on top after
     * scaling by density.
     */
    private static final int BASE_PADDING = 15;

    /**
     * Set only in newInstance from the data's "items" array. getItemCount calls length() on it
     * directly, so the array must be present before the view is created.
     */
    private JSONArray mItems;

    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Survives onDestroyView/onCreateView while the fragment instance is kept, so the scroll
     * position is restored when the view is rebuilt.
     */
    private Parcelable mSavedState = null;
    /**
     * Filled by each MapViewHolder constructor and emptied in onDestroyView, so it holds only the
     * maps of the current view.
     */
    private ArrayList<Map> mMaps = new ArrayList<>();

    /**
     * A press fades the view to half opacity and release or cancel animates it back to 1. Other
     * actions leave toAlpha at -1 and do nothing. Returning false lets the event continue to the
     * click listener, so feedback and navigation both happen.
     */
    View.OnTouchListener mTouchFeedbackListener = (v, event) -> {
        float toAlpha = -1;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toAlpha = TOUCH_FEEDBACK_ALPHA;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            toAlpha = 1f;
        }

        if (toAlpha >= 0) {
            AlphaAnimation animation = new AlphaAnimation(v.getAlpha(), toAlpha);
            animation.setDuration(150);
            // fillAfter keeps the end opacity after the short animation ends, so the view stays
            // dimmed until the finger is lifted.
            animation.setFillAfter(true);
            v.startAnimation(animation);
        }
        return false;
    };

    /**
     * configure runs first because mItems is read from getData, which the next line uses.
     */
    public static LayoutFragment newInstance(JSONObject content, AppFragment appFragment) {
        LayoutFragment f = new LayoutFragment();
        f.configure(content, appFragment);
        f.mItems = f.getData().optJSONArray("items");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView for this cast.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_layout, container, false);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        view.setLayoutManager(mLinearLayoutManager);

        // Adds a top offset to every cell except the first, so "marginCells.vertical" spaces the
        // cells without padding the top of the list. With vertical 8 on a density-2 screen, the
        // offset is 16 px.
        class DividerDecorator extends RecyclerView.ItemDecoration {
            int mMargin = 0;

            public DividerDecorator(JSONObject margin) {
                if (margin != null) {
                    mMargin = (int) (margin.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
                }
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // getChildAdapterPosition returns -1 for a view no longer bound to a position;
                // that view, like the first cell, gets no offset.
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = mMargin;
                }
            }
        }
        view.addItemDecoration(new DividerDecorator(getData().optJSONObject("marginCells")));

        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // getItemViewType only returns the five codes below, so one of the cases always
                // sets the holder.
                RecyclerView.ViewHolder holder = null;

                switch (viewType) {

                    case COMPONENT_SEPARATOR: {
                        View v = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.fragment_layout_component_separator, parent, false);
                        holder = new SeparatorViewHolder(v);
                        break;
                    }

                    case COMPONENT_PHOTO: {
                        View v = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.fragment_layout_component_photo, parent, false);
                        holder = new PhotoViewHolder(v);
                        break;
                    }

                    case COMPONENT_TEXT: {
                        View v = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.fragment_layout_component_text, parent, false);
                        holder = new TextViewHolder(v);
                        break;
                    }

                    case COMPONENT_BUTTONS: {
                        View v = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.fragment_layout_component_buttons, parent, false);
                        holder = new ButtonsViewHolder(v);
                        break;
                    }

                    case COMPONENT_MAP: {
                        View v = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.fragment_layout_component_map, parent, false);
                        holder = new MapViewHolder(v);
                        break;
                    }
                }

                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                JSONObject component = getItem(position);

                // The switch uses the same getItemViewType as onCreateViewHolder, so each
                // configure method receives the holder class its cast expects.
                switch (getItemViewType(position)) {
                    case COMPONENT_SEPARATOR:
                        configureSeparatorComponent(component, holder);
                        break;
                    case COMPONENT_BUTTONS:
                        configureButtonsComponent(component, holder);
                        break;
                    case COMPONENT_PHOTO:
                        configurePhotoComponent(component, holder);
                        break;
                    case COMPONENT_TEXT:
                        configureTextComponent(component, holder);
                        break;
                    case COMPONENT_MAP:
                        configureMapComponent(component, holder);
                        break;
                }
            }

            @Override
            public int getItemViewType(int position) {
                JSONObject component = getItem(position);

                if (component != null) {
                    // optString returns an empty string when "kind" is absent, so a missing kind
                    // also ends at the separator default.
                    switch (component.optString("kind")) {
                        case "p":
                            return COMPONENT_PHOTO;
                        case "t":
                            return COMPONENT_TEXT;
                        case "b":
                            return COMPONENT_BUTTONS;
                        case "m":
                            return COMPONENT_MAP;
                        case "s":
                            return COMPONENT_SEPARATOR;
                    }
                }

                return COMPONENT_SEPARATOR;
            }

            @Override
            public int getItemCount() {
                // Return the size of your dataset (invoked by the layout manager)
                return mItems.length();
            }

            public JSONObject getItem(int position) {
                // Returns null for an entry that is not a JSON object. getItemViewType then picks
                // the separator type.
                return mItems.optJSONObject(position);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the scroll position saved when the previous view was destroyed. On the first
        // creation mSavedState is still null.
        if (mSavedState != null) {
            mLinearLayoutManager.onRestoreInstanceState(mSavedState);
        }
        for (Map map : mMaps) {
            map.prepare();
        }
        // The background is applied only when "backgroundColor" is a non-empty string;
        // Color.iOSAlphaColor converts it to an Android colour int.
        if (getView() != null && !getData().optString("backgroundColor", "").equals("")) {
            getView().setBackgroundColor(Color.iOSAlphaColor(getData().optString("backgroundColor")));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        for (Map map : mMaps) {
            map.resume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Captured before the view goes away so the next onViewCreated can restore it.
        mSavedState = mLinearLayoutManager.onSaveInstanceState();

        // The holders' map fragments go with the view; the rebuilt view makes new ones.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (Map map : mMaps) {
            // The camera is saved before the map's fragment is removed, while the map still
            // exists.
            map.saveCamera();
            transaction.remove(map.getMapView());
        }
        // commitAllowingStateLoss lets the removal go through even if the activity has already
        // saved its state, which can happen when the view is torn down during a configuration
        // change.
        transaction.commitAllowingStateLoss();
        // Emptied so the holders of the next view register fresh Map objects, and onResume never
        // touches maps whose fragments were removed.
        mMaps.clear();
    }

    /**
     * Rebuilds the holder's LinearLayout from scratch on every bind. The items are split into rows
     * of "columns" unit columns, gaps are filled with empty filler buttons, and each row is handed
     * to ButtonsLayoutBuilder.
     */
    private void configureButtonsComponent(JSONObject component, RecyclerView.ViewHolder viewHolder) {
        ButtonsViewHolder layout = (ButtonsViewHolder) viewHolder;
        ButtonsLayoutBuilder builder = new ButtonsLayoutBuilder(this);
        LinearLayout view = layout.view;
        // A recycled holder still contains the rows of its previous component, so they are removed
        // before new rows are added.
        view.removeAllViewsInLayout();

        // Restablim lo fons en cel·les reciclades
        view.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundColor", "#00000000")));

        // Opcions de layout
        int buttonHeight, gravity = 0, marginHorizontal = 0, marginVertical = 0, numRows = 0, paddingHorizontal = 0, paddingVertical = 0, realSingleColumns = 0, singleColumns = 0, weight = 0;
        String align, size;
        JSONObject padding, margins;
        JSONArray items;
        Boolean hasColspan = false;
        // Alignment "r", "c" or "l" sets the row gravity and leaves weight 0, so buttons keep
        // their wrapped width. Any other value, including none, sets weight 1 so the buttons share
        // the row's width.
        align = component.optString("align");
        size = component.optString("size");
        padding = component.optJSONObject("padding");
        margins = component.optJSONObject("margin");
        // A value of 0 (absent) means no column limit: all items go on one row, and singleColumns
        // later becomes the item count.
        singleColumns = component.optInt("columns", 0);

        // gravity
        switch (align) {
            case "r":
                gravity = Gravity.END;
                break;
            case "c":
                gravity = Gravity.CENTER;
                break;
            case "l":
                gravity = Gravity.START;
                break;
            default:
                weight = 1;
        }

        // Layout
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding del contenidor
        if (padding != null) {
            // JSON padding is in dp. With horizontal 12 and density 2, the container gets 24 px on
            // each side.
            paddingHorizontal = (int) (padding.optInt("horizontal", 0) * getResources().getDisplayMetrics().density);
            paddingVertical = (int) (padding.optInt("vertical", 0) * getResources().getDisplayMetrics().density);

        }
        view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        // Margin entre botons
        if (margins != null) {
            marginHorizontal = (int) (margins.optInt("horizontal", 0) * getResources().getDisplayMetrics().density);
            marginVertical = (int) (margins.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
        }
        // Each button gets this margin on both sides, so halving makes two neighbours together
        // produce the configured gap. 10 dp at density 2 gives 20 px, then 10 px per side, then 20
        // px between buttons.
        marginHorizontal = marginHorizontal / 2;
        marginVertical = marginVertical / 2;

        // Mides
        buttonHeight = 0;
        // optString never returns null, so this branch always runs. Heights are in dp: "l" 80, "m"
        // 50 and "s" 35. Any other value leaves 0 and falls through to WRAP_CONTENT.
        if (size != null) {
            switch (size) {
                case "l":
                    buttonHeight = 80;
                    break;
                case "m":
                    buttonHeight = 50;
                    break;
                case "s":
                    buttonHeight = 35;
                    break;
            }
        }
        // Alçades en dp
        if (buttonHeight > 0) {
            buttonHeight = (int) (buttonHeight * getResources().getDisplayMetrics().density);
        } else {
            // Used when "size" is missing or unknown.
            buttonHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Botons
        items = component.optJSONArray("items");

        if (items != null) {
            // Counts one margin per button plus one extra, matching the gaps between and around
            // the buttons.
            int marginTotal = marginHorizontal * (items.length() + 1);

            // Repartim l'amplada si els botons no hi caben
            if ((items.length() * buttonHeight) + (paddingHorizontal * 2) + marginTotal > getResources().getDisplayMetrics().widthPixels) {
                // The fit test treats each button as square, using its height as its width. Four
                // 50 dp buttons at density 2 need 400 px, plus padding and margins. If the total
                // exceeds the screen width, weight 1 is forced so they shrink to share the row.
                weight = 1;
            }

            for (int i = 0; i < items.length(); i++) {
                // Sums all colspans into realSingleColumns. A single item wider than one column
                // makes hasColspan true, which switches every row of the component to the table
                // layout.
                int width = ((JSONObject) items.opt(i)).optInt("colspan", 1);
                realSingleColumns += width;
                if (width > 1) {
                    hasColspan = true;
                }

            }
            if (singleColumns == 0) {
                numRows = 1;
            } else {
                // Both operands are ints, so the division truncates before rounding. 5 columns'
                // worth of items with 3 columns per row gives 1. Rows still needed are added later
                // by the increments below.
                numRows = Math.round(realSingleColumns / singleColumns);
            }
            if (singleColumns == 0) {
                singleColumns = items.length();
            }
            if (numRows == 0) {
                numRows = 1;
            }

            // Shared across rows. Each row resumes at the first item the previous rows did not
            // consume.
            int itemIndex = 0;
            for (int row = 1; row <= numRows; row++) {
                int columns = 0;
                JSONArray buttons = new JSONArray();
                // A row is filled until its colspans reach singleColumns or the items run out;
                // optJSONObject returns null past the end.
                while (columns < singleColumns && items.optJSONObject(itemIndex) != null) {
                    columns += ((JSONObject) items.opt(itemIndex)).optInt("colspan", 1);
                    // The item that overflows is not consumed, because itemIndex is not advanced.
                    // The loop ends and that item starts the next row. The gap is filled by an
                    // empty button whose colspan is what the row's items leave of singleColumns:
                    // 3 columns after a colspan-1 item gives a colspan-2 filler. An item wider
                    // than singleColumns is placed alone on its own row.
                    if (columns > singleColumns && buttons.length() > 0) {
                        try {
                            if (items.opt(itemIndex - 1) != null) { // Control de seguretat quest columnes indicades col·lapsen l'aplicació
                                JSONObject virtualButton = new JSONObject();
                                // Filler width is singleColumns minus the columns used before the
                                // overflowing item, which is why that item's colspan is added
                                // back.
                                virtualButton.put("colspan", singleColumns - columns + ((JSONObject) items.opt(itemIndex)).optInt("colspan", 1));
                                buttons.put(virtualButton);
                                // The overflowing item still needs a row, so the planned row count
                                // grows by one.
                                numRows++;
                            }


                        } catch (Exception e) {

                        }
                    } else {
                        // The item fits, or it is the first on its row, so it is placed and
                        // consumed.
                        buttons.put(items.optJSONObject(itemIndex));
                        itemIndex++;
                    }
                }

                if (columns < singleColumns && itemIndex > 0) {
                    // A short row is padded the same way, unless no item has been placed yet.
                    // JSONObject.put declares JSONException, hence the try.
                    try {
                        JSONObject virtualButton = new JSONObject();
                        virtualButton.put("colspan", singleColumns - columns);
                        buttons.put(virtualButton);
                    } catch (Exception e) {
                    }
                }

                // If items remain after the last planned row, one more row is planned. Together
                // with the increment above, the loop keeps going until every item is placed.
                if (row == numRows && items.optJSONObject(itemIndex) != null) {
                    numRows++;
                }

                // hasColspan is computed once for the whole component, so all its rows use the
                // same layout kind.
                if (!hasColspan) {
                    view.addView(builder.withoutColspan(buttons, marginHorizontal, marginVertical, buttonHeight, weight, gravity, singleColumns));
                } else {
                    view.addView(builder.withColspan(buttons, marginHorizontal, marginVertical, buttonHeight, singleColumns));

                }

            }
        }
    }

    /**
     * Resets the text cell's gravity, padding, text, colours and link from the component, so
     * nothing from a recycled cell survives.
     */
    private void configureTextComponent(JSONObject component, RecyclerView.ViewHolder viewHolder) {
        TextViewHolder layout = (TextViewHolder) viewHolder;
        TextView textView = layout.view;
        Markdown markdown;
        SpannableString text;
        JSONObject padding;
        int paddingHorizontal = BASE_PADDING, paddingVertical = BASE_PADDING;
        float fontSize;

        // Layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // An unknown "align" value leaves the gravity of the previous binding unchanged. A missing
        // "align" resets it to START.
        if (component.has("align")) {
            switch (component.optString("align")) {
                case "l":
                    textView.setGravity(Gravity.START);
                    break;
                case "c":
                    textView.setGravity(Gravity.CENTER);
                    break;
                case "r":
                    textView.setGravity(Gravity.END);
                    break;
            }
        } else {
            textView.setGravity(Gravity.START);
        }

        if (component.has("padding")) {
            padding = component.optJSONObject("padding");
            // The raw BASE_PADDING pixels plus the dp padding scaled by density. Horizontal 10 at
            // density 2 gives 15 + 20 = 35 px.
            paddingHorizontal = (int) (BASE_PADDING + padding.optInt("horizontal", 0) * getResources().getDisplayMetrics().density);
            paddingVertical = (int) (BASE_PADDING + padding.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
        }
        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        // Text
        markdown = new Markdown(component.optString("text"));
        text = markdown.getSpannable();
        // "fontSize" 0 or absent gives 1.0, 5 gives 1.5 and -5 gives 0.5 times the base size.
        fontSize = 1 + (float) component.optInt("fontSize", 0) / FONT_SIZE_FACTOR;
        // Covers the whole Markdown result, on top of any size spans the Markdown conversion
        // already set.
        text.setSpan(new RelativeSizeSpan(fontSize), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(text);

        // Color
        if (component.has("backgroundColor")) {
            textView.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundColor")));
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (component.has("color")) {
            textView.setTextColor(Color.iOSAlphaColor(component.optString("color")));
        } else {
            // Without an explicit "color", the app's theme styles the text instead.
            getAppFragment().getApp().getTheme().configureLayoutText(textView);
        }

        // Enllaç
        if (component.has("link")) {
            textView.setTag(component.optString("link"));
            textView.setOnClickListener(v -> getAppFragment().goToContent((String) v.getTag()));
            textView.setOnTouchListener(mTouchFeedbackListener);
        } else {
            textView.setOnClickListener(null);
            textView.setOnTouchListener(null);
        }

        // Fi
        textView.setLayoutParams(params);
    }

    /**
     * Configures a photo cell: an optional blurred background image with a loading placeholder,
     * either a plain colour or a tint, a title/subtitle text placed over it, a content description
     * and a link.
     */
    private void configurePhotoComponent(JSONObject component, RecyclerView.ViewHolder viewHolder) {
        PhotoViewHolder layout = (PhotoViewHolder) viewHolder;
        RelativeLayout view = layout.view;
        ImageView backgroundView = layout.imageViewBackground;
        TextView textView = layout.textView;
        View tintView = layout.tintView;

        // Tinta desaparegut
        tintView.setVisibility(View.GONE);

        // Si tenim media
        backgroundView.setVisibility(component.has("background") ? View.VISIBLE : View.GONE);

        if (component.has("background")) {
            // A recycled cell drops the plain colour of its previous item.
            view.setBackgroundColor(Color.TRANSPARENT);
            // Posicionament de la imatge
            if (component.has("backgroundHeight")) {
                // "backgroundHeight" is used as pixels, without density scaling.
                backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, component.optInt("backgroundHeight")));
            } else {
                backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                // Scale types apply only when no fixed height is given. "t", "m" and "b" all crop
                // to fill. Anything else fits the whole image, and adjustViewBounds lets the
                // view's height follow the image.
                switch (component.optString("backgroundPosition", "")) {
                    case "t":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case "m":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case "b":
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    default:
                        backgroundView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        backgroundView.setAdjustViewBounds(true);
                        break;
                }
            }

            // Carreguem la imatge
            if (component.has("backgroundImageSize")) {
                JSONObject size = component.optJSONObject("backgroundImageSize");
                // The placeholder is set first because it is stored in the holder's options
                // builder, which loadImage then builds for the request.
                layout.setLoadingImage(size.optInt("width", 0), size.optInt("height", 0), component.optString("backgroundAverageColor"));
                // Both calls receive the declared image size, so the placeholder and the requested
                // image share the same computed height.
                layout.loadImage(size.optInt("width", 0), size.optInt("height", 0), component.optString("background"), component.optInt("backgroundBlurRadius", 0));
            } else {
                // The builder lives in the holder, so without this a recycled cell would show the
                // previous item's placeholder.
                layout.clearLoadingImage();
            }
        } else {
            // The plain background colour applies only to cells without an image; a recycled cell
            // is reset to transparent.
            if (component.has("backgroundColor")) {
                view.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundColor")));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Color
        if (component.has("backgroundTintColor")) {
            // With an image, the tint colour becomes the container's background, replacing the
            // transparent one set above. Without an image, the separate tint view is shown in that
            // colour over the plain background.
            if (component.has("background")) {
                view.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundTintColor", "#00000000")));
                tintView.setVisibility(View.GONE);
            } else {
                tintView.setVisibility(View.VISIBLE);
                tintView.setBackgroundColor(Color.iOSAlphaColor(component.optString("backgroundTintColor", "#00000000")));
            }
        } else {
            tintView.setVisibility(View.GONE);
        }

        // Text
        SpannableString text;
        if (component.has("title") || component.has("subtitle")) {
            // A newline separates title and subtitle only when both exist and "textInline" is
            // false. Otherwise a space is used: a title-only "Hi" gives "Hi ", since optString
            // yields "" for the missing subtitle.
            String space = component.optBoolean("textInline", false) || !component.has("title") || !component.has("subtitle") ? " " : "\n";
            text = new SpannableString(component.optString("title") + space + component.optString("subtitle"));
            // The title range is bolded and enlarged 1.4 times. With no title, the range is empty.
            text.setSpan(new RelativeSizeSpan(1.4f), 0, component.optString("title").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, component.optString("title").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (component.has("title")) {
                // Relative size spans on the same range multiply, so "titleFontSize" 5 makes the
                // title 1.4 * 1.5 = 2.1 times the base size.
                text.setSpan(new RelativeSizeSpan(1 + (float) component.optInt("titleFontSize", 0) / FONT_SIZE_FACTOR), 0, component.optString("title").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (component.has("subtitle")) {
                // The subtitle range starts after the title and the separator. For "Hi" + "\n" +
                // "There", that is offsets 3 to 8.
                text.setSpan(new RelativeSizeSpan(1 + (float) component.optInt("subtitleFontSize", 0) / FONT_SIZE_FACTOR), component.optString("title").length() + space.length(), component.optString("title").length() + space.length() + component.optString("subtitle").length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } else {
            text = new SpannableString("");
        }
        // The JSON key names are passed in so the same helper serves this cell's "text…" keys and
        // the map's "title…" keys.
        configureTextView(textView, component, backgroundView, text, "textColor", "textBackgroundColor", "textPosition", "textAlign", "textMargin", "textPadding");

        // Descripció
        if (component.has("hint")) {
            view.setContentDescription(component.optString("hint"));
        }

        // Enllaç
        if (component.has("link")) {
            // The link goes into the view's tag, and the listener reads it back from the clicked
            // view.
            view.setTag(component.optString("link"));
            view.setOnClickListener(v -> getAppFragment().goToContent((String) v.getTag()));
            view.setOnTouchListener(mTouchFeedbackListener);
        } else {
            view.setOnClickListener(null);
            view.setOnTouchListener(null);
        }
    }

    /**
     * Sets the separator's height from "height" in dp (0 when absent), its margins and its colour.
     * Each value is reset when absent, so recycled separators take nothing from their previous
     * item.
     */
    private void configureSeparatorComponent(JSONObject component, RecyclerView.ViewHolder viewHolder) {
        SeparatorViewHolder layout = (SeparatorViewHolder) viewHolder;
        JSONObject margins;
        int marginHorizontal = 0, marginVertical = 0;

        // Layout
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (component.optInt("height") * getResources().getDisplayMetrics().density));
        // Separació
        if (component.has("margin")) {
            margins = component.optJSONObject("margin");
            marginHorizontal = (int) (margins.optInt("horizontal", 0) * getResources().getDisplayMetrics().density);
            marginVertical = (int) (margins.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
            layoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        // Color
        if (component.has("color")) {
            layout.view.setBackgroundColor(Color.iOSAlphaColor(component.optString("color")));
        } else {
            layout.view.setBackgroundColor(Color.TRANSPARENT);
        }
        layout.view.setLayoutParams(layoutParams);
    }

    /**
     * Sizes and spaces the map cell, feeds the component to the holder's Map and sets up the
     * optional title over it.
     */
    private void configureMapComponent(JSONObject component, RecyclerView.ViewHolder viewHolder) {
        MapViewHolder layout = (MapViewHolder) viewHolder;
        RelativeLayout view = layout.view;
        TextView textView = layout.textView;
        Map map = layout.map;

        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Altura: "size" wins; an explicit "height" is used without it, and 100 dp with neither.
        String size = component.optString("size", component.has("height") ? null : "");
        if (size != null) {
            // With "height" present and "size" absent, size is null and the explicit height is
            // used. With neither, size is "" and the default 100 applies.
            switch (size) {
                case "l":
                    height = 320;
                    break;
                case "m":
                    height = 200;
                    break;
                default:
                    height = 100;
            }
        } else if (component.has("height")) {
            height = component.optInt("height");
        }
        // Compound assignment narrows the float product back to int: 200 dp at density 2.5 gives
        // 500 px.
        height *= getResources().getDisplayMetrics().density;

        // Layout
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // Separació
        if (component.has("margin")) {
            JSONObject margin = component.optJSONObject("margin");
            int marginHorizontal = (int) (margin.optInt("horizontal", 0) * getResources().getDisplayMetrics().density);
            int marginVertical = (int) (margin.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
            layoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        view.setLayoutParams(layoutParams);

        // Mapa
        map.initWithData(component, getAppFragment());
        map.update();

        // Títol
        textView.setVisibility(component.has("title") ? View.VISIBLE : View.GONE);
        SpannableString text = new SpannableString(component.optString("title"));
        text.setSpan(new RelativeSizeSpan(1 + (float) component.optInt("titleFontSize", 0) / FONT_SIZE_FACTOR), 0, component.optString("title").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        configureTextView(textView, component, view, text, "titleColor", "titleBackgroundColor", "titlePosition", "titleAlign", "titleMargin", "titlePadding");
    }

    /**
     * Applies position, alignment, margin, padding, text and colours to a TextView placed inside a
     * RelativeLayout, reading each setting from the component under the key name passed in. A key
     * that is absent resets that setting, with the exception of position.
     */
    private void configureTextView(TextView textView, JSONObject component, View backgroundView, SpannableString text, String textColor, String textBackgroundColor, String textPosition, String textAlign, String textMargin, String textPadding) {
        // Layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Posició
        if (backgroundView != null && component.has(textPosition)) {
            switch (component.optString(textPosition)) {
                case "t":
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    break;
                case "m":
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    break;
                case "b":
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundView.getId());
                    break;
            }
        }
        // Alineació
        if (component.has(textAlign)) {
            switch (component.optString(textAlign)) {
                case "l":
                    textView.setGravity(Gravity.START);
                    break;
                case "c":
                    textView.setGravity(Gravity.CENTER);
                    break;
                case "r":
                    textView.setGravity(Gravity.END);
                    break;
            }
        } else {
            textView.setGravity(Gravity.START);
        }
        // Separació
        if (component.has(textMargin)) {
            JSONObject margin = component.optJSONObject(textMargin);
            int marginHorizontal = (int) (margin.optInt("horizontal", 0) * getResources().getDisplayMetrics().density);
            int marginVertical = (int) (margin.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
            params.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        // Starts from the raw BASE_PADDING and adds the JSON padding in dp. Vertical 4 at density
        // 3 gives 15 + 12 = 27 px.
        int paddingHorizontal = BASE_PADDING, paddingVertical = BASE_PADDING;
        if (component.has(textPadding)) {
            JSONObject padding = component.optJSONObject(textPadding);
            paddingHorizontal += (int) (padding.optInt("horizontal", 0) * getResources().getDisplayMetrics().density);
            paddingVertical += (int) (padding.optInt("vertical", 0) * getResources().getDisplayMetrics().density);
        }
        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        // Text
        textView.setText(text);
        // Color
        if (component.has(textBackgroundColor)) {
            textView.setBackgroundColor(Color.iOSAlphaColor(component.optString(textBackgroundColor)));
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (component.has(textColor)) {
            textView.setTextColor(Color.iOSAlphaColor(component.optString(textColor)));
        } else {
            // Without an explicit colour key, the app's theme styles the text.
            getAppFragment().getApp().getTheme().configureLayoutText(textView);
        }
        // Fi
        textView.setLayoutParams(params);
    }

    /*
        ViewHolders
     */
    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        /**
         * The separator's coloured frame, whose height, margins and colour are set on each bind.
         */
        FrameLayout view;

        SeparatorViewHolder(View v) {
            super(v);
            view = (FrameLayout) v.findViewById(R.id.layoutSeparator);
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout view;
        TextView textView;
        ImageView imageViewBackground;
        View tintView;
        /**
         * The current loading placeholder, kept so it can be recycled when the next one replaces
         * it.
         */
        private Bitmap placeholderBitmap;
        /**
         * Per-holder options: the loading image set on it carries over to the following loads
         * until it is replaced or cleared.
         */
        private DisplayImageOptions.Builder displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);

        PhotoViewHolder(View v) {
            super(v);
            view = (RelativeLayout) v.findViewById(R.id.layoutPhoto);
            textView = (TextView) v.findViewById(R.id.textView);
            imageViewBackground = (ImageView) v.findViewById(R.id.imageViewBackground);
            tintView = v.findViewById(R.id.tintView);
        }

        /**
         * Prepara la imatge a mostrar mentre es carrega amb un color plà
         */
        public void setLoadingImage(int width, int height, String averageColor) {
            // Frees the previous placeholder's pixels before a new one is created for this bind.
            if (placeholderBitmap != null) {
                placeholderBitmap.recycle();
            }

            int imageWidth = getResources().getDisplayMetrics().widthPixels;
            // Full screen width, with the height taken from the declared aspect ratio. An 800x600
            // image on a 1080 px screen gives 1080 * 600 / 800 = 810 px.
            int imageHeight = imageWidth * height / width;

            // An odd height is lowered by one, the same rounding loadImage applies, so the
            // placeholder matches the requested image.
            if (imageHeight % 2 != 0) {
                imageHeight--;
            }

            placeholderBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
            placeholderBitmap.eraseColor(Color.iOSAlphaColor(averageColor));

            displayImageOptions.showImageOnLoading(new BitmapDrawable(getResources(), placeholderBitmap));
        }

        /**
         * Carrega una imatge en el fons de la cel·la
         */
        public void loadImage(int width, int height, String background, int backgroundBlurRadius) {
            int imageWidth = getResources().getDisplayMetrics().widthPixels;
            int imageHeight = imageWidth * height / width;

            // Arrodonim l'alçada a un número parell
            if (imageHeight % 2 != 0) {
                imageHeight--;
            }

            // The request path carries the image key, blur radius, width and height, so the server
            // returns an image blurred and sized for this cell.
            ImageLoader.getInstance()
                    .displayImage(Server.SERVER_APP_URL + "resource/image_custom_blur/" + background + "/" + backgroundBlurRadius + "/" + imageWidth + "/" + imageHeight, imageViewBackground, displayImageOptions.build());
        }

        /**
         * Neteja la imatge que es mostrava mentre es carregava
         */
        public void clearLoadingImage() {
            // Clears the loading image left by an earlier bind, for items that declare no image
            // size.
            displayImageOptions.showImageOnLoading(null);
        }
    }

    private class TextViewHolder extends RecyclerView.ViewHolder {
        TextView view;

        TextViewHolder(View v) {
            super(v);
            view = (TextView) v.findViewById(R.id.textView);
        }
    }

    private class ButtonsViewHolder extends RecyclerView.ViewHolder {
        LinearLayout view;

        ButtonsViewHolder(View v) {
            super(v);
            view = (LinearLayout) v.findViewById(R.id.layoutButtons);
        }
    }

    private class MapViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout view;
        TextView textView;
        FrameLayout mapView;
        com.google.android.gms.maps.MapFragment mapFragment;
        Map map;

        /**
         * Each map holder creates its own MapFragment in the cell's mapView container and
         * registers a Map helper in mMaps, so the fragment's lifecycle methods reach it.
         */
        MapViewHolder(View v) {
            super(v);
            view = (RelativeLayout) v.findViewById(R.id.layoutMap);
            textView = (TextView) v.findViewById(R.id.textView);
            mapView = (FrameLayout) v.findViewById(R.id.mapView);

            // Afegim un mapa nou
            mapFragment = com.google.android.gms.maps.MapFragment.newInstance();
            // Uses the fragment's own FragmentManager, which is also the one onDestroyView uses to
            // remove these map fragments.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapView, mapFragment);
            // commit is asynchronous, so the MapFragment is attached some time after this
            // constructor returns.
            fragmentTransaction.commit();

            map = new Map(getActivity(), mapFragment, getAppFragment());
            mMaps.add(map);
        }
    }

    /*
        FragmentFactory.ContentFragment
     */
    @Override
    public Boolean createNavigableFragment() {
        // Always true for this fragment type.
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {

    }
}

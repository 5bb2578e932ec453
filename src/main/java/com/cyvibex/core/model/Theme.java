/*
 * Applies a colour scheme, loaded from a JSON raw resource, to Android views, the status bar, the
 * toolbar and HTML templates. A constructor picks the scheme name, either from the brightness of a
 * colour or from app info. configure then loads the dark, light or automatic resource, deep-merges
 * any app-supplied overrides over it, and colours the status bar and toolbar. The configure*
 * methods look up colours by dotted paths such as "contents.contactForm.labelFontColor" through
 * getColor and getHtmlRGB. Both rely on getValue, which walks the nested JSON in mTheme and turns
 * arrays of derived-colour rules into hex strings that it writes back into the loaded scheme.
 */
package com.cyvibex.core.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvibex.core.R;
import com.cyvibex.core.fragments.ContactFragment;
import com.cyvibex.core.helper.RowListViewHolder;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.tools.Color;

import java.io.InputStream;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Theme {

    /**
     * Colour used for the status bar and toolbar; in the automatic scheme it comes from the scheme
     * name rather than from the caller.
     */
    private int mAppColor;
    /**
     * Parsed scheme with nested sections such as "basics" and "contents"; set to null when the
     * resource is not valid JSON.
     */
    private JSONObject mTheme;
    /**
     * Either THEME_DARK, THEME_LIGHT or, for the automatic scheme, a colour string that
     * Color.parseColor reads.
     */
    private String mThemeName = null;

    public static final String THEME_DARK = "DarkColors";
    public static final String THEME_LIGHT = "LightColors";

    public Theme(MainActivityInterface mainInterface, int appColor) {

        // Bright app colours get the light scheme and dark ones the dark scheme, with no scheme
        // overrides.
        boolean brightColor = Color.isBrightColor(appColor);
        String theme;
        if (brightColor)
            theme = THEME_LIGHT;
        else
            theme = THEME_DARK;
        configure(mainInterface, appColor, theme, null);

    }

    /**
     * Without app info the light scheme is used with white as the app colour.
     */
    public Theme(MainActivityInterface mainInterface, App appInfo) {

        // The app's theme id becomes the scheme name, and its theme scheme, if any, is merged over
        // the loaded resource.
        if (appInfo != null)
            configure(mainInterface, Color.parseColor(appInfo.getLogoAverageColor()), appInfo.getThemeId(), appInfo.getThemeScheme());
        else
            configure(mainInterface, Color.WHITE, THEME_LIGHT, null);

    }

    private void configure(MainActivityInterface mainInterface, int color, final String theme, JSONObject scheme) {
        mAppColor = color;
        mThemeName = theme;
        
        // Any name other than the two constants selects the automatic resource and is then parsed
        // as a colour.
        switch (mThemeName) {
            case THEME_DARK:
                loadTheme((Activity)mainInterface, R.raw.dark_colors);
                break;
            case THEME_LIGHT:
                loadTheme((Activity)mainInterface, R.raw.lights_colors);
                break;
            default:
                loadTheme((Activity)mainInterface, R.raw.automatic);
                // For example, a theme id of "#3366CC" makes that the app colour, replacing the
                // logo average colour passed in.
                mAppColor = Color.parseColor(mThemeName);
                break;
        }

        // Overrides are merged key by key into nested sections, so a scheme of
        // {"basics":{"backgroundColor":...}} replaces only that key and keeps the rest of
        // "basics".
        if (scheme != null)
            mTheme = Tools.mergeJsonObjects(mTheme, scheme);

        // Window.setStatusBarColor exists from API 21, and the window only paints the status bar
        // colour when it draws the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((Activity)mainInterface).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mAppColor);
        }

        Toolbar toolbar = mainInterface.getToolbar();
        if (toolbar != null) {
            // The toolbar and its drawing cache share one colour, derived from the app colour
            // through adjustAlpha with a factor of 0.6.
            int actionBarColor = Color.adjustAlpha(mAppColor, 0.6f);
            toolbar.setBackgroundColor(actionBarColor);

            toolbar.setDrawingCacheBackgroundColor(actionBarColor);
        }

    }

    public void configureRootView(View rootView) {
        rootView.setBackgroundColor(getColor("basics.backgroundColor"));
    }

    public void configureInfoView(View rootView, ImageView rightView) {
        rootView.setBackgroundColor(getColor("contents.detailList.cell.separatorColor"));
        rightView.setBackgroundColor(getColor("contents.detailList.cell.separatorColor"));
    }

    @SuppressWarnings("deprecation")
    public void configureDetailListRow(RowListViewHolder holder) {
        // The row layout must contain a view with id containerView, or the padding calls fail.
        View containerView = holder.view.findViewById(R.id.containerView);
        
        // Header rows and cells read different sections of the scheme; the padding values are raw
        // pixels.
        if (holder.isHeader) {
            holder.view.setBackgroundColor(getColor("contents.detailList.header.backgroundColor"));
            holder.textViewTitle.setTextColor(getColor("contents.detailList.header.titleFontColor"));
            holder.textViewTitle.setShadowLayer(1, 0, 0, getColor("contents.detailList.header.titleFontShadowColor"));
            containerView.setPadding(10, 2, 10, 2);
        }
        else {
            
            holder.textViewTitle.setTextColor(getColor("contents.detailList.cell.titleFontColor"));
            holder.textViewTitle.setShadowLayer(.5f, 0, 0, getColor("contents.detailList.cell.titleFontShadowColor"));

            holder.textViewDescription.setTextColor(getColor("contents.detailList.cell.subtitleFontColor"));
            holder.textViewDescription.setShadowLayer(.5f, 0, 0, getColor("contents.detailList.cell.subtitleFontShadowColor"));

            holder.textViewTag.setTextColor(getColor("contents.detailList.cell.badgeFontColor"));
            holder.textViewTag.setShadowLayer(.5f, 0, 0, getColor("contents.detailList.cell.badgeBorderColor"));

            // The tag background is tinted with the subtitle colour and set back on the view,
            // using setBackground from API 16 and the older setter below it.
            Drawable tagBackground = holder.textViewTag.getBackground();
            tagBackground.setColorFilter(getColor("contents.detailList.cell.subtitleFontColor"), PorterDuff.Mode.SRC_ATOP);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                holder.textViewTag.setBackgroundDrawable(tagBackground);
            else
                holder.textViewTag.setBackground(tagBackground);

            holder.separator.setBackgroundColor(getColor("contents.detailList.cell.separatorColor"));

            containerView.setPadding(10, 10, 10, 10);

            // The link image must already hold a drawable, which is tinted with the chevron
            // colour.
            Drawable linkBackground = holder.imageViewLink.getDrawable();
            linkBackground.setColorFilter(getColor("contents.detailList.cell.chevronTintColor"), PorterDuff.Mode.SRC_ATOP);

            holder.view.setBackgroundColor(getColor("contents.detailList.cell.backgroundColor"));
        }
    }

    public void configureContactFormSeparator(View view) {
        view.setBackgroundColor(getColor("contents.contactForm.separatorLineColor"));
    }

    public void configureContactTitle(TextView textViewTitle, TextView textViewSubtitle) {
        textViewTitle.setTextColor(getColor("contents.contact.titleFontColor"));
        textViewSubtitle.setTextColor(getColor("contents.contact.subtitleFontColor"));
    }

    public void configureContactFormLabel(TextView textViewLabel) {
        textViewLabel.setTextColor(getColor("contents.contactForm.labelFontColor"));
    }

    public void configureContactFormHint(TextView textViewHint) {
        textViewHint.setTextColor(getColor("contents.contactForm.hintFontColor"));
        textViewHint.setShadowLayer(1, 0, 0, getColor("contents.contactForm.hintFontShadowColor"));
    }

    public void configureContactRow(ContactFragment.ViewHolder viewHolder) {
        viewHolder.textViewTitle.setTextColor(getColor("contents.contact.headTextFontColor"));
        viewHolder.textViewValue.setTextColor(getColor("contents.contact.textFontColor"));
    }

    @SuppressWarnings("deprecation")
    public void configureContactFormEditText(EditText editText) {
        Drawable drawable = editText.getBackground();
        drawable.setColorFilter(getColor("contents.contactForm.textBoxBorderColor"), PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            editText.setBackgroundDrawable(drawable);
        else
            editText.setBackground(drawable);

    }

    public void configureContactFormButton(TextView textView) {
        int color = getColor("contents.contactForm.labelFontColor");
        textView.setTextColor(color);

        // Index 0 of getCompoundDrawables is the left drawable; the view must have one, since the
        // filter is applied without a null check.
        Drawable drawable = textView.getCompoundDrawables()[0];
        drawable.setColorFilter(getColor("contents.contactForm.labelFontColor"), PorterDuff.Mode.SRC_ATOP);
    }

    @SuppressWarnings("deprecation")
    public void configureContactCheckbox(CheckBox checkBox) {
        int color = getColor("contents.contactForm.labelFontColor");
        checkBox.setTextColor(color);

        // setButtonTintList exists from API 21; giving both states the same colour makes the box
        // look the same checked or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorStateList[][] = new int[][] {
                    new int[] {
                            android.R.attr.state_checked}, // checked
                    new int[] {
                            -android.R.attr.state_checked} // unchecked

            };

            int colorStateListArray[] = new int[] {color, color};

            checkBox.setButtonTintList(new ColorStateList(colorStateList, colorStateListArray));
        }
    }

    @SuppressWarnings("deprecation")
    public void configureContactFormSpinner(Spinner spinner) {
        Drawable drawable = spinner.getBackground();
        drawable.setColorFilter(getColor("contents.contactForm.textBoxBorderColor"), PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            spinner.setBackgroundDrawable(drawable);
        else
            spinner.setBackground(drawable);
    }

    @SuppressWarnings("deprecation")
    public void configureContactFormSubmit(Button button) {
        button.setTextColor(getColor("contents.contactForm.submitButtonFontColor"));
    }

    public void configureLinkButtons(LinearLayout layout, App app) {
        String color = app.getLogoAverageColor();
        // An empty average colour leaves the layout's background unchanged.
        if (!color.isEmpty()) {
            layout.setBackgroundColor(Color.parseColor(color));
        }
    }

    public String configureTextHtml(String html)
    {
        // The placeholder gets a "#RRGGBB" value with any alpha removed.
        return html.replace("%@(fontColor)", getHtmlRGB("basics.commonFontColor"));
    }

    public String configureFeedDetailHtml(String html, App app) {
        return html.replace("%@(linksColor)", getHtmlRGB("contents.feedDetail.linksColor"))
                .replace("%@(titleColor)", getHtmlRGB("contents.feedDetail.titleColor"))
                .replace("%@(titleShadowColor)", getHtmlRGB("contents.feedDetail.titleShadowColor"))
                .replace("%@(dateColor)", getHtmlRGB("contents.feedDetail.dateColor"))
                .replace("%@(textColor)", getHtmlRGB("contents.feedDetail.textColor"))
                .replace("%@(average_color)", app.getLogoAverageColor());
    }

    public void configureLayoutText(TextView textView) {
        textView.setTextColor(getColor("basics.commonFontColor"));
    }

    public void configurePdf(View controlFragLayout, TextView controlOff, View controlFragRoot) {
        controlFragLayout.setBackgroundColor(getColor("basics.backgroundColor"));
        controlOff.setTextColor(getColor("basics.commonFontColor"));
        controlFragRoot.setBackgroundColor(getColor("basics.backgroundColor"));
    }

    public int getColorForTrack(final int index) {
        // For example, index 3 reads trackColor3, while index 10 or above falls back to
        // trackColor0.
        return (index < 10) ? getColor("contents.map.trackColor" + index) : getColor("contents.map.trackColor0");
    }

    @Override
    public String toString() {
        // For example, an automatic theme named "#3366CC" prints as "3366CC".
        return mThemeName.replace("#","");
    }

    /* Private methods */

    private void loadTheme(Context context, int file) {
        // The "\\A" delimiter makes the whole resource one token. An empty resource leaves mTheme
        // unchanged, and invalid JSON makes every later lookup return "".
        InputStream inputStream = context.getResources().openRawResource(file);
        Scanner s = new Scanner(inputStream, "utf-8").useDelimiter("\\A");
        if (s.hasNext()) {
            final String theme = s.next();
            try {
                mTheme = new JSONObject(theme);
            } catch (JSONException e) {
                mTheme = null;
            }
        }
        // Closing the Scanner also closes the resource stream it wraps.
        s.close();
    }

    private int getColor(final String settings) {
        // getValue returns bare hex digits, so the "#" is added before parsing.
        return Color.parseColor("#" + getValue(settings));
    }

    private String getHtmlRGB(final String settings) {
        String value = getValue(settings);
        // An eight-character value from getValue is AARRGGBB, so the alpha pair is dropped; for
        // example, "80112233" gives "#112233".
        if (value.length() == 8)
            return "#" + value.substring(2, 8);
        return "#" + value.substring(0, 6);
    }

    /**
     * Resolves a dotted path to bare hex digits. A string is reordered from RRGGBBAA to AARRGGBB,
     * and an array is computed into a colour. A missing section gives "", a value of another type
     * gives "00FFFFFF", and any exception gives "FFFFFF".
     */
    private String getValue(final String settings) {
        StringTokenizer tokens = new StringTokenizer(settings, ".");
        JSONObject theme = mTheme;

        // select theme sections
        String value;
        // Every token except the last selects a nested section; once a section is missing, theme
        // stays null and the lookup ends with "".
        while (tokens.countTokens() > 1) {
            final String next = tokens.nextToken();
            if (theme != null) {
                theme = theme.optJSONObject(next);
            }
        }

        try {
            if (theme != null) {
                String property = tokens.nextToken();
                Object object = theme.get(property);
                if (object instanceof String) {
                    value = (String)object;
                    // Moves the trailing alpha pair to the front; for example, "11223380" becomes
                    // "80112233".
                    if (value.length() == 8) {
                        String alpha = value.substring(6, 8);
                        value = alpha + value.substring(0, 6);
                    }
                    value = value.replace("#","");
                }
                else if (object instanceof JSONArray) {
                    JSONArray colorArray = (JSONArray) object;
                    int color = Color.WHITE;
                    float alphaFactor = 1;
                    switch (colorArray.length()) {
                        case 2:
                        case 3:
                            // Element 1 is itself a dotted path, resolved recursively through
                            // getColor. Element 2, 1 when absent, is the alpha factor.
                            color = Color.contrastForColor(getColor(colorArray.getString(1)));
                            alphaFactor = (float)colorArray.optDouble(2, 1);
                            break;
                        // Four elements adjust the colour parsed from the scheme name, passing
                        // elements 2, 1 and 0 in reverse order to Color.change, with element 3 as
                        // the alpha factor.
                        case 4:
                            color = Color.change(Color.parseColor(mThemeName),
                                    (float) colorArray.getDouble(2),
                                    (float) colorArray.getDouble(1),
                                    (float) colorArray.getDouble(0));
                            alphaFactor = (float)colorArray.getDouble(3);
                            break;
                    }
                    // Other array lengths still pass here, with white and factor 1.
                    color = Color.adjustAlpha(color, alphaFactor);
                    value = Color.hexColor(color);
                    // The computed string replaces the array in the scheme, so later lookups of
                    // the same path take the string branch.
                    theme.put(property, value);
                }
                else
                    value = "00FFFFFF";
            }
            else
                value = "";
        }
        catch (Exception e) {
            // Also reached when the property is absent, since JSONObject.get throws for a missing
            // key.
            value = "FFFFFF";
        }

        return value;
    }

}

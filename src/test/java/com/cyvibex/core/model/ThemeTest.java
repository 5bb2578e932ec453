/*
 * Checks how Theme chooses and applies a colour scheme, on an AppActivity built by Robolectric.
 * theme() builds a Theme from App JSON with a theme name and an optional themeScheme. background()
 * applies it to a new View and reads the ColorDrawable colour, and fontColor() expands
 * %@(fontColor) in an HTML template.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.cyvibex.core.activity.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private AppActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private Theme theme(String name, String scheme) {
        // scheme is spliced in as raw JSON text, or left out when null.
        return new Theme(mActivity, new App("{\"publicId\":\"t\",\"logoAverageColor\":\"#3366CC\",\"theme\":\"" + name + "\""
                + (scheme == null ? "" : ",\"themeScheme\":" + scheme) + "}"));
    }

    private int background(Theme theme) {
        View view = new View(mActivity);
        theme.configureRootView(view);
        // Throws ClassCastException if configureRootView left a background that is not a
        // ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private String fontColor(Theme theme) {
        return theme.configureTextHtml("%@(fontColor)");
    }

    @Test
    public void schemeFollowsAppColourOrName() {
        // From a colour alone, green gives a white background and red the dark one; a null app
        // gives white too.
        assertEquals(0xFFFFFFFF, background(new Theme(mActivity, 0xFF00FF00)));
        assertEquals(0xFF1E1E1E, background(new Theme(mActivity, 0xFFC62828)));
        assertEquals(0xFFFFFFFF, background(new Theme(mActivity, (App) null)));
        Theme dark = theme("DarkColors", null);
        assertEquals(0xFF1E1E1E, background(dark));
        assertEquals("#EEEEEE", fontColor(dark));
        assertEquals(0xFFEF5350, dark.getColorForTrack(12));
        assertEquals(0xFFFFA726, dark.getColorForTrack(3));
        assertEquals("#222222", fontColor(theme("LightColors", null)));
        // an app without logoAverageColor takes #202020
        assertEquals("#202020", new App("{\"theme\":\"DarkColors\"}").getLogoAverageColor());
        assertEquals(0xFF1E1E1E, background(new Theme(mActivity, new App("{\"theme\":\"DarkColors\"}"))));
    }

    @Test
    public void colourNameLoadsAutomaticSchemeOnThatColour() {
        Theme auto = theme("#0000CC", null);
        // Naming a colour also sets the activity's status bar to that colour.
        assertEquals(0xFF0000CC, mActivity.getWindow().getStatusBarColor());
        assertEquals(0xFF00003D, background(auto));
        assertEquals(0xFF00003D, background(auto));
        assertEquals("#FFFFFF", fontColor(auto));
    }

    @Test
    public void schemeValuesOverrideTheFile() {
        Theme plain = theme("DarkColors", "{\"basics\":{\"backgroundColor\":\"11223380\",\"commonFontColor\":\"#123456\"},"
                + "\"contents\":{\"feedDetail\":{\"linksColor\":\"AABBCC40\"}}}");
        // Scheme colours without # are read with alpha last, so 11223380 gives 0x80112233; in
        // HTML, AABBCC40 prints as #AABBCC without its alpha.
        assertEquals(0x80112233, background(plain));
        assertEquals("#123456", fontColor(plain));
        App app = new App("{\"logoAverageColor\":\"#3366CC\"}");
        // dateColor is not in the scheme, so it keeps #AAAAAA from the theme, and average_color is
        // the logoAverageColor of the app passed in.
        assertEquals("#AABBCC #AAAAAA #3366CC", plain.configureFeedDetailHtml("%@(linksColor) %@(dateColor) %@(average_color)", app));

        Theme arrays = theme("DarkColors", "{\"basics\":{\"backgroundColor\":[0,\"basics.none\",1],"
                + "\"commonFontColor\":[0,\"contents.detailList.cell.backgroundColor\",1]},"
                + "\"contents\":{\"feedDetail\":{\"linksColor\":[0,\"contents.contactForm.textBoxBorderColor\"]}}}");
        // Array values that name other scheme paths resolve to the colours asserted here.
        assertEquals(0xFF888888, background(arrays));
        assertEquals("#FFFFFF", fontColor(arrays));
        assertEquals("#888888", arrays.configureFeedDetailHtml("%@(linksColor)", app));

        // On the automatic scheme of #0000CC, a four-number array gives 0xFF00CC00, which is what
        // ColorTest expects of Color.change with 0.5, 1, 1 on that colour.
        assertEquals(0xFF00CC00, background(theme("#0000CC", "{\"basics\":{\"backgroundColor\":[1,1,0.5,1]}}")));
        // an object over the file's plain value replaces it, and the keys after it still merge
        assertEquals("#123456", fontColor(theme("DarkColors", "{\"basics\":{\"backgroundColor\":{},\"commonFontColor\":\"#123456\"}}")));
    }
}

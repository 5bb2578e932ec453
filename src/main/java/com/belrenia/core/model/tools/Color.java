/*
 * Static color helpers that extend the platform Color class: they turn color strings into
 * drawables, test whether a color is bright, shift a color's hue, saturation or brightness, choose
 * a contrasting text color, and format or fade a color. The String overloads treat null or empty
 * input as a fixed fallback, and otherwise parse the string and pass the value to the int
 * overload. All hue, saturation and brightness changes go through change().
 */
package com.belrenia.core.model.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class Color extends android.graphics.Color {

    public static Drawable StringToDrawable(String color){

        // A null or empty string becomes opaque black, so the caller always gets a drawable.
        if (color ==null || color.isEmpty()){
            color="#000000";
        }
        return new ColorDrawable(Color.parseColor(color));
    }

    /**
     * Fully transparent counts as bright. Otherwise a weighted RGB length is compared with 180.
     * White gives sqrt(255²·1.0)=255, which is bright. Pure red gives about 125, which is not
     * bright. Pure green gives about 211, which is bright.
     */
    public static boolean isBrightColor(int color) {
        boolean isBrightColor = false;
        if (Color.TRANSPARENT == color) {
            isBrightColor = true;
        } else {
            int[] rgb = {red(color), green(color), blue(color)};

            int brightness = (int) Math.sqrt(
                    rgb[0] * rgb[0] * .241 +
                            rgb[1] * rgb[1] * .691 +
                            rgb[2] * rgb[2] * .068);
            // color is light
            if (brightness >= 180)
                isBrightColor = true;

        }
        return isBrightColor;
    }

    public static boolean isBrightColor(String sColor) {
        boolean isBright=false;

        // Null or empty input counts as not bright, so no exception comes from parsing it.
        if (sColor!=null && sColor.isEmpty()==false) {


            int color=Color.parseColor(sColor);
            isBright=isBrightColor(color);

        }
        return isBright;
    }

    /**
     * Scales only the HSV value by 1.7 and caps it at 1. A value of 0.5 becomes 0.85, and 0.8
     * becomes 1.
     */
    public static int brighter(int c) {
        return Color.change(c,1,1,1.7f);
    }

    public static int brighter(String sColor){

        int color=Color.parseColor("#000000");
        // Null or empty input returns black, which is not brightened.
        if (sColor!=null && sColor.isEmpty()==false){
            color = Color.parseColor(sColor);
            color = brighter(color);

        }
        return color;
    }

    /**
     * Scales the HSV value by 0.7, so a value of 0.5 becomes 0.35.
     */
    public static int darker(int c){
        return Color.change(c,1,1,0.7f);
    }

    public static int darker(String sColor){

        int color=Color.parseColor("#000000");
        if (sColor!=null && sColor.isEmpty()==false){
            color = Color.parseColor(sColor);
            color = darker(color);

        }
        return color;
    }


    /**
     * Each factor multiplies one HSV channel, and the result is clamped to 0..1. Hue is first
     * changed to the 0..1 range. For example, hue 200° with HF 0.5 gives 0.556·0.5, which is 100°.
     */
    public static int change(int pColor, float HF, float SF, float BF) {

        float[] hsv = new float[3];
        Color.colorToHSV(pColor, hsv);

        float H = hsv[0] / 360f;
        float S = hsv[1];
        float B = hsv[2];

        H = H * HF;
                if (H > 1) {
                    H = 1f;
                } else if (H < 0) {
                    H = 0;
                }
        B = B * BF;
                if (B > 1) {
                    B = 1f;
                } else if (B < 0) {
                    B = 0;
                }
        S = S * SF;
                if (S > 1) {
                    S = 1f;
                } else if (S < 0) {
                    S = 0;
                }

        hsv[0] = H * 360f;
        hsv[1] = S;
        hsv[2] = B;
        return Color.HSVToColor(hsv);

    }

    /**
     * The order of the checks matters. Near-white colors with low saturation get gray. Brighter
     * colors with saturation from 0.1 up to 0.15 get dark gray. Those from 0.15 up to 0.25 keep
     * the color with half the hue. Everything else gets white.
     */
    public static int contrastForColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        float saturation = hsv[1];
        float brightness = hsv[2];
        if ((brightness > 0.9f && saturation < 0.1f) ||
                (brightness > 0.85f && saturation < 0.01f)) {

            return Color.GRAY;

        } else if (brightness > 0.99f && saturation < 0.15f) {
            return Color.DKGRAY;
        } else if (brightness > 0.99f && saturation < 0.25f) {
            return Color.change(color, 0.5f, 1, 1);

        } else {
            return Color.WHITE;
        }

    }

    /**
     * Masks off alpha, so 0x80FF0000 gives "FF0000", with no leading '#'.
     */
    public static String hexColor(int color){

        return String.format("%06X", (0xFFFFFF & color));
    }

    /**
     * Scales only alpha. Alpha 255 with factor 0.5 gives round(127.5)=128.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }


}

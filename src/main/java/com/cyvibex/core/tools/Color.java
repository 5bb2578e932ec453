package com.cyvibex.core.tools;

/**
 * The showcase core's colour helpers: those of the incidence module, plus colours written the iOS
 * way.
 */
public class Color extends com.belrenia.core.model.tools.Color {

    /**
     * Reads "#RRGGBB" or "#RRGGBBAA", alpha last, e.g. "#FF000080" gives 0x80FF0000.
     */
    public static int iOSAlphaColor(String color) {
        String hex = color.replace("#", "");
        if (hex.length() == 8) {
            hex = hex.substring(6, 8) + hex.substring(0, 6);
        }
        return parseColor("#" + hex);
    }
}

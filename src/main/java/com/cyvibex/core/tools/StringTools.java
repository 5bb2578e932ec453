/*
 * Strips diacritics by decomposing each accented letter into its base letter plus combining marks,
 * then deleting every run of those marks.
 */
package com.cyvibex.core.tools;

import java.text.Normalizer;

public class StringTools {

    /**
     * "Café Ñu" gives "Cafe Nu".
     */
    public static String removeAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}

/*
 * Checks that Markdown turns inline markup into text without its markers and with character
 * styles. The styles helper reduces the spans on each character to sorted letters, so one expected
 * string per index describes the whole result.
 */
package com.cyvibex.core.components;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkdownTest {

    /** The styles on the character at that index, e.g. "bi" for bold italic, "m" for monospace. */
    private static String styles(Spanned text, int at) {
        StringBuilder s = new StringBuilder();
        // Only spans covering [at, at+1) count. A StyleSpan counts as "b" when its style is BOLD
        // and "i" otherwise; a TypefaceSpan that is not monospace counts as "?", and other span
        // types are ignored.
        for (Object span : text.getSpans(at, at + 1, Object.class)) {
            if (span instanceof StyleSpan)
                s.append(((StyleSpan) span).getStyle() == Typeface.BOLD ? "b" : "i");
            else if (span instanceof UnderlineSpan)
                s.append("u");
            else if (span instanceof TypefaceSpan)
                s.append(((TypefaceSpan) span).getFamily().equals("monospace") ? "m" : "?");
        }
        char[] c = s.toString().toCharArray();
        // Sorting makes the result independent of span order, so "ib" and "bi" both become "bi".
        Arrays.sort(c);
        return new String(c);
    }

    @Test
    public void markdownBecomesStyledText() {
        // With the markers removed, the input becomes "c bi b i u\nplain".
        Spanned text = new Markdown("`c` ***bi*** **b** *i* _u_\nplain").getSpannable();
        assertEquals("c bi b i u\nplain", text.toString());
        // Index trace: 0 'c' is m, 1 is a space, 2 and 3 are bi, 4 is a space, 5 is b, 6 is a
        // space, 7 is i, 8 is a space, 9 is u, 10 is the newline, and 11 is plain 'p'.
        String[] expected = {"m", "", "bi", "bi", "", "b", "", "i", "", "u", "", ""};
        for (int i = 0; i < expected.length; i++)
            assertEquals("at " + i, expected[i], styles(text, i));
    }
}

/*
 * Checks the Color helpers on fixed ARGB values: scaling hue, saturation and value, picking a
 * contrasting colour, brightness, and parsing colours that put alpha last.
 */
package com.cyvibex.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorTest {

    @Test
    public void changeScalesHueSaturationValueAndDropsAlpha() {
        // Hue times 0.5 turns blue into green, saturation 0 gives grey, value 2 clamps 0xCC to
        // 0xFF, and alpha 0x80 comes back as 0xFF.
        assertEquals(0xFF00CC00, Color.change(0xFF0000CC, 0.5f, 1, 1));
        assertEquals(0xFFCCCCCC, Color.change(0xFFCC0000, 1, 0, 1));
        assertEquals(0xFFFF0000, Color.change(0x80CC0000, 1, 1, 2));
        assertEquals(0xFF660000, Color.change(0xFFCC0000, 1, 1, 0.5f));
    }

    @Test
    public void contrastForColor() {
        assertEquals(Color.GRAY, Color.contrastForColor(0xFFFFFFFF));
        assertEquals(Color.GRAY, Color.contrastForColor(0xFFE0E0E0));
        assertEquals(Color.DKGRAY, Color.contrastForColor(0xFFFFE3E3));
        // Not only greys: light blue 0xFFCCCCFF gets light green.
        assertEquals(0xFFCCFFCC, Color.contrastForColor(0xFFCCCCFF));
        assertEquals(Color.WHITE, Color.contrastForColor(0xFF0000CC));
        assertTrue(Color.isBrightColor(Color.TRANSPARENT));
    }

    @Test
    public void iOSAlphaColorReadsAlphaLast() {
        assertEquals(0x80FF0000, Color.iOSAlphaColor("#FF000080"));
        assertEquals(0xFF123456, Color.iOSAlphaColor("#123456"));
    }
}

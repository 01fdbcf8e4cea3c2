/*
 * Builds an RGB byte image of four colours repeated 500 times each and quantizes it. It then
 * checks that the 256-entry palette holds, for each colour, a nearest entry within 8 of it per
 * channel, with no two colours sharing an entry.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The GIF palette: a few distinct colours each map to their own, nearly equal palette entry. */
public class ColorQuantizerTest {

    private static final int[][] COLOURS = {{255, 0, 0}, {0, 128, 255}, {250, 250, 250}, {20, 160, 40}};

    @Test
    public void everyColourMapsToItsOwnCloseEntry() {
        // Three bytes per pixel: 4 colours × 500 pixels × 3 gives 6000 bytes, the colours
        // interleaved pixel by pixel.
        byte[] rgb = new byte[COLOURS.length * 500 * 3];
        for (int i = 0; i < rgb.length / 3; i++) {
            int[] c = COLOURS[i % COLOURS.length];
            rgb[3 * i] = (byte) c[0];
            rgb[3 * i + 1] = (byte) c[1];
            rgb[3 * i + 2] = (byte) c[2];
        }
        ColorQuantizer quantizer = new ColorQuantizer(rgb, rgb.length, 1);
        byte[] palette = quantizer.quantize();
        // 256 entries of 3 bytes each.
        assertEquals(768, palette.length);

        Set<Integer> used = new HashSet<>();
        for (int[] c : COLOURS) {
            int index = quantizer.findNearestIndex(c[0], c[1], c[2]);
            used.add(index);
            for (int k = 0; k < 3; k++) {
                // & 0xff reads the signed byte as 0 to 255.
                int channel = palette[3 * index + k] & 0xff;
                assertTrue("colour " + c[0] + "," + c[1] + "," + c[2] + " got " + channel + " for channel " + k,
                        Math.abs(channel - c[k]) <= 8);
            }
        }
        // Four distinct indices mean no two colours were merged into one entry.
        assertEquals(COLOURS.length, used.size());
    }
}

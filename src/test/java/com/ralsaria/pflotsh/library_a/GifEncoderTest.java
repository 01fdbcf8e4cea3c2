/*
 * Encodes Android bitmaps with GifEncoder into a byte array and reads the result back with
 * ImageIO's GIF reader, so the checks rest on the decoded file. encode always sets 2 frames a
 * second and sets the repeat count only when one is given. Colours are compared with a tolerance
 * of 8 per channel, since quantizing to a palette may shift them slightly.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The GIF that GifEncoder writes, as a GIF decoder reads it: frame colours, loop count and frame delay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderTest {

    /** A frame of two halves, left and right, in the given colours. */
    private static Bitmap frame(int left, int right) {
        // 40 by 30 pixels, split into halves at x = 20.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                bitmap.setPixel(x, y, x < 20 ? left : right);
            }
        }
        return bitmap;
    }

    private static ImageReader read(byte[] gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif));
        reader.setInput(in);
        return reader;
    }

    private static byte[] encode(Integer repeat, Bitmap... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.start(out);
        // Null leaves setRepeat uncalled, which the second test expects to yield no loop
        // extension.
        if (repeat != null) {
            encoder.setRepeat(repeat);
        }
        // Two frames a second make a delay of 50 hundredths of a second per frame.
        encoder.setFrameRate(2.0f);
        for (Bitmap frame : frames) {
            encoder.addFrame(frame);
        }
        encoder.finish();
        return out.toByteArray();
    }

    private static void assertColour(int expected, int argb) {
        // The channels of argb are taken by shifting, since BufferedImage.getRGB returns packed
        // ARGB.
        assertTrue(Integer.toHexString(argb) + " for " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - ((argb >> 16) & 0xff)) <= 8
                        && Math.abs(Color.green(expected) - ((argb >> 8) & 0xff)) <= 8
                        && Math.abs(Color.blue(expected) - (argb & 0xff)) <= 8);
    }

    /** Each frame keeps its own colours in red, green, blue order, the later ones through their own table. */
    @Test
    public void everyFrameDecodesToItsOwnColours() throws Exception {
        int[][] colours = {{Color.RED, Color.BLUE}, {Color.rgb(20, 160, 40), Color.rgb(250, 230, 10)}, {Color.WHITE, Color.BLACK}};
        ImageReader reader = read(encode(0, frame(colours[0][0], colours[0][1]), frame(colours[1][0], colours[1][1]),
                frame(colours[2][0], colours[2][1])));
        // getNumImages(true) reads the whole stream to count the frames, so a broken later frame
        // fails here.
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            BufferedImage image = reader.read(i);
            assertEquals(40, image.getWidth());
            assertEquals(30, image.getHeight());
            // x = 5 lies in the left half and x = 35 in the right; y = 15 is the middle row.
            assertColour(colours[i][0], image.getRGB(5, 15));
            assertColour(colours[i][1], image.getRGB(35, 15));
        }
    }

    /** setRepeat(0) loops forever and 2 frames a second show each frame for 50/100 s; without setRepeat it plays once. */
    @Test
    public void loopCountAndFrameDelay() throws Exception {
        Bitmap red = frame(Color.RED, Color.RED);
        Bitmap blue = frame(Color.BLUE, Color.BLUE);
        ImageReader looping = read(encode(0, red, blue));
        for (int i = 0; i < 2; i++) {
            IIOMetadataNode root = (IIOMetadataNode) looping.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            // GIF stores the frame delay in hundredths of a second: 100 / 2 frames a second = 50.
            assertEquals("50", control.getAttribute("delayTime"));
        }
        IIOMetadataNode stream = (IIOMetadataNode) looping.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode application = (IIOMetadataNode) stream.getElementsByTagName("ApplicationExtension").item(0);
        // The NETSCAPE 2.0 application extension is the block that carries the loop count.
        assertEquals("NETSCAPE", application.getAttribute("applicationID"));
        assertEquals("2.0", application.getAttribute("authenticationCode"));
        byte[] loop = (byte[]) application.getUserObject();
        // Its data is sub-block id 1 followed by the loop count as a little-endian 16-bit number,
        // where 0 means loop forever.
        assertEquals(1, loop[0]);
        assertEquals(0, loop[1] | loop[2] << 8);

        ImageReader once = read(encode(null, red, blue));
        assertEquals(2, once.getNumImages(true));
        IIOMetadataNode plain = (IIOMetadataNode) once.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        // Without the extension a decoder plays the frames once.
        assertNull(plain.getElementsByTagName("ApplicationExtension").item(0));
    }
}

package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a frame by frame. Every frame gets its own 256-colour palette from a new
 * ColorQuantizer and its image data from a new LzwEncoder (neither can be reused: LzwEncoder keeps
 * its bit state after the end code). The first frame's palette is the global colour table, later
 * frames carry theirs as a local colour table. The logical screen takes the first frame's size.
 */
public class GifEncoder {

    private OutputStream out;
    private boolean started = false;
    private boolean firstFrame = true;
    /**
     * Number of loops written in the NETSCAPE2.0 block, 0 = forever; below 0 no block is written
     * and viewers play the animation once.
     */
    private int repeat = -1;
    /**
     * Time each frame shows, in hundredths of a second.
     */
    private int delay = 0;

    /**
     * Starts a GIF on the given stream by writing the header.
     */
    public boolean start(OutputStream os) {
        if (os == null) return false;
        this.out = os;
        this.firstFrame = true;
        try {
            writeString("GIF89a");
        } catch (IOException e) {
            return false;
        }
        this.started = true;
        return true;
    }

    /**
     * Sets how often the animation plays: 0 loops forever. Must be called before the first frame.
     */
    public void setRepeat(int iter) {
        this.repeat = iter;
    }

    /**
     * Sets the frame delay from frames per second, e.g. 2 fps shows each frame for 50/100 s.
     */
    public void setFrameRate(float fps) {
        if (fps != 0f) {
            this.delay = Math.round(100f / fps);
        }
    }

    /**
     * Quantizes the bitmap to 256 colours and writes it as the next frame.
     */
    public boolean addFrame(Bitmap im) {
        if (im == null || !this.started) return false;
        int w = im.getWidth();
        int h = im.getHeight();
        int[] argb = new int[w * h];
        im.getPixels(argb, 0, w, 0, 0, w, h);
        // ColorQuantizer reads packed R,G,B bytes; alpha is dropped.
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0, k = 0; i < argb.length; i++) {
            rgb[k++] = (byte) (argb[i] >> 16);
            rgb[k++] = (byte) (argb[i] >> 8);
            rgb[k++] = (byte) argb[i];
        }
        ColorQuantizer quantizer = new ColorQuantizer(rgb, rgb.length, 10);
        // quantize must run before findNearestIndex, which needs the index it builds.
        byte[] palette = quantizer.quantize();
        byte[] indexed = new byte[w * h];
        for (int i = 0, k = 0; i < indexed.length; i++, k += 3) {
            indexed[i] = (byte) quantizer.findNearestIndex(rgb[k] & 0xff, rgb[k + 1] & 0xff, rgb[k + 2] & 0xff);
        }
        try {
            if (this.firstFrame) {
                // Logical screen descriptor: size, then 0xF7 = global table of 256 colours at 8 bits,
                // background index 0, no aspect ratio.
                writeShort(w);
                writeShort(h);
                this.out.write(0xF7);
                this.out.write(0);
                this.out.write(0);
                this.out.write(palette);
                if (this.repeat >= 0) {
                    // Application extension NETSCAPE2.0 with the loop count.
                    this.out.write(0x21);
                    this.out.write(0xFF);
                    this.out.write(11);
                    writeString("NETSCAPE2.0");
                    this.out.write(3);
                    this.out.write(1);
                    writeShort(this.repeat);
                    this.out.write(0);
                }
            }
            // Graphic control extension: no disposal, no transparency, then the delay.
            this.out.write(0x21);
            this.out.write(0xF9);
            this.out.write(4);
            this.out.write(0);
            writeShort(this.delay);
            this.out.write(0);
            this.out.write(0);
            // Image descriptor at 0,0; later frames add a local table of 256 colours (0x87).
            this.out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            if (this.firstFrame) {
                this.out.write(0);
            } else {
                this.out.write(0x87);
                this.out.write(palette);
            }
            new LzwEncoder(w, h, indexed, 8).encodeImage(this.out);
            this.firstFrame = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the trailer and flushes the stream; the stream stays open.
     */
    public boolean finish() {
        if (!this.started) return false;
        this.started = false;
        try {
            this.out.write(0x3B);
            this.out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeShort(int value) throws IOException {
        this.out.write(value & 0xff);
        this.out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            this.out.write((byte) s.charAt(i));
        }
    }
}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone vendor's UI extension (com.nokia.mid.ui), which MicroEmulator 2.0.4 does
 * not provide: a DirectGraphics drawing through MIDP Graphics and Image. The game passes ARGB 8888
 * pixels (format 8888) and manipulation 0 only, so no other format or flip is handled.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) {
                    return;
                }
                // The emulator's Graphics.drawRGB writes pixels without blending, translation or
                // clip, so the pixels go through an RGB image (opaque when transparency is false).
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    System.arraycopy(pixels, offset + row * scanlength, rgb, row * width, width);
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}

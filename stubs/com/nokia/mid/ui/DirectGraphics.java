package com.nokia.mid.ui;

/**
 * Stand-in for the phone vendor's UI extension (com.nokia.mid.ui), which MicroEmulator 2.0.4 does
 * not provide. SpriteFont draws decoded ARGB tiles through it. Only the member the game calls.
 */
public interface DirectGraphics {
    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}

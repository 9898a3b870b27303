package app.game;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.GameConfig;

/**
 * Text drawing for the canvas and the renderer in the game's bitmap font; y is always the top of
 * the text, and a colour is one of the font's styles (GameConfig.textColor or highlightColor).
 */
public final class TextDraw {

    public static void drawCentered(Graphics g, String s, int x, int y, BitmapFont font) {
        put(font, g, s, x, y, GameConfig.textColor, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawLeft(Graphics g, String s, int x, int y, BitmapFont font) {
        put(font, g, s, x, y, GameConfig.textColor, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRight(Graphics g, String s, int x, int y, BitmapFont font) {
        put(font, g, s, x, y, GameConfig.textColor, Graphics.TOP | Graphics.RIGHT);
    }

    /** Draws s centred on x. */
    public static void draw(Graphics g, String s, int x, int y, int colour) {
        // colour is a style index of the font (0 white, 1 gold, 2 black), not an RGB value.
        put(GameConfig.normalFont, g, s, x, y, colour, Graphics.TOP | Graphics.HCENTER);
    }

    /** Draws s from x with a black outline (the font's third style). */
    public static void drawOutlined(Graphics g, String s, int x, int y, int colour) {
        // Style 2, black, drawn at the eight neighbouring offsets forms a one-pixel outline. The
        // centre copy is drawn over by the coloured text below.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                put(GameConfig.normalFont, g, s, x + dx, y + dy, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        put(GameConfig.normalFont, g, s, x, y, colour, Graphics.TOP | Graphics.LEFT);
    }

    private static void put(BitmapFont font, Graphics g, String s, int x, int y, int style, int anchor) {
        // The font is shared, so every draw sets its style again rather than keeping the one left
        // by the last call.
        font.setStyle(style);
        font.draw(g, s, x, y, anchor);
    }
}

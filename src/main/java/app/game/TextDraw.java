package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GameConfig;

/** Text drawing for the canvas and the renderer; y is always the top of the text. */
public final class TextDraw {

    private TextDraw() {
    }

    public static void drawCentered(Graphics g, String s, int x, int y, Font font) {
        put(g, s, x, y, font, GameConfig.textColor, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawLeft(Graphics g, String s, int x, int y, Font font) {
        put(g, s, x, y, font, GameConfig.textColor, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRight(Graphics g, String s, int x, int y, Font font) {
        put(g, s, x, y, font, GameConfig.textColor, Graphics.TOP | Graphics.RIGHT);
    }

    /** Draws s centred on x in the given colour. */
    public static void draw(Graphics g, String s, int x, int y, int colour) {
        put(g, s, x, y, GameConfig.normalFont, colour, Graphics.TOP | Graphics.HCENTER);
    }

    /** Draws s from x in the given colour with a black outline. */
    public static void drawOutlined(Graphics g, String s, int x, int y, int colour) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                put(g, s, x + dx, y + dy, GameConfig.normalFont, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        put(g, s, x, y, GameConfig.normalFont, colour, Graphics.TOP | Graphics.LEFT);
    }

    private static void put(Graphics g, String s, int x, int y, Font font, int colour, int anchor) {
        g.setFont(font);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}

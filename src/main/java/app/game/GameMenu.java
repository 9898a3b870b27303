package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameConfig;

/**
 * State of the menu the canvas draws in state 1: its mode (0 main list, 99 pause list, 3 top
 * scores, text screens), the list cursor and the fading highlight behind the chosen item.
 */
final class GameMenu {

    GameCanvas canvas;
    int mode;
    int cursor;
    /** Pixels of the highlight glow (view.panelImage); the canvas rewrites their alpha. */
    int[] highlightPixels;
    int alpha = 255;
    /** 1 fading out, 2 fading in, 3 holding. */
    int fadeState = 3;
    /** The plate behind an item that is not chosen. */
    Image itemImage;

    GameMenu(GameCanvas canvas, int mode) {
        this.canvas = canvas;
        this.itemImage = GameConfig.loadImage("/m/item");
        setMode(mode);
    }

    /**
     * Lists fill the menu items and take back the renderer's background (the chosen item's plate)
     * and panel image (the glow); text screens get their text with page 1.
     */
    void setMode(int mode) {
        this.mode = mode;
        // The backdrop is loaded only while unset, so every later mode change keeps the image
        // already held.
        if (canvas.backdrop == null) {
            canvas.backdrop = GameConfig.loadImage("/mbg");
        }
        if (mode == 0 || mode == 99) {
            if (mode == 0) {
                canvas.settings.menuItems = new String[]{"STORY", "INSTRUCTIONS", canvas.settings.soundLabel(),
                        "TOP SCORES", "GLOBAL SCORECARD", "ABOUT", "EXIT"};
            } else {
                canvas.settings.menuItems = new String[]{"RESUME", "RESTART", "MAIN MENU", "EXIT"};
            }
            // Every list opens on its first item: STORY on the main list, RESUME on the pause
            // list.
            cursor = 0;
            canvas.view.background = GameConfig.loadImage("/m/sel");
            final Image glow = canvas.view.panelImage = GameConfig.loadImage("/m/glow");
            // One ARGB int per glow pixel, in rows of the glow's width: a 40x20 glow gives 800
            // ints.
            highlightPixels = new int[glow.getWidth() * glow.getHeight()];
            glow.getRGB(highlightPixels, 0, glow.getWidth(), 0, 0, glow.getWidth(), glow.getHeight());
        } else {
            // Any other mode is a text screen and starts on page 1.
            canvas.setScreenText(mode, 1);
        }
    }

    /** A small white arrow pointing down (dir 0) or up (dir 1) with its tip centred on x. */
    static void drawArrow(Graphics g, int dir, int x, int y) {
        g.setColor(0xFFFFFF);
        // The base spans x - 4 to x + 4. Pointing down, the base is at y and the tip 5 pixels
        // below; pointing up, the tip is at y and the base 5 below.
        if (dir == 0) {
            g.fillTriangle(x - 4, y, x + 4, y, x, y + 5);
        } else {
            g.fillTriangle(x - 4, y + 5, x + 4, y + 5, x, y);
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text drawn on the canvas in lines broken at spaces, each centred, to fit the screen less a
 * margin on each side.
 */
public final class TextBox {

    private String text = "";
    private int margin;

    public void setText(String text, int margin) {
        this.text = text;
        this.margin = margin;
    }

    /** Draws the lines from top y down, centred on x. */
    public void draw(Graphics g, int top, int x, BitmapFont font) {
        font.setStyle(GameConfig.textColor);
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int next = start;
            while (next <= text.length()) {
                int space = text.indexOf(' ', next);
                if (space < 0) {
                    space = text.length();
                }
                // The first word of a line is always taken, even when wider than the limit, so
                // every pass moves on. With screenWidth 176 and margin 8, lines may be 160 pixels
                // wide.
                if (end > start && font.stringWidth(text.substring(start, space)) > GameConfig.screenWidth - 2 * margin) {
                    break;
                }
                end = space;
                next = space + 1;
            }
            font.draw(g, text.substring(start, end), x, top, Graphics.TOP | Graphics.HCENTER);
            top += font.height + 4;
            // Skips the space the line broke at.
            start = end + 1;
        }
    }
}

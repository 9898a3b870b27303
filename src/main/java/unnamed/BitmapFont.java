package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A pixel font read from a plain text file of whole numbers separated by white space: the glyph
 * height, then for each glyph its character code, its width and one hexadecimal row mask per pixel
 * row (the highest of the width's bits is the leftmost pixel). Each style is a pair of colours: the
 * glyph, and its shadow one pixel down and right.
 */
public final class BitmapFont {

    int height;
    /**
     * Only codes 0 to 127 have glyphs; draw folds other chars into that range with & 127.
     */
    private final int[] widths = new int[128];
    private final int[][] rows = new int[128][];
    private int[][] colours;
    private int style;

    public static BitmapFont load(String path, int[][] colours) throws IOException {
        InputStream in = BitmapFont.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no font " + path);
        }
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        in.close();
        BitmapFont font = new BitmapFont();
        font.colours = colours;
        int[] pos = new int[1];
        // For example, with height 3 the numbers "65 3 7 5 7" are code 65, width 3 and rows 111,
        // 101, 111.
        font.height = next(text, pos, 10);
        while (pos[0] < text.length()) {
            int code = next(text, pos, 10);
            font.widths[code] = next(text, pos, 10);
            font.rows[code] = new int[font.height];
            for (int r = 0; r < font.height; r++) {
                font.rows[code][r] = next(text, pos, 16);
            }
            // Skips white space after each glyph so that trailing white space ends the loop.
            // Otherwise next() would run off the end looking for a number.
            while (pos[0] < text.length() && text.charAt(pos[0]) <= ' ') {
                pos[0]++;
            }
        }
        return font;
    }

    /** Reads the number that starts at or after pos[0] and moves pos[0] past it. */
    private static int next(StringBuffer text, int[] pos, int radix) {
        // There is no end check here: a number must follow, or charAt throws.
        while (text.charAt(pos[0]) <= ' ') {
            pos[0]++;
        }
        int start = pos[0];
        while (pos[0] < text.length() && text.charAt(pos[0]) > ' ') {
            pos[0]++;
        }
        return Integer.parseInt(text.toString().substring(start, pos[0]), radix);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += widths[s.charAt(i) & 127];
        }
        return w;
    }

    /** Draws s at (x, y) placed by the Graphics anchor bits HCENTER, RIGHT, VCENTER and BOTTOM. */
    public void draw(Graphics g, String s, int x, int y, int anchor) {
        int w = stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Integer halving: a 7-pixel string centred on 88 starts at 85.
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        // The shadow (colour index 1) is drawn first, one pixel right and down, then the glyph
        // over it.
        for (int shadow = 1; shadow >= 0; shadow--) {
            g.setColor(colours[style][shadow]);
            int left = x + shadow;
            for (int i = 0; i < s.length(); i++) {
                int c = s.charAt(i) & 127;
                // A code without rows draws nothing but still advances by its width, which is 0 if
                // the code was never loaded.
                for (int r = 0; rows[c] != null && r < height; r++) {
                    for (int b = 0; b < widths[c]; b++) {
                        // This reads bit width - 1 - b: with width 5, b 0 reads bit 4 and b 4
                        // reads bit 0, so 0x11 lights the two edge pixels.
                        if ((rows[c][r] >> (widths[c] - 1 - b) & 1) != 0) {
                            g.fillRect(left + b, y + shadow + r, 1, 1);
                        }
                    }
                }
                left += widths[c];
            }
        }
    }
}

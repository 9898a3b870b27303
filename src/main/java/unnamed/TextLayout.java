package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines that fit a pixel width in the set font, and draws a run of those lines.
 */
public final class TextLayout {

    /** Centres the drawn lines vertically in the given height. */
    public boolean centered;
    /** Horizontal anchor of the drawn lines: Graphics.LEFT or HCENTER. */
    public int alignment = Graphics.LEFT;

    private Font font = Font.getDefaultFont();
    private Vector lines = new Vector();

    public void setFont(Font font) {
        this.font = font;
    }

    /** Starts a new list of lines; the previous list stays with whoever holds it. */
    public void reset() {
        lines = new Vector();
    }

    /** Wraps at spaces; a word wider than the width is wrapped by character. */
    public Vector layout(String text, int width) {
        return wrap(text, width, false);
    }

    /** Wraps at any character. */
    public Vector splitChars(String text, int width) {
        return wrap(text, width, true);
    }

    /**
     * Appends to the current list and returns it, so calls without reset() in between add to the
     * same Vector.
     */
    private Vector wrap(String text, int width, boolean anyChar) {
        StringBuffer line = new StringBuffer();
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // \r is dropped so that \r\n breaks only once.
            if (c == '\r') {
                continue;
            }
            // Each \n ends a line, and a blank line adds an empty string.
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lastSpace = -1;
                continue;
            }
            line.append(c);
            if (c == ' ') {
                lastSpace = line.length() - 1;
            }
            // A lone character wider than the width stays on its line, so a break never leaves an
            // empty line.
            if (line.length() > 1 && font.stringWidth(line.toString()) > width) {
                // Break after the last space, or before the character that overflowed.
                int cut = (!anyChar && lastSpace > 0) ? lastSpace : line.length() - 1;
                lines.addElement(line.toString().substring(0, cut));
                String rest = line.toString().substring(cut);
                line.setLength(0);
                // The space at the cut is dropped from the new line. A space at index 0 is never
                // used as a break. lastSpace is then recomputed over the text that moved down.
                line.append(rest.charAt(0) == ' ' ? rest.substring(1) : rest);
                lastSpace = line.toString().lastIndexOf(' ');
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    /** Draws the lines from index first on that fit in the height, one font height plus 1 apart. */
    public void drawItems(Vector items, int first, int x, int y, int width, int height, Graphics g) {
        int lineHeight = font.getHeight() + 1;
        // When first is at or past the end, count is zero or less and nothing is drawn. Height 100
        // with lineHeight 13 fits 7 lines.
        int count = Math.min(height / lineHeight, items.size() - first);
        if (centered && count > 0) {
            // With 4 lines of 13, y moves down (100 - 52) / 2 = 24.
            y += (height - count * lineHeight) / 2;
        }
        if (alignment == Graphics.HCENTER) {
            // HCENTER anchors at the middle of the given width.
            x += width / 2;
        }
        g.setFont(font);
        for (int i = 0; i < count; i++) {
            g.drawString(items.elementAt(first + i).toString(), x, y + i * lineHeight, Graphics.TOP | alignment);
        }
    }
}

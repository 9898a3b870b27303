/*
 * Shows either the five-row high-score table kept in GameScreen's highScoreNames and
 * highScoreValues vectors or a name entry for a new score, on a full-screen canvas. A caller is
 * expected to check acceptsScore, open the entry with setScore and then call start to paint. In
 * the entry, keyPressed builds the name by multi-tap. The ok key calls store, which inserts the
 * row, trims the table to five, rewrites record store "B" and switches to the table with the new
 * row marked. In the table, back or ok returns through showScreen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score table, and the name entry for a score that beats the fifth best. It draws through
 * GameScreen's public callbacks and returns through showScreen(). Labels 0-9 are the letters of the
 * phone keys 0-9, 10 the back tab, 11 the ok tab and 12 the name prompt.
 */
public final class Menu extends Canvas {

    /**
     * Position and colour settings that paint reads; this class never assigns them except labelY.
     */
    public int labelY;
    public int textColor;
    public int highlightColor;
    public int infoX;
    public int infoY;
    public int infoWidth;
    public int infoColor;

    private final GameScreen screen;
    private final Font font;
    private final int backKey;
    private final int okKey;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private int labelX;
    private int valueX;
    private int valueY;

    private int score;
    private boolean entering;
    private final StringBuffer name = new StringBuffer();
    // The phone key whose letters are being cycled (-1 for none), its letter and the press time.
    private int lastDigit = -1;
    private int letter;
    private long lastPress;
    // The row of the entry just stored, drawn dark.
    private int newRow = -1;

    public Menu(String title, GameScreen screen, Font font, int backKey, int okKey, int mode,
            int x, int y, int width, int height, int screenWidth, int screenHeight) {
        this.screen = screen;
        this.font = font;
        this.backKey = backKey;
        this.okKey = okKey;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
    }

    public void setLabelX(int labelX) {
        this.labelX = labelX;
    }

    public void setLabelY(int labelY) {
        this.labelY = labelY;
    }

    public void setValueX(int valueX) {
        this.valueX = valueX;
    }

    public void setValueY(int valueY) {
        this.valueY = valueY;
    }

    /** True if the score beats the fifth best. */
    public boolean acceptsScore(int value) {
        // Index 4 must exist; store keeps the values highest first, so this is the lowest kept
        // score, and a tie does not qualify.
        return value > ((Integer) screen.highScoreValues.elementAt(4)).intValue();
    }

    /** Opens the name entry for this score. */
    public void setScore(int value) {
        score = value;
        entering = true;
    }

    public void start() {
        repaint();
    }

    protected void paint(Graphics g) {
        screen.paintDialog(g);
        // One table row is the font height plus padding above and below, e.g. 14 + 2*3 = 20.
        int rowHeight = font.getHeight() + 2 * screen.getRowPadding();
        g.setFont(font);
        if (entering) {
            g.setColor(textColor);
            g.drawString(screen.getLabel(12), labelX, labelY, Graphics.BOTTOM | Graphics.LEFT);
            int boxY = valueY - font.getHeight() - 2 * screen.getPadding();
            // The box is inset by valueX - x on both sides, e.g. x=10, width=200, valueX=20 gives
            // a 180-pixel box ending 10 pixels inside the right edge.
            screen.fillBox(g, valueX, boxY, width - 2 * (valueX - x), rowHeight + 2);
            g.setColor(highlightColor);
            // The underscore cursor shows only when no key is being cycled, so the next digit
            // starts a new letter.
            g.drawString(lastDigit < 0 ? name + "_" : name.toString(), valueX + screen.getGap() + 2,
                    boxY + screen.getPadding() + 1, Graphics.TOP | Graphics.LEFT);
            if (lastDigit >= 0) {
                // The letters of the key being cycled.
                g.setColor(infoColor);
                // Limits drawing to one row of the info area, so a long label is cut off rather
                // than spilling over.
                g.setClip(infoX, infoY, infoWidth, rowHeight);
                g.drawString(screen.getLabel(lastDigit), infoX, infoY, Graphics.TOP | Graphics.LEFT);
            }
            screen.drawItem(g, screen.getLabel(11));
        } else {
            Vector names = screen.highScoreNames;
            // Centres room for five rows, e.g. height 150 and rowHeight 20 put the first row 25
            // pixels below y.
            int top = y + (height - 5 * rowHeight) / 2;
            for (int i = 0; i < names.size(); i++) {
                int rowY = top + i * rowHeight;
                screen.drawRow(g, x, rowY, width, rowHeight, i % 2 == 1, i == newRow);
                g.setColor(i == newRow ? highlightColor : textColor);
                g.drawString((String) names.elementAt(i), labelX + screen.getGap(),
                        rowY + screen.getRowPadding() + 1, Graphics.TOP | Graphics.LEFT);
                // The right anchor mirrors labelX about the dialog's centre, e.g. x=10, width=200,
                // labelX=20 gives 190, less the gap.
                g.drawString(screen.highScoreValues.elementAt(i).toString(),
                        2 * x + width - labelX - screen.getGap(), rowY + screen.getRowPadding() + 1,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
        screen.drawSelectedItem(g, screen.getLabel(10));
    }

    protected void keyPressed(int key) {
        // In the table view, keys other than back and ok are ignored.
        if (!entering) {
            if (key == backKey || key == okKey) {
                screen.showScreen();
            }
            return;
        }
        if (key == okKey) {
            store();
        } else if (key == backKey) {
            if (name.length() > 0) {
                name.setLength(name.length() - 1);
            }
            // Ends any cycling, so the next digit appends a fresh letter instead of replacing the
            // last one.
            lastDigit = -1;
        } else if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            // Multi-tap: the same key within a second cycles the last letter through its label.
            String letters = screen.getLabel(key - KEY_NUM0);
            long now = System.currentTimeMillis();
            // Cycling wraps, e.g. with a 3-letter label and letter 2, the next press gives (2+1)%3
            // = 0.
            if (key - KEY_NUM0 == lastDigit && now - lastPress < 1000) {
                letter = (letter + 1) % letters.length();
                name.setCharAt(name.length() - 1, letters.charAt(letter));
            } else {
                lastDigit = -1;
                // The name stops at 10 characters; a new letter beyond that is dropped and no key
                // is left cycling.
                if (name.length() < 10) {
                    letter = 0;
                    name.append(letters.charAt(0));
                    lastDigit = key - KEY_NUM0;
                }
            }
            lastPress = now;
        }
        repaint();
    }

    /** Puts the entry in its place in the table, keeps five, rewrites store "B" with them and shows the table. */
    private void store() {
        Vector names = screen.highScoreNames;
        Vector values = screen.highScoreValues;
        newRow = 0;
        // Ties go below the existing rows; after acceptsScore passed, the loop stops at index 4 at
        // most.
        while (((Integer) values.elementAt(newRow)).intValue() >= score) {
            newRow++;
        }
        names.insertElementAt(name.toString(), newRow);
        values.insertElementAt(new Integer(score), newRow);
        // The insert made six rows, so the lowest is dropped.
        names.removeElementAt(5);
        values.removeElementAt(5);
        try {
            // Deleting first leaves the store with only the rows written below; a failure, such as
            // a missing store, is ignored.
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < names.size(); i++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                // Each row becomes one record holding its UTF name followed by its int score,
                // added in table order.
                dos.writeUTF((String) names.elementAt(i));
                dos.writeInt(((Integer) values.elementAt(i)).intValue());
                byte[] data = out.toByteArray();
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Leaves the entry, so the next paint shows the table with newRow drawn highlighted.
        entering = false;
        repaint();
    }
}

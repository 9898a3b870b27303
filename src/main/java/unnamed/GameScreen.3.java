package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas layout assumes a fixed 320 by 240 landscape screen; portrait orientation is handled
 * separately in paint.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image backgroundImage;
    /**
     * These buffers are shared. Each draw clears them with setLength(0) first, so their contents
     * are valid only until the next draw.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer messageBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int cursorX = 0;
    public int bottomOffset = 0;
    public static int charWidth;
    public static int frameCounter2;
    public Hashtable cache = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenState;
    public static int level;
    public static int menuMode;
    public Thread gameThread;
    public static int emptySlot = 9999;
    public static int keyMask = 0;
    public static boolean exitPressed;
    public static boolean leftPressed;
    public static boolean actionPressed;
    public static boolean gameOver;
    public int cursor;
    public int cursorIndex;
    public int cameraX = 0;
    public int cameraY = 0;
    public Image buffer = null;
    public int labelX;
    public int labelY;
    public int buttonY;
    public static RecordStore recordStore = null;
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    public static boolean musicEnabled;
    public static byte musicVolume;
    public static boolean hintsEnabled;
    public LayerManager layers;
    public static int cameraX2;
    public static int cameraY2;
    public static int coins;
    public static int gold;
    public static int cursorTileX;
    public static int availablePower;
    public static int selectedOption;
    public static int levelInWorld;
    public static int bestScore = 0;
    public static boolean initialized;
    public static boolean bottomBarDirty;
    /**
     * This is the height of both the top and bottom bars, and drawGame derives the map clip from
     * it.
     */
    public static int hudHeight = 14;
    public Vector itemList;
    public int linesPerPage;
    public int currentPage;
    public int pageCount;
    public TextLayout textLayout = null;
    public static int menuSelection;
    public static int lastKey;
    private Vector entryNames = null;
    private Vector entryLabels = null;
    public static int menuOffset;

    private void drawMenuRow(Graphics g, String text, int y, boolean highlight) {
        int x = this.cameraX + 7;
        // The left edge is cameraX + 7, and cameraY is subtracted here as the right inset.
        int w = 320 - this.cameraY - 9;
        g.setColor(0);
        g.drawLine(x, y - 2, 320 - x + 4, y - 2);
        g.setColor(10785407);
        g.drawLine(x, y - 1, 320 - x + 4, y - 1);
        g.setColor(0);
        if (highlight) {
            g.setColor(16419586);
            g.fillRect(x, y - 1, w, fontHeight + 2);
            g.setColor(15750144);
            g.drawLine(x, y - 1, 320 - x + 4, y - 1);
            g.setColor(16777215);
        }
        drawTextLine(text.toLowerCase(), y, g);
    }

    private void drawSplitRow(Graphics g, String left, String right, int y, boolean highlight) {
        int x = this.cameraX + 7;
        int w = 320 - this.cameraY - 9;
        // The left label is clipped to the row width. The clip is then widened to the panel so the
        // right-hand value can reach the frame, and it is left that way afterwards.
        g.setClip(x, 0, w, 240);
        g.setColor(0);
        g.drawLine(x, y - 1, 320 - x + 4, y - 1);
        g.setColor(10785407);
        g.drawLine(x, y, 320 - x + 4, y);
        g.setColor(0);
        if (highlight) {
            g.setColor(16419586);
            g.fillRect(x, y, w, fontHeight + 1);
            g.setColor(15750144);
            g.drawLine(x, y, 320 - x + 4, y);
            g.setColor(16777215);
        }
        drawLeftText(left.toLowerCase(), y, g);
        g.setClip(this.cameraX, 0, 320 - this.cameraY, 240);
        drawRightText(right.toLowerCase(), y, g);
        g.setColor(0);
    }

    // Bottom bar showing the selected entry name between two arrows
    private void drawItemPicker(Graphics g) {
        // The bar is 25 pixels tall, so with menuOffset 0 it spans y 215 to 240. A larger
        // menuOffset lifts the whole bar by that amount.
        int top = 215 - menuOffset;
        sprites[40].setFrame(0);
        sprites[40].setPosition(0, top + 7);
        sprites[40].paint(g);
        sprites[40].setFrame(1);
        sprites[40].setPosition(311, top + 7);
        sprites[40].paint(g);
        sprites[42].setFrame(0);
        sprites[42].setPosition(9, top);
        sprites[42].paint(g);
        sprites[42].setFrame(1);
        sprites[42].setPosition(297, top);
        sprites[42].paint(g);
        g.setColor(7033144);
        g.fillRect(23, top, 274, 25);
        g.setColor(0);
        g.drawLine(23, top, 297, top);
        g.drawLine(23, top + 1, 297, top + 1);
        g.drawLine(23, 240 - menuOffset - 1, 297, 240 - menuOffset - 1);
        g.drawLine(23, 240 - menuOffset - 2, 297, 240 - menuOffset - 2);
        g.setColor(12630202);
        g.drawLine(23, top + 3, 297, top + 3);
        g.drawLine(23, 240 - menuOffset - 4, 297, 240 - menuOffset - 4);
        // This centres the text in the 25-pixel bar; fontHeight 12 gives an offset of 6.
        int textY = top + (25 - fontHeight) / 2;
        g.setColor(5256989);
        g.fillRect(38, textY - 1, 244, fontHeight + 1);
        g.setColor(4008470);
        g.drawLine(38, textY - 1, 281, textY - 1);
        g.drawLine(38, textY + fontHeight, 281, textY + fontHeight);
        g.setClip(38, top, 244, 25);
        g.setColor(16777215);
        // menuSelection must be a valid index into entryNames, or elementAt throws
        // ArrayIndexOutOfBoundsException.
        drawTextLine(this.entryNames.elementAt(menuSelection).toString(), textY, g);
        g.setClip(0, 0, 320, 240);
        this.labelX = 25;
        this.buttonY = top + 8;
        sprites[41].setFrame(0);
        sprites[41].setPosition(this.labelX, this.buttonY);
        sprites[41].paint(g);
        this.labelY = 282;
        sprites[41].setFrame(1);
        sprites[41].setPosition(this.labelY, this.buttonY);
        sprites[41].paint(g);
    }

    // Framed panel with one page of the text list and an optional page counter
    private void drawTextPage(Graphics g) {
        // The list is paged. Page 2 with 8 lines per page starts at item 16.
        int firstLine = this.currentPage * this.linesPerPage;
        this.itemList.size();
        int lineHeight = fontHeight + 1;
        // The height covers the page lines, the title row and the frame. With fontHeight 12 and 8
        // lines: 104 + 19 + 12 + 7 = 142.
        int panelHeight = this.linesPerPage * lineHeight + (lineHeight + 6) + 12;
        panelHeight += 7;
        g.setColor(7033144);
        g.fillRect(10, 5, 300, panelHeight);
        g.setColor(0);
        g.drawLine(11, 5, 309, 5);
        g.drawLine(10, 6, 10, 5 + panelHeight - 1);
        g.drawLine(310, 6, 310, 5 + panelHeight - 1);
        g.drawLine(11, 5 + panelHeight, 309, 5 + panelHeight);
        g.setColor(12630202);
        g.drawLine(11, 7, 308, 7);
        g.drawLine(11, 9, 308, 9);
        g.drawLine(12, 6, 12, 5 + panelHeight - 2);
        g.drawLine(14, 6, 14, 5 + panelHeight - 2);
        g.drawLine(16, 6, 16, 5 + panelHeight - 2);
        g.drawLine(308, 7, 308, 5 + panelHeight - 2);
        g.drawLine(12, 5 + panelHeight - 2, 308, 5 + panelHeight - 2);
        g.drawImage(images[39], 9, 4, 20);
        g.drawImage(images[38], 312, 4, 24);
        drawTitleText(g, getText("41"), 9, 10, 300);
        g.setColor(0);
        g.drawLine(17, 11 + lineHeight, 307, 11 + lineHeight);
        int listTop = 4 + (lineHeight + 4);
        sprites[51].setFrame(1);
        sprites[51].setPosition(155, 5 + listTop);
        sprites[51].paint(g);
        g.setClip(0, 0, 320, 240);
        g.setColor(16777215);
        this.textLayout.centered = false;
        this.textLayout.alignment = 1;
        this.textLayout.drawLines(this.itemList, firstLine, 20, 5 + listTop + 6, 290, panelHeight - lineHeight - 7 - 12, g);
        sprites[51].setFrame(0);
        sprites[51].setPosition(155, 5 + listTop + 6 + this.linesPerPage * lineHeight);
        sprites[51].paint(g);
        drawMenuFrame(g);
        // The page counter appears only when there is more than one page, and it is 1-based, e.g.
        // "3/5".
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.currentPage + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            drawFooterText(g, textBuffer.toString(), false);
        }
    }

    private void drawOptionsMenu(Graphics g) {
        int rowHeight = fontHeight + 2;
        int titleHeight = rowHeight + 4 + 2;
        drawMenuFrame(g);
        drawFooterText(g, getText("51"), false);
        g.setClip(this.cameraX - 1, 0, 320 - this.cameraX + 2, 240);
        int panelHeight = titleHeight + rowHeight + rowHeight + rowHeight;
        // This centres the panel vertically. With fontHeight 12, rowHeight is 14, the title is 20,
        // the height is 62, so panelY = 89.
        int panelY = (240 - panelHeight) / 2;
        int panelWidth = 320 - this.cameraY;
        g.setColor(7033144);
        g.fillRect(this.cameraX, panelY, panelWidth, panelHeight);
        g.setColor(0);
        g.drawLine(this.cameraX + 1, panelY, this.cameraX + panelWidth - 1, panelY);
        g.drawLine(this.cameraX, panelY + 1, this.cameraX, panelY + panelHeight - 1);
        g.drawLine(this.cameraX + panelWidth, panelY + 1, this.cameraX + panelWidth, panelY + panelHeight - 1);
        g.drawLine(this.cameraX + 1, panelY + panelHeight, this.cameraX + panelWidth - 1, panelY + panelHeight);
        g.setColor(12630202);
        g.drawLine(this.cameraX + 1, panelY + 2, this.cameraX + panelWidth - 2, panelY + 2);
        g.drawLine(this.cameraX + 1, panelY + 4, this.cameraX + panelWidth - 2, panelY + 4);
        g.drawLine(this.cameraX + 2, panelY + 1, this.cameraX + 2, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + 4, panelY + 1, this.cameraX + 4, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + 6, panelY + 1, this.cameraX + 6, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + panelWidth - 2, panelY + 2, this.cameraX + panelWidth - 2, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + 2, panelY + panelHeight - 2, this.cameraX + panelWidth - 2, panelY + panelHeight - 2);
        g.drawImage(images[39], this.cameraX - 1, panelY - 1, 20);
        g.drawImage(images[38], this.cameraX + panelWidth + 2, panelY - 1, 24);
        drawHeader(g, getText("39"), panelY + 4);
        int rowY = panelY + (rowHeight + 5);
        System.out.println(new StringBuffer().append("selectedOptionsMenuItem: ").append(lastKey).toString());
        g.setColor(61440);
        getWidth();
        getWidth();
        // With fontHeight 12, rowHeight is 14. lastKey 1 then puts highlightY at rowY + 13, so
        // only the second row (rowY + 14) falls in range and the third (rowY + 28) does not.
        int highlightY = rowY + lastKey * rowHeight - 1;
        g.setColor(0);
        // A row is highlighted when its y lies in [highlightY, highlightY + rowHeight]. Rows are
        // rowHeight apart, so only row number lastKey matches, and a lastKey outside 0 to 2
        // highlights no row.
        drawSplitRow(g, getText("46"), hintsEnabled ? getText("53") : getText("54"), rowY, rowY >= highlightY && rowY <= highlightY + rowHeight);
        int secondRowY = rowY + rowHeight;
        drawSplitRow(g, getText("47"), musicEnabled ? getText("53") : getText("54"), secondRowY, secondRowY >= highlightY && secondRowY <= highlightY + rowHeight);
        int thirdRowY = secondRowY + rowHeight;
        drawSplitRow(g, getText("49"), sfxEnabled ? getText("53") : getText("54"), thirdRowY, thirdRowY >= highlightY && thirdRowY <= highlightY + rowHeight);
    }

    // Bottom bar showing the selected entry label between two arrows
    private void drawLabelPicker(Graphics g) {
        g.setClip(0, 0, 320, 240);
        int top = 215 - menuOffset;
        System.out.println(new StringBuffer().append("menuPosY: ").append(top).toString());
        sprites[40].setFrame(0);
        sprites[40].setPosition(0, top + 7);
        sprites[40].paint(g);
        sprites[40].setFrame(1);
        sprites[40].setPosition(311, top + 7);
        sprites[40].paint(g);
        sprites[42].setFrame(0);
        sprites[42].setPosition(9, top);
        sprites[42].paint(g);
        sprites[42].setFrame(1);
        sprites[42].setPosition(297, top);
        sprites[42].paint(g);
        g.setColor(7033144);
        g.fillRect(23, top, 274, 25);
        g.setColor(0);
        g.drawLine(23, top, 297, top);
        g.drawLine(23, top + 1, 297, top + 1);
        g.drawLine(23, 240 - menuOffset - 1, 297, 240 - menuOffset - 1);
        g.drawLine(23, 240 - menuOffset - 2, 297, 240 - menuOffset - 2);
        g.setColor(12630202);
        g.drawLine(23, top + 3, 297, top + 3);
        g.drawLine(23, 240 - menuOffset - 4, 297, 240 - menuOffset - 4);
        int textY = top + (25 - fontHeight) / 2;
        g.setColor(5256989);
        g.fillRect(38, textY - 1, 244, fontHeight + 1);
        g.setColor(4008470);
        g.drawLine(38, textY - 1, 281, textY - 1);
        g.drawLine(38, textY + fontHeight, 281, textY + fontHeight);
        g.setClip(38, top, 244, 25);
        g.setColor(16777215);
        // The same range rule applies here: menuSelection must be a valid index into entryLabels.
        drawTextLine(this.entryLabels.elementAt(menuSelection).toString(), textY, g);
        g.setClip(0, 0, 320, 240);
        this.buttonY = top + 8;
        sprites[41].setFrame(0);
        sprites[41].setPosition(25, this.buttonY);
        sprites[41].paint(g);
        sprites[41].setFrame(1);
        sprites[41].setPosition(282, this.buttonY);
        sprites[41].paint(g);
    }

    private void drawChoiceMenu(Graphics g) {
        int rowHeight = fontHeight + 3;
        // The height covers a title row, bestScore + 1 option rows and the frame. With fontHeight
        // 12 (rowHeight 15) and bestScore 2: 15 * 4 - 1 + 6 = 65.
        int panelHeight = rowHeight * (bestScore + 2) - 1 + 4 + 2;
        drawMenuFrame(g);
        g.setClip(this.cameraX - 1, 0, 320 - this.cameraX + 2, 240);
        int panelY = (240 - panelHeight) / 2;
        int panelWidth = 320 - this.cameraY;
        g.setColor(7033144);
        g.fillRect(this.cameraX, panelY, panelWidth, panelHeight);
        g.setColor(0);
        g.drawLine(this.cameraX + 1, panelY, this.cameraX + panelWidth - 1, panelY);
        g.drawLine(this.cameraX, panelY + 1, this.cameraX, panelY + panelHeight - 1);
        g.drawLine(this.cameraX + panelWidth, panelY + 1, this.cameraX + panelWidth, panelY + panelHeight - 1);
        g.drawLine(this.cameraX + 1, panelY + panelHeight, this.cameraX + panelWidth - 1, panelY + panelHeight);
        g.setColor(12630202);
        g.drawLine(this.cameraX + 1, panelY + 2, this.cameraX + panelWidth - 2, panelY + 2);
        g.drawLine(this.cameraX + 1, panelY + 4, this.cameraX + panelWidth - 2, panelY + 4);
        g.drawLine(this.cameraX + 2, panelY + 1, this.cameraX + 2, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + 4, panelY + 1, this.cameraX + 4, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + 6, panelY + 1, this.cameraX + 6, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + panelWidth - 2, panelY + 2, this.cameraX + panelWidth - 2, panelY + panelHeight - 2);
        g.drawLine(this.cameraX + 2, panelY + panelHeight - 2, this.cameraX + panelWidth - 2, panelY + panelHeight - 2);
        g.drawImage(images[39], this.cameraX - 1, panelY - 1, 20);
        g.drawImage(images[38], this.cameraX + panelWidth + 2, panelY - 1, 24);
        drawHeader(g, getText("11"), panelY + 4);
        int rowY = panelY + (rowHeight + 5);
        // One row is drawn per index from 0 to bestScore. Only indexes 0 to 3 have labels; higher
        // indexes still advance rowY and take up panel space.
        for (int index = 0; index <= bestScore; index++) {
            switch (index) {
                case 0:
                    drawMenuRow(g, getText("8"), rowY, index == selectedOption);
                    break;
                case 1:
                    drawMenuRow(g, getText("7"), rowY, index == selectedOption);
                    break;
                case 2:
                    drawMenuRow(g, getText("6"), rowY, index == selectedOption);
                    break;
                case 3:
                    drawMenuRow(g, getText("5"), rowY, index == selectedOption);
                    break;
                default:
                    break;
            }
            rowY += rowHeight;
        }
    }

    private void drawScreen(Graphics g) {
        switch (screenState) {
            // In state 3 the map is drawn only on levels 17 and 18. On any other level this method
            // paints nothing.
            case 3:
                if (level != 17 && level != 18) {
                    break;
                }
                drawGame(g);
                return;
            case 5:
            case 17:
            case 18:
                drawGame(g);
                return;
            case 13:
                drawGame(g);
                drawStateMessage(g);
                return;
            case 20:
            case 22:
                drawGame(g);
                drawDialogScreen(g);
                return;
            case 21:
                drawDialogScreen(g);
                return;
            case 23:
            case 24:
                drawGame(g);
                drawSummaryScreen(g);
                break;
            default:
                break;
        }
    }

    // Icon sprite on the left, then a filled box with a right-hand end cap
    private static void drawCounterBox(Graphics g, int frame, int x, int y, int width, int height) {
        sprites[29].setFrame(frame);
        // The icon is drawn 15 pixels left of x, so an x below 15 pushes part of it off the left
        // edge.
        sprites[29].setPosition(x - 15, y);
        sprites[29].paint(g);
        g.setColor(4008470);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height - 1);
        // Anchor 20 is TOP | LEFT, so the end cap starts exactly where the box ends.
        g.drawImage(images[31], x + width, y, 20);
    }

    private void drawLevelCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(levelInWorld + 1);
        int length = messageBuffer.length();
        drawCounterBox(g, 0, 20, y, width, 10);
        // The text is centred on the assumption that each digit is charWidth + 1 wide. With
        // charWidth 5 and value 12, (40 - 12) / 2 = 14, so the text starts at x = 34.
        int textX = 20 + (width - length * (charWidth + 1)) / 2;
        // This centres text of height frameCounter2 vertically in the 10-pixel box.
        drawTextAt(messageBuffer.toString(), textX, y + (10 - frameCounter2) / 2, g);
    }

    private void drawTileCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(cursorTileX);
        int length = messageBuffer.length();
        // This centres the icon and the box together, since the icon sits 15 pixels left of x.
        // Width 40 gives x = 147, with the icon at 132.
        int x = (320 - width + 15) / 2;
        drawCounterBox(g, 1, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - frameCounter2) / 2, g);
    }

    private void drawGoldCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(gold);
        int length = messageBuffer.length();
        int x = 315 - width;
        drawCounterBox(g, 2, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - frameCounter2) / 2, g);
    }

    private void drawPowerCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(availablePower);
        int length = messageBuffer.length();
        int x = 205 - width;
        // The box is kept no further right than the centred position. With width 40, 205 - 40 =
        // 165 is pulled back to 147.
        if (x > (320 - width + 15) / 2) {
            x = (320 - width + 15) / 2;
        }
        drawCounterBox(g, 3, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - frameCounter2) / 2, g);
    }

    private void drawCoinCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(coins);
        int length = messageBuffer.length();
        int x = 315 - width;
        drawCounterBox(g, 4, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - frameCounter2) / 2, g);
    }

    // Map area between the bars; the bars are redrawn only when flagged
    private void drawGame(Graphics g) {
        // The map area sits between the two bars. With hudHeight 14 it spans y 14 to 226.
        g.setClip(0, hudHeight, 320, 240 - 2 * hudHeight);
        g.setClip(0, hudHeight, 320, 240 - 2 * hudHeight);
        // The layer origin is shifted down by hudHeight so that map row 0 appears just below the
        // top bar.
        this.layers.paint(g, -cameraX2, -cameraY2 + hudHeight);
        g.setClip(0, hudHeight, 320, 240 - 2 * hudHeight);
        drawMapObjects(g);
        drawEffects(g);
        drawCursor(g);
        drawProjectiles(g);
        drawSelection(g);
        if (initialized) {
            g.setClip(0, 0, 320, hudHeight);
            g.setColor(7033144);
            g.fillRect(0, 0, 320, hudHeight);
            g.setColor(12630202);
            g.drawLine(0, hudHeight - 3, 320, hudHeight - 3);
            g.setColor(0);
            g.drawLine(0, hudHeight - 1, 320, hudHeight - 1);
            g.setClip(0, 0, 320, hudHeight);
            drawLevelCounter(g, 1, 40);
            drawTileCounter(g, 1, 40);
            drawGoldCounter(g, 1, 40);
            initialized = false;
        }
        // Each bar is painted only while its flag is set, and the flag is cleared right after. A
        // changed counter therefore shows only once initialized or bottomBarDirty is set again.
        if (bottomBarDirty) {
            g.setClip(0, 240 - hudHeight, 320, hudHeight);
            g.setColor(7033144);
            g.fillRect(0, 240 - hudHeight, 320, hudHeight);
            g.setColor(12630202);
            g.drawLine(0, 240 - hudHeight + 2, 320, 240 - hudHeight + 2);
            g.setColor(0);
            g.drawLine(0, 240 - hudHeight, 320, 240 - hudHeight);
            g.setClip(0, 240 - hudHeight, 320, hudHeight);
            drawPowerCounter(g, 240 - hudHeight + 3, 40);
            drawCoinCounter(g, 240 - hudHeight + 3, 80);
            bottomBarDirty = false;
        }
        // When a bar was redrawn this frame, the clip stays on that bar for the calls below: the
        // bottom bar if bottomBarDirty was set, otherwise the top bar.
        drawHudOverlay(g);
        drawPopups(g);
        drawNotifications(g);
    }

    private void drawStateMessage(Graphics g) {
        g.setColor(0);
        drawMessageBox(g, getText("61"));
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // In portrait orientation only a "rotate the device" picture is shown
        if (getWidth() < getHeight()) {
            // The picture is loaded on the first portrait paint and kept. While it stays null,
            // only the black fill is drawn and loading is tried again on the next paint.
            if (this.buffer == null) {
                this.buffer = loadImage("/rot.png");
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (this.buffer != null) {
                // Anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
                g.drawImage(this.buffer, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        drawScreen(g);
        drawMenuLayer(g);
        drawForeground(g);
    }

    private static void resetSettings() {
        sfxEnabled = true;
        sfxVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
        hintsEnabled = true;
    }

    // Writes the current settings as the first record if the store is empty
    private static void createSettingsRecord() {
        try {
            recordStore = BundleManager.rewriteOpenRecordStore2("A", true);
            // Writing only into an empty store keeps a single settings record. The layout is
            // boolean, byte, boolean, byte, boolean, then a 4-byte int: 9 bytes in all.
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(sfxEnabled);
                out.writeByte(sfxVolume);
                out.writeBoolean(musicEnabled);
                out.writeByte(musicVolume);
                out.writeBoolean(hintsEnabled);
                out.writeInt(bestScore);
                recordStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Reads the settings record; on any failure falls back to defaults and stores them
    private void loadSettings() {
        boolean loaded = true;
        try {
            recordStore = BundleManager.rewriteOpenRecordStore2("A", false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            int nextRecordId = enumeration.nextRecordId();
            // Only the first record from the enumeration is read. The read order below must match
            // the write order in createSettingsRecord exactly.
            byte[] record = recordStore.getRecord(nextRecordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            sfxEnabled = in.readBoolean();
            sfxVolume = in.readByte();
            musicEnabled = in.readBoolean();
            musicVolume = in.readByte();
            hintsEnabled = in.readBoolean();
            bestScore = in.readInt();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            loaded = false;
        }
        // A record that exists but cannot be parsed also ends up here. createSettingsRecord then
        // adds nothing, because it only writes into an empty store.
        if (!loaded) {
            // bestScore is not part of the reset, so after a failed load it keeps its current
            // value, which is 0 unless something set it earlier.
            resetSettings();
            createSettingsRecord();
        }
    }
}

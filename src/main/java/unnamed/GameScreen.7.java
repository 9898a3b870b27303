package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas for a 320 by 240 screen, holding the map view, units, cursor, sliding list panel and
 * bars. Unit and effect state live in parallel static arrays indexed by slot.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static final int MENU_LIST = 23;
    private static final int MENU_PANEL_SLIDE = 24;
    private static final int SCREEN_GAME = 5;
    private static final int IMG_HUD = 33;
    private static final int SPR_HUD = 35;
    private static final int IMG_PANEL_BACK = 36;
    private static final int IMG_BRACKET_RIGHT = 38;
    private static final int IMG_BRACKET_LEFT = 39;
    private static final int SPR_PANEL_ARROW = 51;
    private static final int SPR_CURSOR = 60;
    private static final int MAX_UNITS = 40;
    private static final int MAX_EFFECTS = 60;

    public static Image mainImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer lineBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int frameTicks;
    public static int idleTicks;
    public Hashtable resources = new Hashtable<>();
    public static Font font = Font.getFont(0, 0, 8);
    public static int screenState;
    public static int previousState;
    public static int nextState;
    public static int keyMask = 0;
    public static boolean keyHeld = false;
    public static boolean firePressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean softKeyPressed;
    public int pointerX;
    public int pointerY;
    public int dragX = 0;
    public int dragY = 0;
    public int margin = 5;
    /**
     * Computed once from the initial margin, giving 310. Later changes to margin do not update it.
     */
    public int innerWidth = 320 - 2 * margin;
    public static int contentTop;
    public static int contentHeight;
    public static byte[][] levelData = (byte[][]) null;
    public static int selectedUnit;
    // -1979 in frameX means the list frame is hidden
    public static int frameX;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;
    public static boolean panelClosing;
    public static int panelSlideX;
    public static int panelY;
    public static int panelTravel;
    public static boolean frameHidden;
    public static int listOffsetX;
    public static int listOffsetY;
    public static int listWidth;
    public static int listHeight;
    public static boolean listLowered;
    public static int focusX;
    public static int focusY;
    public static int cameraX;
    public static int cameraY;
    public static int coins;
    public static int gold;
    public static int energy;
    public static int waveNumber;
    public static int waveTimer;
    public static int facingFrame;
    public static int animTimer;
    public static int halfView = 100;
    public static int cursorWidth;
    public static int moveCooldown = 0;
    // -1979 in unitX marks a free unit slot
    public static int[] unitX = new int[MAX_UNITS];
    public static int[] unitY = new int[MAX_UNITS];
    /**
     * Jitter only shifts drawing; movement and hit tests use unitX and unitY.
     */
    public static byte[] unitJitterX = new byte[MAX_UNITS];
    public static byte[] unitJitterY = new byte[MAX_UNITS];
    public static int[] unitWidth = new int[MAX_UNITS];
    public static int[] unitHeight = new int[MAX_UNITS];
    public static byte[] unitType = new byte[MAX_UNITS];
    /**
     * While non-zero the unit waits unseen and does not move; 0 means released.
     */
    public static int[] unitDelay = new int[MAX_UNITS];
    public static byte[] unitSpeed = new byte[MAX_UNITS];
    // positions in tenths of a pixel
    public static int[] unitFineX = new int[MAX_UNITS];
    public static int[] unitFineY = new int[MAX_UNITS];
    // 1 left, 2 right, 3 up, 4 down
    public static byte[] unitDirection = new byte[MAX_UNITS];
    /**
     * Set from footprintOf.
     */
    public static byte[] unitLayer = new byte[MAX_UNITS];
    public static byte[] unitWaypoint = new byte[MAX_UNITS];
    public static int[] unitHealth = new int[MAX_UNITS];
    public static Sprite[] unitSprites = new Sprite[MAX_UNITS];
    /**
     * Updates left during which the unit skips every third move.
     */
    public static int[] unitSlowTimer = new int[MAX_UNITS];
    public static int furthestWaypoint;
    public static int spawnClock;
    public static int unitAnimFrame;
    public static int[] effectX = new int[MAX_EFFECTS];
    public static byte[] effectKind = new byte[MAX_EFFECTS];
    public static byte[] effectStep = new byte[MAX_EFFECTS];
    public static byte[] effectLength = new byte[MAX_EFFECTS];
    public static byte[] effectFlag = new byte[MAX_EFFECTS];
    public static int effectCount;
    public static boolean moveLeft;
    public static boolean moveRight;
    public static boolean moveUp;
    public static boolean moveDown;
    public static boolean fireDown;
    public static int difficulty;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static boolean statusDirty;
    public static boolean bottomBarDirty;
    public static int hudHeight = 14;
    /**
     * Waypoints are pixel positions that unit centres walk to.
     */
    public static int[] waypointX = new int[15];
    public static int[] waypointY = new int[15];
    public Vector itemList;
    public int linesPerPage;
    public int currentPage;
    public int pageCount;
    public TextLayout textLayout = null;

    /**
     * Takes effect through updatePanelTransition, which only acts in MENU_PANEL_SLIDE.
     */
    private void closePanel()
    {
        panelClosing = true;
        screenState = MENU_PANEL_SLIDE;
        playSound(1, 1, 0);
    }

    /**
     * Runs one step of the panel animation at 30 pixels per update. Opening: the background slides
     * right to x 0, then the frame slides in from the left to panelSlideX + panelTravel / 3, and
     * the list takes input. Closing: the frame slides off to the left, then the background slides
     * back to -panelTravel and the previous state returns.
     */
    private void updatePanelTransition()
    {
        if (screenState != MENU_PANEL_SLIDE) {
            return;
        }

        if (frameX == -1979) {
            if (!frameHidden) {
                // background slides in, then the frame starts to follow
                panelSlideX += 30;
                if (panelSlideX >= 0) {
                    panelSlideX = 0;
                    // Placing the frame one width left of the screen leaves this branch, so the
                    // next update slides the frame in.
                    frameX = -frameWidth;
                }

                repaint();
                serviceRepaints();

                // This return skips marking the bottom bar dirty while opening.
                return;
            }

            // background slides out, then the previous state returns
            panelSlideX -= 30;
            if (panelSlideX <= -panelTravel) {
                panelSlideX = -panelTravel;
                screenState = previousState;
            }

            bottomBarDirty = true;
        } else if (panelClosing) {
            frameX -= 30;
            if (frameX <= -frameWidth) {
                frameX = -1979;
                // frameHidden makes the next update take the background slide-out branch instead
                // of reopening.
                frameHidden = true;
            }
            bottomBarDirty = true;
        } else {
            frameX += 30;
            if (frameX >= (panelSlideX + (panelTravel / 3))) {
                frameX = panelSlideX + (panelTravel / 3);
                screenState = MENU_LIST;
            }
        }

        repaint();
        serviceRepaints();
    }

    private void updateListInput(int key)
    {
        if (screenState != MENU_LIST) {
            return;
        }

        handleKey(key);

        // The page is refreshed on every press, even when paging stops at the first or last page.
        if (upPressed) {
            if (currentPage > 0) {
                currentPage--;
            }

            refreshPage();
        }

        if (downPressed) {
            if (currentPage < pageCount - 1) {
                currentPage++;
            }

            refreshPage();
        }

        if (firePressed) {
            closePanel();

            refreshPage();
        }
    }

    /**
     * Touch zones replay key presses, so touch and keys share updateListInput. A paging key is
     * sent only when there is a page that way. While the list is shown every touch is consumed,
     * even outside the zones.
     */
    private boolean handleListTouch(int x, int y)
    {
        if (screenState == MENU_LIST) {
            // upper quarter of the frame pages back
            if (isInRect(x, y, 0, frameY, 320, frameHeight / 4)) {
                if (currentPage > 0) {
                    keyPressed(KEY_NUM2);
                }
            }

            // lower quarter of the frame pages forward
            if (isInRect(x, y, 0, frameY + ((frameHeight / 4) * 3), 320, frameHeight / 4)) {
                if (currentPage < pageCount - 1) {
                    keyPressed(KEY_NUM8);
                }
            }

            // area above the frame confirms
            if (isInRect(x, y, 0, 0, 320, frameY)) {
                keyPressed(KEY_NUM5);
            }

            return true;
        }

        return false;
    }

    private static void paintPanelBackground(Graphics graphics)
    {
        graphics.drawImage(images[IMG_PANEL_BACK], panelSlideX, panelY, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintPanelFrame(Graphics graphics)
    {
        graphics.setColor(0x6B5138);

        graphics.fillRect(frameX, frameY, frameWidth, frameHeight);

        // borders
        graphics.setColor(0x000000);
        graphics.drawLine(frameX + 1, frameY, (frameX + frameWidth) - 1,
                frameY);
        graphics.drawLine(frameX, frameY + 1, frameX,
                (frameY + frameHeight) - 1);
        graphics.drawLine(frameX + frameWidth, frameY + 1, frameX +
                frameWidth, (frameY + frameHeight) - 1);
        graphics.drawLine(frameX + 1, frameY + frameHeight, (frameX +
                frameWidth) - 1, frameY + frameHeight);

        graphics.setColor(0xC0B8BA);
        graphics.drawLine(frameX + 1, frameY + 2, (frameX +
                frameWidth) - 2, frameY + 2);
        graphics.drawLine(frameX + 1, frameY + 4, (frameX +
                frameWidth) - 2, frameY + 4);
        graphics.drawLine(frameX + 2, frameY + 1, frameX + 2,
                (frameY + frameHeight) - 2);
        graphics.drawLine(frameX + 4, frameY + 1, frameX + 4,
                (frameY + frameHeight) - 2);
        graphics.drawLine(frameX + 6, frameY + 1, frameX + 6,
                (frameY + frameHeight) - 2);
        graphics.drawLine(frameX + frameWidth - 2, frameY + 2, frameX +
                frameWidth - 2, (frameY + frameHeight) - 2);
        graphics.drawLine(frameX + 2, (frameY + frameHeight) - 2,
                (frameX + frameWidth) - 2, (frameY + frameHeight) - 2);

        graphics.drawImage(
                images[IMG_BRACKET_LEFT], (frameX - 1), (frameY - 1),
                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(
                images[IMG_BRACKET_RIGHT], (frameX + frameWidth) + 2, (frameY - 1),
                Graphics.TOP | Graphics.RIGHT);
    }

    private void paintListItems(Graphics graphics)
    {
        // Arrows show only when there is a page in that direction: frame 1 at the top, frame 0 at
        // the bottom.
        if (currentPage > 0) {
            sprites[SPR_PANEL_ARROW].setFrame(1);

            sprites[SPR_PANEL_ARROW].setPosition(
                    frameX + (frameWidth / 2),
                    frameY + 6);

            sprites[SPR_PANEL_ARROW].paint(graphics);
        }

        if (currentPage < pageCount - 1) {
            sprites[SPR_PANEL_ARROW].setFrame(0);

            sprites[SPR_PANEL_ARROW].setPosition(
                    frameX + (frameWidth / 2),
                    ((frameY + frameHeight) - 4) - 6);

            sprites[SPR_PANEL_ARROW].paint(graphics);
        }

        // Page 2 with 5 lines per page starts at item 10.
        int pageStart = currentPage * linesPerPage;

        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0xFFFFFF);

        // draw list items
        if (listLowered) {
            // In the lowered layout the list starts a third of the way down the frame.
            textLayout.selectMode = true;
            textLayout.alignment = 1;
            textLayout.drawItems(itemList, pageStart, frameX +
                    listOffsetX, frameY + (frameHeight / 3), listWidth,
                    listHeight, graphics);
            return;
        }

        textLayout.selectMode = false;
        textLayout.alignment = 1;
        textLayout.drawItems(itemList, pageStart, frameX +
                listOffsetX, frameY + listOffsetY, listWidth,
                listHeight, graphics);
    }

    private void paintPanel(Graphics graphics)
    {
        graphics.setClip(0, hudHeight, 320, 240 - hudHeight);

        // frameX -1979 hides the frame and list while the background slides.
        if (frameX != -1979) {
            paintPanelFrame(graphics);

            paintListItems(graphics);
        }

        // The background is drawn after the frame, so it covers the frame where they overlap.
        paintPanelBackground(graphics);
        // The clip ends excluding both bars.
        graphics.setClip(0, hudHeight, 320, 240 - (2 * hudHeight));
    }

    /**
     * Reads the cursor width, so sprites must be loaded first. animTimer starts at the same 120
     * that updateCursor resets it to.
     */
    private static void resetView()
    {
        focusX = halfView;
        focusY = halfView;
        cameraX = 0;
        cameraY = 0;

        gold = 200;
        energy = 100;
        waveNumber = 0;
        waveTimer = 0;

        facingFrame = 0;
        animTimer = 120;

        cursorWidth = sprites[SPR_CURSOR].getWidth();
    }

    /**
     * The focus is kept so the 40-pixel cursor stays inside the map. The camera puts the focus
     * halfView pixels right of and below the view's corner, then is clamped to the map. Only 240 -
     * 2 * hudHeight rows show map, so with hudHeight 14 and a 400-pixel map cameraY stops at 188,
     * showing rows 188 to 399.
     */
    private static void setFocus(int x, int y)
    {
        focusX = x;
        focusY = y;

        if (focusX < 0) {
            focusX = 0;
        }

        if (focusX > (mapPixelWidth - 40)) {
            focusX = mapPixelWidth - 40;
        }

        if (focusY < 0) {
            focusY = 0;
        }

        if (focusY > (mapPixelHeight - 40)) {
            focusY = mapPixelHeight - 40;
        }

        cameraX = focusX - halfView;
        cameraY = focusY - halfView;

        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraX > (mapPixelWidth - 320)) {
            cameraX = mapPixelWidth - 320;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > ((mapPixelHeight - 240) +
                (2 * hudHeight))) {
            cameraY = (mapPixelHeight - 240) + (2 * hudHeight);
        }
    }

    /**
     * Coins mark the bottom bar for redraw; gold and energy mark the status bar.
     */
    private static void addCoins(int amount)
    {
        coins += amount;
        bottomBarDirty = true;
    }

    private static void addGold(int amount)
    {
        gold += amount;
        statusDirty = true;
    }

    /**
     * Energy never drops below 0.
     */
    private static void spendEnergy(int amount)
    {
        vibrate(200);
        energy -= amount;

        if (energy < 0) {
            energy = 0;
        }

        statusDirty = true;
    }

    private static boolean canMoveTo(boolean checkUnit)
    {
        // Tiles are 20 pixels and the cursor covers 40, so the 2 by 2 tile block under it is
        // checked. A wall always blocks. With checkUnit set, water blocks unless a unit stands at
        // the cursor.
        boolean wall = containsTile(focusX / 20, focusY / 20, 2, 2,
                (byte) 1);
        boolean water = containsTile(focusX / 20, focusY / 20, 2,
                2, (byte) 2);

        if (checkUnit) {
            boolean occupied = findUnitAt(focusX, focusY) != -1979;

            if (!wall && (!water || occupied)) {
                return true;
            }
            return false;
        }
        if (!wall && !water) {
            return true;
        }
        return false;
    }

    private void updateCursor()
    {
        animTimer -= 40;

        if (animTimer < 0) {
            animTimer = 120;

            // The frame cycles 0, 1, 2, -1 and is drawn through Math.abs, so the picture runs 0,
            // 1, 2, 1 back and forth. The timer loses 40 per update from 120, so the frame changes
            // every fourth update.
            if (facingFrame == 2) {
                facingFrame = -1;
            } else if (facingFrame == -1) {
                facingFrame = 0;
            } else {
                facingFrame = (facingFrame + 1) % 3;
            }
        }

        moveLeft = (keyMask & LEFT_PRESSED) != 0;
        moveRight = (keyMask & RIGHT_PRESSED) != 0;
        moveUp = (keyMask & UP_PRESSED) != 0;
        moveDown = (keyMask & DOWN_PRESSED) != 0;
        fireDown = (keyMask & FIRE_PRESSED) != 0;

        // a held key repeats the move every fifth update
        if (moveCooldown > 0) {
            moveCooldown--;
        }

        if ((moveCooldown <= 0) && keyHeld) {
            moveCooldown = 5;
        }

        // Releasing the key clears the cooldown, so the next press moves at once.
        if (!keyHeld) {
            moveCooldown = 0;
        }

        // A move happens only on the update where the cooldown was reset to 5.
        if (moveLeft && (moveCooldown == 5)) {
            setFocus(focusX - 20, focusY);

            int unitIndex = findUnitAt(focusX, focusY);
            setSelectedUnit(unitIndex);
        }

        if (moveRight && (moveCooldown == 5)) {
            setFocus(focusX + 20, focusY);

            int unitIndex = findUnitAt(focusX, focusY);
            setSelectedUnit(unitIndex);
        }

        if (moveUp && (moveCooldown == 5)) {
            setFocus(focusX, focusY - 20);

            int unitIndex = findUnitAt(focusX, focusY);
            setSelectedUnit(unitIndex);
        }

        if (moveDown && (moveCooldown == 5)) {
            setFocus(focusX, focusY + 20);

            int unitIndex = findUnitAt(focusX, focusY);
            setSelectedUnit(unitIndex);
        }

        if (fireDown) {
            // Clearing keyMask consumes the press, so the next update does not act on it again.
            keyMask = 0;

            if (selectedUnit != -1979)
                openScreen(3);
            else {
                // With no unit under the cursor, screen 0 opens only on a spot free of walls and
                // water.
                if (canMoveTo(false)) {
                    openScreen(0);
                }
            }
        }

        if (softKeyPressed) {
            keyMask = 0;
            openScreen(5);
            refreshPage();
        }
    }

    private void paintBottomBar(Graphics graphics)
    {
        if ((screenState != 17) && (screenState != 18) &&
                (screenState != 3)) {
            graphics.setClip(0, hudHeight, 320, 240);
            // Anchor 36 is BOTTOM | LEFT, so the bar image rests on the bottom edge of the
            // 240-pixel screen.
            graphics.drawImage(images[IMG_HUD], 0, 240, 36);

            sprites[SPR_HUD].setFrame((screenState ==
                    SCREEN_GAME) ? 0 : 1);

            sprites[SPR_HUD].setPosition(5, 229);
            sprites[SPR_HUD].paint(graphics);

            graphics.setClip(0, hudHeight, 320, 240 -
                    (2 * hudHeight));
        }

        if (screenState == SCREEN_GAME) {
            // Frame 3 marks a spot the cursor cannot use.
            sprites[SPR_CURSOR].setFrame(canMoveTo(true) ? Math.abs(facingFrame) : 3);

            // The cursor is centred in its 40-pixel cell, using its width on both axes. It is
            // shifted down by hudHeight because the map is drawn below the top bar.
            sprites[SPR_CURSOR].setPosition(focusX - cameraX +
                    ((40 - cursorWidth) / 2),
                    (hudHeight + focusY) - cameraY +
                            ((40 - cursorWidth) / 2));

            sprites[SPR_CURSOR].paint(graphics);
        }
    }

    private static void resetUnits()
    {
        clearIntArray(unitX);
        clearIntArray(unitSlowTimer);

        furthestWaypoint = 0;
        spawnClock = 0;
        unitAnimFrame = 0;
    }

    private static byte footprintOf(byte type)
    {
        // Types 5 and 7 sit on layer 2 and all others on layer 1, which findUnitIn filters by.
        switch (type) {
            case 5:
            case 7:
                return 2;
            default:
                return 1;
        }
    }

    private static int maxHealthOf(byte type)
    {
        switch (type) {
            case 1:
                return 15;
            case 2:
                return 50;
            case 3:
                return 100;
            case 4:
                return 250;
            case 5:
                return 275;
            case 6:
                return 450;
            case 7:
                return 600;
            case 8:
                return 900;
            default:
                return 0;
        }
    }

    private static int rewardOf(byte type)
    {
        switch (type) {
            case 1:
                return 5;
            case 2:
                return 22;
            case 3:
                return 38;
            case 4:
                return 52;
            case 5:
                return 62;
            case 6:
                return 125;
            case 7:
                return 130;
            case 8:
                return 160;
            default:
                return 0;
        }
    }

    private static void assignSprite(int i)
    {
        Sprite[] sprites = GameScreen.sprites;

        switch (unitType[i]) {
            case 1:
                unitSprites[i] = sprites[11];
                return;
            case 2:
                unitSprites[i] = sprites[13];
                return;
            case 3:
                unitSprites[i] = sprites[15];
                return;
            case 4:
                unitSprites[i] = sprites[17];
                return;
            case 5:
                unitSprites[i] = sprites[19];
                return;
            case 6:
                unitSprites[i] = sprites[21];
                return;
            case 7:
                unitSprites[i] = sprites[23];
                return;
            case 8:
                unitSprites[i] = sprites[25];
                break;
            default:
                break;
        }
    }

    private static void chooseDirection(int i)
    {
        // The index advances before anything is checked, so a unit always aims at the waypoint
        // after the one it has reached. furthestWaypoint keeps the highest index any unit has
        // aimed for.
        unitWaypoint[i]++;

        if (furthestWaypoint < unitWaypoint[i]) {
            furthestWaypoint = unitWaypoint[i];
        }

        // -1979 in waypointX ends the route. The heading stays as it is, so the unit walks on
        // until it leaves the map. The arrays hold 15 entries, so a route must reach this marker
        // before index 15.
        if (waypointX[unitWaypoint[i]] == -1979) {
            return;
        }

        int offset = 0;

        // The offset is half the height, so for types above 3 the vertical distance is measured
        // from the unit's top edge rather than its centre.
        if (unitType[i] > 3) {
            offset = unitHeight[i] / 2;
        }

        // head along the axis with the larger distance to the next waypoint
        if (Math.abs(
                ((unitX[i] + (unitWidth[i] / 2)) -
                        waypointX[unitWaypoint[i]])) > Math.abs(
                ((unitY[i] + (unitHeight[i] / 2)) -
                        waypointY[unitWaypoint[i]]) -
                        offset)) {
            if (unitX[i] > waypointX[unitWaypoint[i]]) {
                unitDirection[i] = 1;

                return;
            }
            unitDirection[i] = 2;

            return;
        }
        // Reached when the vertical distance is at least the horizontal one, so ties move
        // vertically.
        if (unitY[i] < waypointY[unitWaypoint[i]]) {
            unitDirection[i] = 4;

            return;
        }
        unitDirection[i] = 3;
    }

    private static void measureSprite(int i)
    {
        unitWidth[i] = unitSprites[i].getWidth();
        unitHeight[i] = unitSprites[i].getHeight();
    }

    private static void spawnUnit(byte type, byte level, byte target)
    {
        int slot;

        if ((slot = findFree(unitX)) == -1) {
            return;
        }

        unitType[slot] = type;

        // Division binds before the addition. Level 1 gives 20 plus half the random part; other
        // levels give level * 20 plus the full random part.
        unitDelay[slot] = (level * 20) +
                randomInt(20) /
                        ((level == 1) ? 2 : 1);

        unitSpeed[slot] = 10;
        unitWaypoint[slot] = target;

        assignSprite(slot);
        measureSprite(slot);

        // The unit is centred on waypoint target only so that chooseDirection can pick its heading
        // toward target + 1. The switch below then moves it off the map along that heading,
        // keeping the other coordinate.
        unitX[slot] = waypointX[target] -
                (unitWidth[slot] / 2);

        unitY[slot] = waypointY[target] -
                (unitHeight[slot] / 2);

        chooseDirection(slot);

        unitJitterX[slot] = (byte) randomInt(5);
        unitJitterY[slot] = (byte) randomInt(5);

        // start just outside the map edge it walks in from
        switch (unitDirection[slot]) {
            case 1:
                unitX[slot] = mapWidthTiles * 20;

                break;
            case 2:
                unitX[slot] = -unitWidth[slot];

                break;
            case 3:
                unitY[slot] = mapHeightTiles * 20;

                break;
            case 4:
                unitY[slot] = -unitHeight[slot];

                break;
            default:
                break;
        }

        // Fine positions are ten times the pixel ones, so speed 10 moves one pixel per update.
        unitFineX[slot] = unitX[slot] * 10;

        unitFineY[slot] = unitY[slot] * 10;

        unitLayer[slot] = footprintOf(type);
        unitHealth[slot] = maxHealthOf(type);
    }

    private static int findUnitIn(int minX, int minY, int maxX, int maxY,
                                  int kind, int start)
    {
        for (int index = start; index < MAX_UNITS; index++) {
            // Only released units whose centre lies strictly inside the box match, and kind 3
            // matches every layer. Returns -1 when nothing matches, unlike the -1979 of
            // findUnitAt. start lets a caller continue after a previous hit.
            if (unitDelay[index] == 0 &&
                    ((unitX[index] +
                            (unitWidth[index] / 2)) > minX) &&
                    ((unitY[index] +
                            (unitHeight[index] / 2)) > minY) &&
                    ((unitX[index] +
                            (unitWidth[index] / 2)) < maxX) &&
                    ((unitY[index] +
                            (unitHeight[index] / 2)) < maxY) &&
                    ((unitLayer[index] == kind) || (kind == 3))) {
                return index;
            }
        }

        return -1;
    }

    private void damageUnit(int unit, int kind, int amount)
    {
        if (unitX[unit] != -1979) {
            unitHealth[unit] -= amount;

            if (unitHealth[unit] <= 0) {
                // The coin reward is type times (count for the route minus the unit's waypoint)
                // times (difficulty + 1). Type 3 at waypoint 4, with a count of 10 on difficulty
                // 1, pays 3 * 6 * 2 = 36, so units stopped earlier pay more.
                addCoins((unitType[unit] *
                        (countUsed(waypointX) -
                                unitWaypoint[unit])) *
                        (difficulty + 1));

                addGold(rewardOf(unitType[unit]));

                // Type 1 leaves no effect; the others get one placed 10 left and 8 up from their
                // centre.
                if (unitType[unit] != 1) {
                    spawnEffect(1,
                            unitX[unit] +
                                    (unitWidth[unit] / 2) -
                                    10,
                            unitY[unit] +
                                    (unitHeight[unit] / 2) -
                                    8, 0,
                            4);
                }

                // Only unitX marks the slot free, so unitType is still valid for choosing the
                // sound below.
                unitX[unit] = -1979;

                if (unitType[unit] == 1) {
                    playSound(1, 3, 0);
                    return;
                }
                playSound(1, 2, 0);
                return;
            }
            switch (kind) {
                case 5:
                    // Only a unit that survives the hit is slowed. A kind 5 hit of 3 slows it for
                    // 60 updates.
                    unitSlowTimer[unit] =
                            20 * amount;

                    break;
                default:
                    break;
            }
        }
    }

    private static void updateUnits()
    {
        if (screenState != SCREEN_GAME) {
            return;
        }

        spawnClock += 10;
        unitAnimFrame = (unitAnimFrame + 1) % 6;

        boolean kindPending = true;

        for (int index = 0; index < MAX_UNITS; index++) {
            if (unitX[index] != -1979) {
                if (unitDelay[index] == 0) {
                    // a slowed unit skips every third step
                    if (unitSlowTimer[index] > 0) {
                        unitSlowTimer[index]--;

                        // The timer is tested after decrementing, so a timer of 60 skips 20 of the
                        // next 60 moves.
                        if ((unitSlowTimer[index] %
                                3) == 0) {
                            continue;
                        }
                    }

                    switch (unitDirection[index]) {
                        case 1:
                            unitFineX[index] -= unitSpeed[index];

                            break;
                        case 2:
                            unitFineX[index] += unitSpeed[index];

                            break;
                        case 3:
                            unitFineY[index] -= unitSpeed[index];

                            break;
                        case 4:
                            unitFineY[index] += unitSpeed[index];

                            break;
                        default:
                            break;
                    }

                    unitX[index] = unitFineX[index] /
                            10;

                    unitY[index] = unitFineY[index] /
                            10;

                    // A unit arrives when the waypoint lies within speed / 10 pixels of its centre
                    // on both axes, which is one pixel at speed 10. Its centre is then snapped
                    // onto the waypoint before the next heading is chosen.
                    if ((waypointX[unitWaypoint[index]] >=
                            ((unitX[index] +
                                    (unitWidth[index] / 2)) -
                                    (unitSpeed[index] / 10))) &&
                            (waypointX[unitWaypoint[index]] <=
                                    ((unitX[index] +
                                            (unitWidth[index] / 2)) +
                                            (unitSpeed[index] / 10))) &&
                            (waypointY[unitWaypoint[index]] >=
                                    ((unitY[index] +
                                            (unitHeight[index] / 2)) -
                                            (unitSpeed[index] / 10))) &&
                            (waypointY[unitWaypoint[index]] <=
                                    ((unitY[index] +
                                            (unitHeight[index] / 2)) +
                                            (unitSpeed[index] / 10)))) {
                        unitX[index] = waypointX[unitWaypoint[index]] -
                                (unitWidth[index] / 2);

                        unitY[index] = waypointY[unitWaypoint[index]] -
                                (unitHeight[index] / 2);

                        chooseDirection(index);
                    }

                    // leaving the map costs energy
                    if ((unitX[index] < (-unitWidth[index])) ||
                            (unitY[index] <
                                    (-unitHeight[index])) ||
                            (unitX[index] > (mapWidthTiles * 20)) ||
                            (unitY[index] > (mapHeightTiles * 20))) {
                        // The energy lost equals the unit's type.
                        spendEnergy(unitType[index]);
                        unitX[index] = -1979;
                    }
                } else {
                    // only the first waiting unit is checked for release
                    if (kindPending) {
                        kindPending = false;

                        // spawnClock grows by 10 each update and is zeroed on every release, so
                        // spawnClock / 10 counts updates since the last release. Each delay is
                        // therefore measured from the previous release: a delay of 45 releases the
                        // unit on the 46th update after it.
                        if (unitDelay[index] < (spawnClock / 10)) {
                            unitDelay[index] = 0;
                            spawnClock = 0;
                        }
                    }
                }
            }
        }
    }

    private static void paintHealthBars(Graphics graphics)
    {
        // The bar sits 8 pixels above the unit's drawn top edge and is 15 + type pixels wide. Its
        // black outline is one pixel larger on each side.
        for (int i = 0; i < MAX_UNITS; i++) {
            if (unitX[i] != -1979 && unitDelay[i] == 0 &&
                    isOnScreen((unitX[i] +
                                    unitJitterX[i]) -
                                    1,
                            (unitY[i] +
                                    unitJitterY[i]) -
                                    8 -
                                    1, 15 +
                                    unitType[i] + 1, 3)) {
                graphics.setColor(0);

                graphics.drawRect((unitX[i] + unitJitterX[i]) -
                        cameraX -
                        1,
                        (unitY[i] + unitJitterY[i]) -
                                cameraY +
                                hudHeight -
                                8 -
                                1, 15 +
                                unitType[i] + 1, 3);

                graphics.setColor(0xFF0000);

                // The bar width is scaled in fixed point with 8 fractional bits. Health shifted up
                // 16, divided by the maximum shifted up 8, gives a ratio out of 256. That ratio is
                // multiplied by the full width shifted up 8, then shifted back down 16. Type 2 at
                // 25 of 50 health: 1638400 / 12800 = 128, times 17 << 8 = 4352 gives 557056, and
                // >> 16 leaves 8 of 17 pixels. unitType must be 1 to 8, the only types with a
                // non-zero maximum.
                graphics.fillRect((unitX[i] + unitJitterX[i]) -
                        cameraX,
                        (unitY[i] + unitJitterY[i]) -
                                cameraY + hudHeight -
                                8,
                        ((unitHealth[i] << 8) << 8) /
                                (maxHealthOf(
                                        unitType[i]) << 8) *
                                (15 +
                                        unitType[i] <<
                                8) >> 8 >>
                                8, 2);
            }
        }
    }

    private static void paintUnits(Graphics graphics)
    {
        int frameOffset = 0;
        int offsetX = 0;
        int offsetY = 0;
        int shadowW = 0;

        int shadowH = 0;

        for (int index = 0; index < MAX_UNITS; index++) {
            if (unitX[index] != -1979 && unitDelay[index] == 0) {
                // Type 1 has no headings; it toggles between frames 0 and 1 every three updates.
                if (unitType[index] == 1) {
                    unitSprites[index].setFrame(unitAnimFrame /
                            3);
                } else {
                    // shadowW and shadowH hold the size of the extra part and are set only for
                    // types 5 and 7, the only types that draw one.
                    if (unitType[index] == 5) {
                        shadowW = 5;
                        shadowH = 5;
                    } else if (unitType[index] == 7) {
                        shadowW = 15;
                        shadowH = 11;
                    }

                    // Each heading selects a two-frame pair for the extra part: left 0-1, down
                    // 2-3, right 4-5, up 6-7. It places the part just behind the unit: past the
                    // right edge when walking left, before the left edge when walking right, below
                    // when walking up and above when walking down.
                    switch (unitDirection[index]) {
                        case 1:
                            frameOffset = (unitAnimFrame / 3) % 2;

                            offsetX = unitWidth[index] - 0;

                            offsetY = ((unitHeight[index] - shadowH) / 2) -
                                    ((unitType[index] == 7) ? 1 : 0);
                            unitSprites[index].setFrame(0);

                            break;

                        case 2:
                            frameOffset = 4 + ((unitAnimFrame / 3) % 2);

                            offsetX = (-shadowW) + 0;

                            offsetY = ((unitHeight[index] - shadowH) / 2) -
                                    ((unitType[index] == 7) ? 1 : 0);
                            unitSprites[index].setFrame(2);

                            break;

                        case 3:
                            frameOffset = 6 + ((unitAnimFrame / 3) % 2);

                            offsetX = ((unitWidth[index] - shadowW) / 2) +
                                    ((unitType[index] == 7) ? 1 : 0);

                            offsetY = (unitHeight[index] - 0) +
                                    ((unitType[index] == 7) ? 1 : 0);
                            unitSprites[index].setFrame(3);

                            break;

                        case 4:
                            frameOffset = 2 + ((unitAnimFrame / 3) % 2);

                            offsetX = ((unitWidth[index] - shadowW) / 2) +
                                    ((unitType[index] == 7) ? 1 : 0);

                            offsetY = (-shadowH) + 0;
                            unitSprites[index].setFrame(1);

                            break;

                        default:
                            break;
                    }
                }

                if (isOnScreen(unitX[index] + unitJitterX[index],
                        unitY[index] +
                                unitJitterY[index],
                        unitWidth[index], unitHeight[index])) {
                    unitSprites[index].setPosition((unitX[index] + unitJitterX[index]) -
                            cameraX,
                            (unitY[index] + unitJitterY[index]) -
                                    cameraY +
                                    hudHeight);

                    unitSprites[index].paint(graphics);
                }

                // types 5 and 7 carry an extra animated part
                if ((unitType[index] == 5) &&
                        isOnScreen(
                                (unitX[index] +
                                        unitJitterX[index]) +
                                        offsetX,
                                (unitY[index] +
                                        unitJitterY[index]) +
                                        offsetY, 5, 5)) {
                    sprites[18].setFrame(frameOffset);

                    sprites[18].setPosition((unitX[index] + unitJitterX[index]) -
                            cameraX +
                            offsetX,
                            ((unitY[index] +
                                    unitJitterY[index]) -
                                    cameraY) +
                                    hudHeight + offsetY);

                    sprites[18].paint(graphics);
                } else if ((unitType[index] == 7) &&
                        isOnScreen((unitX[index] +
                                        unitJitterX[index]) +
                                        offsetX,
                                (unitY[index] +
                                        unitJitterY[index]) +
                                        offsetY, 15, 11)) {
                    sprites[16].setFrame(frameOffset);

                    sprites[16].setPosition((unitX[index] + unitJitterX[index]) -
                            cameraX +
                            offsetX,
                            ((unitY[index] +
                                    unitJitterY[index]) -
                                    cameraY) +
                                    hudHeight + offsetY);

                    sprites[16].paint(graphics);
                }
            }
        }
    }

    private static void resetEffects()
    {
        clearIntArray(effectX);
        effectCount = -1;
    }

    /**
     * slot must be below MAX_EFFECTS.
     */
    private static void addEffect(int slot, int x, byte kind, byte step,
                                  byte length, byte flag)
    {
        effectX[slot] = x;
        effectKind[slot] = kind;
        effectStep[slot] = step;
        effectLength[slot] = length;
        effectFlag[slot] = flag;
    }
}

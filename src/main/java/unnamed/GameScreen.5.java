package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

  public static Image backgroundImage;
  public static final StringBuffer textBuffer = new StringBuffer();
  public static final StringBuffer workBuffer = new StringBuffer();
  public static Image[] images = new Image[61];
  public static Sprite[] sprites = null;
  public static int frameCounter;
  public static int frameDelay;
  public static Font font = Font.getFont(0, 0, 8);
  public static int fontHeight = GameScreen.font.getHeight();
  public static int screenState;
  public static int nextScreen;
  public static int previousScreen;
  public static int splashTime = 3000;
  public Thread gameThread;
  public static int scoreLimit = 9999;
  public static int score = 0;
  public static boolean pauseRequested = false;
  public static boolean soundOn;
  public static boolean repaintNeeded;
  public static boolean loaded;
  public int menuCursor;
  public int scrollOffset = 0;
  public int scrollTarget = 0;
  public Image bufferImage = null;
  public int touchX;
  public int touchY;
  public int touchState;
  public int screenWidth = 320;
  public static RecordStore settingsStore = null;
  public static RecordStore saveStore = null;
  public Vector messageQueue = new Vector();
  public Menu menu = null;
  public int margin = 5;
  /**
   * Computed once with margin 5, giving 310. Later changes to margin do not update it.
   */
  public int contentWidth = 320 - 2 * margin;
  public static int cameraX2;
  public static int cameraY2;
  public static int cursorTileX;
  public static int cursorTileY;
  public static int levelCols;
  public static int levelRows;
  public static int hudHeight = 14;
  public static int[] pathX = new int[15];
  public static int[] pathY = new int[15];
  public static int menuSelection;
  public static boolean levelUpFlag;

  public final void paintDialog(Graphics graphics) {
    paintBackdrop(graphics);

    // Each dialog row is one text line plus padding above and below, and as many rows as fit in
    // 200 px are used, up to 6. With a font height of 16 a row is 22 px, 200 / 22 = 9 is capped to
    // 6, START_Y = (240 - 132) / 2 - 4 = 50 and END_Y = 50 + 132 + 6 = 188.
    int ROWS = 200 / (getRowPadding() * 2 + font.getHeight());
    ROWS = ROWS > 6 ? 6 : ROWS;
    int START_Y = (240 - ROWS * (getRowPadding() * 2 + font.getHeight())) / 2 - 4;
    int END_Y = START_Y
        + ROWS * (getRowPadding() * 2 + font.getHeight()) + 6;

    // END_Y is fixed before this, so the title line grows the box upward only, by one text line
    // plus 3 px.
    START_Y -= fontHeight + 3;

    // border
    graphics.setColor(0x6B5138);
    graphics.fillRect(margin, START_Y, contentWidth, END_Y - START_Y);
    graphics.setColor(0);
    graphics.drawLine(margin + 1, START_Y, margin + contentWidth - 1, START_Y);
    graphics.drawLine(margin, START_Y + 1, margin, END_Y - 1);
    graphics.drawLine(margin + contentWidth, START_Y + 1, margin + contentWidth, END_Y
        - 1);
    graphics.drawLine(margin + 1, END_Y, margin + contentWidth - 1, END_Y);

    graphics.setColor(0xC0B8BA);
    graphics.drawLine(margin + 1, START_Y + 2, margin + contentWidth - 2, START_Y + 2);
    graphics.drawLine(margin + 1, START_Y + 4, margin + contentWidth - 2, START_Y + 4);
    graphics.drawLine(margin + 2, START_Y + 1, margin + 2, END_Y - 2);
    graphics.drawLine(margin + 4, START_Y + 1, margin + 4, END_Y - 2);
    graphics.drawLine(margin + 6, START_Y + 1, margin + 6, END_Y - 2);
    graphics.drawLine(margin + contentWidth - 2, START_Y + 2, margin + contentWidth - 2, END_Y
        - 2);
    graphics.drawLine(margin + 2, END_Y - 2, margin + contentWidth - 2, END_Y - 2);

    // top left corner image
    graphics.drawImage(images[39], margin - 1, START_Y - 1, Graphics.LEFT | Graphics.TOP);
    // top right corner image
    graphics.drawImage(images[38], margin + contentWidth + 2, START_Y - 1, Graphics.RIGHT
        | Graphics.TOP);

    // draw title
    String title = lookupText("55");
    paintTextInClip(graphics, title, START_Y + 4, margin + getPadding(), 320
        - margin);
    graphics.setColor(0);
    graphics.drawLine(margin + 7, START_Y + 4 + fontHeight + 3, margin + contentWidth
        - 3, START_Y + 4 + fontHeight + 3);
    graphics.setColor(0xFFFFFF);
{
    // markers on the top and bottom edge
    graphics.setClip(0, 0, 320, 240);
    sprites[51].setFrame(1);
    sprites[51].setPosition(155, START_Y - 3);
    sprites[51].paint(graphics);
    sprites[51].setFrame(0);
    sprites[51].setPosition(155, END_Y - 3);
    sprites[51].paint(graphics);
}

  }

  public final void fillBox(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(0xFA8B02);
    // The fill sits 2 px inside the given box, and the border 1 px inside, so the border frames
    // the fill.
    graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
    graphics.setColor(0x000000);
    graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
    graphics.setColor(0x000000);
  }

  public final void drawSelectedItem(Graphics graphics, String text) {
    paintSideTab(graphics, text, true);
  }

  public final void drawItem(Graphics graphics, String text) {
    paintSideTab(graphics, text, false);
  }

  public final void drawRow(Graphics graphics, int xpos, int ypos, int endX,
      int height, boolean doubleBorder, boolean dark) {
    graphics.setColor(0);
    graphics.drawLine(xpos + 7, ypos, endX - 3, ypos);
    // dark overrides doubleBorder. doubleBorder only picks the fill colour of a light row.
    if (dark) {
      graphics.setColor(0xF05400);
      graphics.drawLine(xpos + 7, ypos + 1, endX - 3, ypos + 1);
      graphics.setColor(0xFA8B02);
    } else {
      graphics.setColor(0xA4927F);
      graphics.drawLine(xpos + 7, ypos + 1, endX - 3, ypos + 1);
      if (doubleBorder) {
        graphics.setColor(0x649A9B);
      } else {
        graphics.setColor(0x6B5138);
      }
    }
    graphics.fillRect(xpos + 7, ypos + 2, endX - 9, height - 2);
    graphics.setColor(0);
  }

  public final int getPadding() {
    return 3;
  }

  public final int getGap() {
    return 3;
  }

  public final int getRowPadding() {
    return 3;
  }

  /**
   * Labels 0-9 map to descending keys. Any index outside 0-12 returns null, not an empty string.
   */
  public final String getLabel(int n) {
    switch (n) {
      case 0:
        return lookupAlt("34");
      case 1:
        return lookupAlt("33");
      case 2:
        return lookupAlt("32");
      case 3:
        return lookupAlt("31");
      case 4:
        return lookupAlt("30");
      case 5:
        return lookupAlt("29");
      case 6:
        return lookupAlt("28");
      case 7:
        return lookupAlt("27");
      case 8:
        return lookupAlt("26");
      case 9:
        return lookupAlt("25");

      case 10:
        return lookupAlt("52");
      case 11:
        return lookupAlt("24");
      case 12:
        return lookupAlt("23");
    }
    return null;
  }

  public final void showScreen() {
    // show canvas
    Display.getDisplay(GameMidlet.midlet).setCurrent(this);

    // init menu
    menu = null;

    // free resources
    freeMemory();

    menuSelection = 4;

    // notify
    finishLoading();
  }

  // level size in world coordinates
  public static int mapPixelWidth, mapPixelHeight;

  // level size in cells
  public static int mapCols, mapHeight;

  // level space
  public static byte[][] levelData = null;

  // unload current level from memory
  private static void clearMap() {
    levelData = null;
    freeMemory();
  }

  private static void resizeMap(int newWidth, int newHeight) {
    // set new values
    mapPixelWidth = newWidth;
    mapPixelHeight = newHeight;

    // update cols
    mapCols = (mapPixelWidth + 10) / 20;
    mapHeight = (mapPixelHeight + 10) / 20;

    // new space
    clearMap();
    levelData = new byte[mapCols][mapHeight];
  }

  private static void setTile(int col, int row, byte type) {
    // Writes outside the map are ignored without error.
    if (col < 0) {
      return;
    }
    if (row < 0) {
      return;
    }
    if (col >= mapCols) {
      return;
    }
    if (row >= mapHeight) {
      return;
    }
    levelData[col][row] = type;
  }

  private static boolean containsTile(int col, int row, int cw, int rh,
                                      byte type) {
    // Only the top-left cell is range-checked. The caller must keep the whole cw by rh block
    // inside the map.
    if (col < 0) {
      return false;
    }
    if (row < 0) {
      return false;
    }
    if (col >= mapCols) {
      return false;
    }
    if (row >= mapHeight) {
      return false;
    }

    for (int x = col; x < col + cw; x++) {
      for (int y = row; y < row + rh; y++) {
        if (levelData[x][y] == type) {
          return true;
        }
      }
    }

    return false;
  }

  // ground tiles
  public TiledLayer tileLayer;

  // sprites
  public LayerManager layers;

  private void unloadLayers() {
    tileLayer = null;
    layers = null;
    freeMemory();
  }

  private void loadLevel(int level) {
    try {
      unloadLayers();
      layers = new LayerManager();
      InputStream in = getClass()
          .getResourceAsStream(BundleManager.rewriteResource2(new StringBuffer().append("/").append(level)
          .append(".b").toString()));
      DataInputStream stream = new DataInputStream(in);
      // header: section count and map size in cells
      char sectionCount = stream.readChar();
      levelCols = stream.readChar();
      levelRows = stream.readChar();
      resizeMap(levelCols * 20, levelRows * 20);
      for (int section = 0; section < sectionCount; section++) {
        // Each section starts with a char that is read and discarded.
        stream.readChar();
        switch (section) {
          case 0: {
            // ground tiles, column by column
            stream.readChar();
            // Cells are stored column by column, and a zero leaves the cell at the layer's empty
            // default.
            tileLayer = new TiledLayer(levelCols, levelRows, images[0], 20, 20);
            for (int col = 0; col < levelCols; col++) {
              for (int row = 0; row < levelRows; row++) {
                char tile;
                if ((tile = stream.readChar()) != '\0') {
                  tileLayer.setCell(col, row, tile);
                }
              }
            }
            break;
          }
          case 1: {
            // map cell types, row by row
            int rows = levelRows;
            int cols = levelCols;
            for (int row = 0; row < rows; row++) {
              for (int col = 0; col < cols; col++) {
                setTile(col, row, stream.readByte());
              }
            }
            break;
          }
          case 2: {
            // path points, then level objects
            short pointCount = stream.readShort();
            for (int j = 0; j < pointCount; j++) {
              char pointIndex = stream.readChar();
              // pointIndex must be below 15, the size of the path arrays.
              pathX[pointIndex] = stream.readInt();
              pathY[pointIndex] = stream.readInt();
            }
            short objectCount = stream.readShort();
            for (int j = 0; j < objectCount; j++) {
              byte kind = (byte) stream.readChar();
              // Java evaluates arguments left to right, so after the kind the stream order is two
              // chars, then three chars narrowed to bytes. The kind is read first but passed
              // third.
              addLevelObject(stream.readChar(), stream.readChar(), kind, (byte) stream.readChar(),
                  (byte) stream.readChar(), (byte) stream.readChar());
            }
            break;
          }
          default:
            break;
        }
      }
      layers.append(tileLayer);
      return;
    } catch (Exception e) {
      return;
    }
  }

  // animated effects
  public static int[] effectType = new int[50];
  public static int[] effectX = new int[50];
  public static int[] effectY = new int[50];
  public static int[] effectAge = new int[50];
  public static int[] effectLife = new int[50];
  public static int effectTimer = 0;

  private static void clearEffectSlots() {
    clearIntArray(effectType);
  }

  private static int countFreeSlots() {
    int cnt = 0;
    for (int i = 49; i >= 0; i--) {
      // Counts slots that are in use and whose type is not 2.
      if (effectType[i] == -1979 || effectType[i] == 2) {
        continue;
      }
      cnt++;
    }
    return cnt;
  }

  private static void addEffect(int type, int x, int y, int anim, int counter) {
    int index;
    if ((index = findFree(effectType)) == -1) {
      return;
    }
    effectType[index] = type;
    effectX[index] = x;
    effectY[index] = y;
    effectLife[index] = counter;
    // Age starts at -anim, and drawEffects skips negative ages, so anim is a delay in aging steps
    // before the effect shows. It then stays visible for counter steps, since it is freed once age
    // reaches counter.
    effectAge[index] = -anim;
  }

  private static void tickEffects() {
    effectTimer++;
    // Only every third call is true (40, 80, 120), so effects age once per three ticks. With the
    // reset below, effectTimer stays in 1..3.
    if (effectTimer * 40 % 120 == 0) {
      for (int i = 0; i < 50; i++) {
        if (effectType[i] == -1979) {
          continue;
        }
        if ((++effectAge[i]) >= effectLife[i]) {
          effectType[i] = -1979;
        }
      }
      effectTimer = 0;
    }
  }

  private static void drawEffects(Graphics graphics) {
    for (int i = 0; i < 50; i++) {
      if (effectType[i] == -1979 || effectAge[i] < 0) {
        continue;
      }
      switch (effectType[i]) {
        case 0:
          // Each type has its own sprite, frame cycle and on-screen box size. Screen y is shifted
          // down by hudHeight so effects sit below the HUD.
          if (!isOnScreen(effectX[i], effectY[i], 40, 22)) {
            break;
          }
          sprites[34].setFrame(effectAge[i] % 2);
          sprites[34].setPosition(effectX[i] - cameraX2, effectY[i] -
              cameraY2 + hudHeight);
          sprites[34].paint(graphics);
          break;
        case 1:
          if (!isOnScreen(effectX[i], effectY[i], 20, 17)) {
            break;
          }
          sprites[12].setFrame(effectAge[i] % 4);
          sprites[12].setPosition(effectX[i] - cameraX2,
              effectY[i] - cameraY2 + hudHeight);
          sprites[12].paint(graphics);
          break;
        case 2:
          if (!isOnScreen(effectX[i], effectY[i], 11, 8)) {
            break;
          }
          sprites[14].setFrame(effectAge[i] % 4);
          sprites[14].setPosition(effectX[i] - cameraX2,
              effectY[i] - cameraY2 + hudHeight);
          sprites[14].paint(graphics);
          break;
        case 3:
          if (!isOnScreen(effectX[i], effectY[i], 11, 9)) {
            break;
          }
          sprites[32].setFrame(effectAge[i] % 3);
          sprites[32].setPosition(effectX[i] - cameraX2,
              effectY[i] - cameraY2 + hudHeight);
          sprites[32].paint(graphics);
          break;
        case 4:
          if (!isOnScreen(effectX[i], effectY[i], 13, 11)) {
            break;
          }
          sprites[30].setFrame(effectAge[i] % 3);
          sprites[30].setPosition(effectX[i] - cameraX2,
              effectY[i] - cameraY2 + hudHeight);
          sprites[30].paint(graphics);
          break;
        case 5:
          if (!isOnScreen(effectX[i], effectY[i], 22, 23)) {
            break;
          }
          sprites[28].setFrame(effectAge[i] % 3);
          sprites[28].setPosition(effectX[i] - cameraX2,
              effectY[i] - cameraY2 + hudHeight);
          sprites[28].paint(graphics);
          break;
        case 6:
          if (!isOnScreen(effectX[i], effectY[i], 22, 21)) {
            break;
          }
          sprites[26].setFrame(effectAge[i] % 3);
          sprites[26].setPosition(effectX[i] - cameraX2,
              effectY[i] - cameraY2 + hudHeight);
          sprites[26].paint(graphics);
          break;
        case 7:
          if (!isOnScreen(effectX[i], effectY[i], 32, 35)) {
            break;
          }
          sprites[24].setFrame(effectAge[i] % 3);
          sprites[24].setPosition(effectX[i] - cameraX2, effectY[i]
              - cameraY2 + hudHeight);
          sprites[24].paint(graphics);
          break;
        case 8:
          if (!isOnScreen(effectX[i], effectY[i], 32, 36)) {
            break;
          }
          sprites[22].setFrame(effectAge[i] % 3);
          sprites[22].setPosition(effectX[i] - cameraX2, effectY[i]
              - cameraY2 + hudHeight);
          sprites[22].paint(graphics);
          break;
        default:
          break;
      }
    }
  }

  public int cameraX = 0;
  public int cameraY = 0;

  public static int animTick;
  public static int keys;
  public static int itemCountB;
  public static int panStepY;
  public static int animFrame;

  private static void initScale() {
    int m = countUnlocked();
    keys = 7;
    panStepY = 12;
    // Both values double for each unlocked entry beyond the first: 7 and 12 at one or fewer, 28
    // and 48 at three.
    for (int i = 1; i < m; i++) {
      keys *= 2;
      panStepY *= 2;
    }
    itemCountB = 0;
    animFrame = 0;
  }

  private static void resetPan() {
    animTick = 0;
    itemCountB = 0;
    animFrame = 0;
  }

  private static void applyPan() {
    // The total spent is itemCountB * keys + animFrame * panStepY. cursorTileX is then capped at
    // 100, while cursorTileY has no cap.
    addGold(-itemCountB * keys);
    addGold(-animFrame * panStepY);
    cursorTileX += itemCountB;
    if (cursorTileX > 100) {
      cursorTileX = 100;
    }
    cursorTileY += animFrame;
    // This runs after cursorTileY has grown, so a move that crosses a five-step boundary with a 1
    // in barPattern raises the flag in the same call.
    if (levelReached < countUnlocked()) {
      levelUpFlag = true;
    }
    itemCountB = 0;
    animFrame = 0;
    screenState = 5;
  }

  // towers
  public static int[] enemyId = new int[200];
  public static int[] enemyHp = new int[200];
  public static int[] particleVX = new int[200];
  public static int[] particleVY = new int[200];
  public static int[] particleLife = new int[200];
  public static int[] enemyCol = new int[200];
  public static int[] enemyRow = new int[200];
  public static int[] enemyTileX = new int[200];
  public static int[] enemyTileY = new int[200];
  public static int[] enemyCenterX = new int[200];
  public static int[] enemyMaxHp = new int[200];
  public static int[] enemyKind = new int[200];
  public static int[] enemyCenterY = new int[200];
  public static int[] enemyFrame = new int[200];
  public static int[] enemyLevel = new int[200];

  // tower flags
  public static boolean[] enemyAlive = new boolean[200];

  /**
   * Only enemyId and enemyOrder are cleared here. The other tower arrays keep stale values until a
   * slot is reused.
   */
  private static void clearLists() {
    clearIntArray(enemyId);
    clearIntArray(enemyOrder);
    emptyMarker = -1979;
  }

  public static int[] barPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0,
      0, 1, 0, 0, 0, 0, 1};

  public static Sprite[] unitSprites = new Sprite[200];

  // tower indices sorted by y
  public static int[] enemyOrder = new int[200];

  public static int emptyMarker;

  // gameplay
  public static int levelReached;
  public static int gold;

  // power
  public static int availablePower;

  // unlock pattern, one entry per five steps
  private static int countUnlocked() {
    int count = 0;
    // Entries 0 through cursorTileY / 5 inclusive are summed, stopping at the pattern's 16
    // entries. cursorTileY 12 sums entries 0-2 for 1, and 15 sums entries 0-3 for 2.
    for (int i = 0; i < barPattern.length && cursorTileY / 5 >= i; i++) {
      count += barPattern[i];
    }
    return count;
  }

  private static int getTowerRange(int i, int level) {
    switch (i) {
      case 0:
        return 20;
      default:
      case 4:
        return 20 + 20 * (level + 1);
      case 1:
        return 40;
      case 2:
      case 3:
        // Types 2 and 3 stop growing after level 1, so the range is 40 at level 0 and 60 from
        // level 1 on. Type 4 and unknown types keep growing by 20 per level.
        return 20
            + 20
            * (level < 2 ? level + 1 : 2);
    }
  }

  private static int getUpgradeCost(int i, int level) {
    // There are three tiers, level 0, level 1 and anything higher, and an unknown type costs 0 in
    // every tier.
    if (level == 0) {
      switch (i) {
        case 0:
          return 0;
        case 1:
          return 4;
        case 2:
          return 20;
        case 3:
          return 30;
        case 4:
          return 80;
        case 5:
          return 60;
      }
    } else {
      if ((level) == 1) {
        switch (i) {
          case 0:
            return 0;
          case 1:
            return 7;
          case 2:
            return 35;
          case 3:
            return 50;
          case 4:
            return 140;
          case 5:
            return 110;
        }
      } else {
        switch (i) {
          case 0:
            return 0;
          case 1:
            return 9;
          case 2:
            return 45;
          case 3:
            return 65;
          case 4:
            return 190;
          case 5:
            return 150;
        }
      }
    }
    return 0;
  }

  private static int getTypeFlag(int i) {
    switch (i) {
      default:
      case 0:
        return 0;
      case 4:
        return 1;
      case 1:
      case 2:
      case 3:
      case 5:
        return 3;
    }
  }

  private static int getCooldown(int i, int level) {
    switch (i) {
      case 0:
        return 50 * 3;
      case 1:
        // Each level takes 5 off the cooldown. Type 0 is a fixed 150.
        return 50 - 5 * level;
      case 2:
      case 3:
        return 70 - 5 * level;
      case 4:
        return 80 - 5 * level;
      case 5:
        return 120 - 5 * level;
    }
    return 0;
  }

  private static int getIncome(int i, int level) {
    switch (i) {
      case 0:
        return 50 * (level + 1);
      case 1:
        return 20 * (level + 1);
      case 2:
        return 100 * (level + 1);
      case 3:
        return 150 * (level + 1);
      case 4:
        return 400 * (level + 1);
      case 5:
        return 500 * (level + 1);
      default:
        return 0;
    }
  }

  private static int getBuildCost(int i, int level) {
    switch (i) {
      case 0:
        // 90 * level + 100: 100 at level 0, 190 at level 1.
        return 100 * (level + 1) - 10 * level;
      case 1:
        return 10 * (level + 1);
      case 2:
        return 20 * (level + 1);
      case 3:
        return 30 * (level + 1);
      case 4:
        return 50 * (level + 1);
      case 5:
        return 55 * (level + 1);
      default:
        return 0;
    }
  }

  private static int getSlotIndex(int i) {
    switch (i) {
      default:
      case 1:
      case 4:
      case 5:
        return 3;
      case 0:
        return 0;
      case 2:
        return 1;
      case 3:
        return 2;
    }
  }

  private static int getAnimIndex(int i) {
    switch (i) {
      default:
        return -1;
      case 0:
        return 4;
      case 1:
        return 6;
      case 2:
        return 8;
      case 3:
        return 7;
      case 4:
        return 5;
      case 5:
        return 3;
    }
  }

  /**
   * Unit sprites share the base sprite instances, so every unit of one type points at the same
   * Sprite. This always returns -1, and unknown types keep their previous sprite.
   */
  private static int assignSprite2(int index) {
    switch (enemyCol[index]) {
      case 0:
        unitSprites[index] = sprites[4];
        break;
      case 1:
        unitSprites[index] = sprites[6];
        break;
      case 2:
        unitSprites[index] = sprites[8];
        break;
      case 3:
        unitSprites[index] = sprites[7];
        break;
      case 4:
        unitSprites[index] = sprites[5];
        break;
      case 5:
        unitSprites[index] = sprites[3];
        break;
      default:
        break;
    }
    return -1;
  }

  /**
   * Rows outside 0-5 return an empty string.
   */
  private String getTitle(int row) {
    switch (row) {
      case 0:
        return lookupText("17");
      case 1:
        return lookupText("16");
      case 2:
        return lookupText("15");
      case 3:
        return lookupText("14");
      case 4:
        return lookupText("13");
      case 5:
        return lookupText("12");
      default:
        return "";
    }
  }

  /**
   * Appends after the used entries and bubbles the new index down. A single pass keeps the list
   * ascending by enemyHp as long as it was sorted before.
   */
  private static void insertSorted(int n) {
    int c = countUsed(enemyOrder);
    // insert
    enemyOrder[c] = n;
    // sort
    for (int i = c; i > 0; i--) {
      if (enemyHp[enemyOrder[i]] < enemyHp[enemyOrder[i - 1]]) {
        swapElements(enemyOrder, i, i - 1);
      }
    }
  }

  /**
   * Every entry equal to n is marked with the empty marker, then the list is compacted so the used
   * entries stay contiguous.
   */
  private static void removeFromList(int n) {
    // find element
    for (int i = 0; i < 200; i++) {
      if (enemyOrder[i] == n) {
        enemyOrder[i] = -1979;
      }
    }
    // compact struct
    compactArray(enemyOrder);
  }

  private static void measureSprite2(int unit) {
    particleVX[unit] = unitSprites[unit].getWidth();
    particleVY[unit] = unitSprites[unit].getHeight();
  }

  /**
   * Returns 2 when power is short and 1 when gold is short. It returns 0 both when the tower is
   * placed and when no free slot exists.
   */
  private byte placeTower(int x, int y, int type) {
    int building;
    if ((building = findFree(enemyId)) == -1) {
      return 0;
    }
    // check power limit
    if ((availablePower < getBuildCost(type, 0) && type != 0)) {
      return 2;
    }
    // check cost
    if (gold < getIncome(type, 0)) {
      return 1;
    }
    enemyCol[building] = type;
    enemyRow[building] = 0;
    enemyTileX[building] = getTowerRange(enemyCol[building],
        enemyRow[building]);
    enemyTileY[building] = getUpgradeCost(enemyCol[building],
        enemyRow[building]);
    enemyCenterX[building] = getCooldown(enemyCol[
        building], enemyRow[building]);
    enemyMaxHp[building] = enemyCenterX[building];
    enemyKind[building] = getTypeFlag(enemyCol[building]);
    enemyCenterY[building] = getBuildCost(enemyCol[
        building], enemyRow[building]);
    enemyFrame[building] = getSlotIndex(enemyCol[building]);
    enemyLevel[building] = 12;
    enemyAlive[building] = false;
    // sprite
    assignSprite2(building);
    measureSprite2(building);
    // position
    enemyId[building] = x + 20 - particleVX[building] / 2;
    enemyHp[building] = y + 20 - particleVY[building] / 2 - 0;
    particleLife[building] = 0;
    // insertSorted orders by enemyHp, so the position must be stored first.
    insertSorted(building);
    addGold(-getIncome(type, 0));
    setSelectedUnit(building);
    // set map data
    setTile(x / 20, y / 20, (byte) 2);
    setTile(x / 20 + 1, y / 20, (byte) 2);
    setTile(x / 20, y / 20 + 1, (byte) 2);
    setTile(x / 20 + 1, y / 20 + 1, (byte) 2);
    availablePower = totalValue();
    // fx
    addEffect(0, enemyId[building] + particleVX[building] / 2 - 20,
        enemyHp[building] + particleVY[building] - 11, 0, 8);
    addEffect(0, enemyId[building] + particleVX[building] / 2 - 20,
        enemyHp[building] + particleVY[building] - 22, 1, 6);
    addEffect(0, enemyId[building] + particleVX[building] / 2 - 20,
        enemyHp[building] + particleVY[building] - 33, 2, 4);
    addEffect(0, enemyId[building] + particleVX[building] / 2 - 20,
        enemyHp[building] + particleVY[building] - 44, 3, 2);
    // sound
    playSound(0, 4, 0);
    return 0;
  }

}

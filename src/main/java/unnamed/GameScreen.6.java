package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// Game canvas: tower upgrades and sales, the tower update loop, and the slide-in
// build/upgrade panels with their key and pointer handling.
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   
   public static Image mainImage;
   public static final StringBuffer textBuffer = new StringBuffer();
   public static final StringBuffer buff = new StringBuffer();
   public static Image[] images = new Image[61];
   public static Sprite[] sprites = (Sprite[])null;
   public int cursorX = 0;
   public int cursorY = 0;
   public static int charWidth;
   public static int charHeight;
   public Hashtable cache = new Hashtable();
   public static Font font = Font.getFont(0, 0, 8);
   public static int fontHeight = font.getHeight();
   public static int screenState;
   public static int level;
   public static int menuMode;
   public Thread gameThread;
   public static int limitValue = 9999;
   public static int counterValue = 0;
   public static int stateValue = 0;
   public static boolean backPressed;
   public static boolean exitPressed;
   public static boolean soundEnabled;
   public static boolean cancelHeld;
   public static boolean busy;
   public static boolean leftPressed;
   public static boolean actionPressed;
   public static boolean gameOver;
   public Image buffer = null;
   public int screenWidth = 320;
   public static RecordStore gameStore = null;
   public Vector highScoreNames = new Vector();
   public Vector highScoreValues = new Vector();
   public static final Random random = new Random();
   public static boolean sfxEnabled;
   public static byte sfxVolume;
   public static boolean musicEnabled;
   public static byte musicVolume;
   public static boolean hintsEnabled;
   public static int animTick;
   public static int itemCountB;
   public static int animFrame;
   public static int keys;
   public static int panStepY;
   /**
    * Per-unit parallel arrays with 200 slots. A slot is free while enemyId holds -1979, which also
    * means "no unit" for emptyMarker, enemyOrder and findUnitAt. enemyId/enemyHp serve as the
    * unit's pixel position and particleVX/particleVY as its size, halved to reach the center.
    */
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
   public static boolean[] enemyAlive = new boolean[200];
   public static int[] charWideFlags = new int[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
   public static Sprite[] objects = new Sprite[200];
   public static int[] enemyOrder = new int[200];
   public static int emptyMarker;
   public static int gameMode;
   public static int cursorRow;
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static boolean panelClosing;
   public static int coinIconX;
   public static int coinIconY;
   public static int smallWidth;
   public static int smallHeight;
   public static int detailRightX;
   public static boolean detailClosing;
   public static int buttonWidth;
   public static int starCount;
   public static int valueA;
   public static int valueB;
   public static int valueC;
   public static int valueD;
   public static int statA;
   public static int statB;
   public static int statC;
   public static int statD;
   public static int goldAmount;
   public static int goldTotal;
   public static int mainIconIndex;
   public static int iconWidth;
   public static int iconHeight;
   public static int modeFlags;
   public static String labelText;
   public static boolean hideTop;
   public static boolean hideBottom;
   public static int levelReached;
   public static Image panelImage = null;
   public static Image detailImage = null;
   public byte pageFlag;
   public int messageTimer;
   public static int bottomMargin;
   public static int arrowLeftX;
   public static int arrowRightX;
   public static int arrowY;
   public static int iconDrawX;
   public static int iconDrawY;
   public static int priceXA;
   public static int priceXB;
   public static int rowY;
   public static int rowYBottom;
   public static int hiddenTop;
   public static int areaHeight;
   public static int focusX;
   public static int focusY;
   public static int cameraX2;
   public static int cameraY2;
   public static int gold;
   public static int cursorTileX;
   public static int cursorTileY;
   public static int availablePower;
   public static int[] bulletId = new int[40];
   public static int[] bulletX = new int[40];
   public static int[] objectWidth = new int[40];
   public static int[] objectHeight = new int[40];
   public static boolean bottomBarDirty;
   public static int hudHeight = 14;
   public Vector itemList;
   public int currentPage;
   public int pageCount;
   public TextLayout textLayout = null;


   private byte upgradeUnit(int unit) {
      int nextCost = getBuildCost(enemyCol[unit], enemyRow[unit] + 1);
      int curCost = getBuildCost(enemyCol[unit], enemyRow[unit]);
      // Returns 2 when power is short and 1 when gold is short; handleInput picks its message from
      // this code. Type 0 units skip the power check because they add power rather than use it.
      if(availablePower < nextCost - curCost && enemyCol[unit] != 0) {
         return 2;
      } else {
         // Gold paid is only the step between level prices, e.g. 80 - 50 = 30.
         int costDelta = getIncome(enemyCol[unit], enemyRow[unit] + 1) - getIncome(enemyCol[unit], enemyRow[unit]);
         if(gold < costDelta) {
            return 1;
         } else {
            // The level must rise before the stats are reread. enemyCenterY must hold the new
            // build cost before totalValue runs.
            ++enemyRow[unit];
            enemyTileX[unit] = getTowerRange(enemyCol[unit], enemyRow[unit]);
            enemyTileY[unit] = getUpgradeCost(enemyCol[unit], enemyRow[unit]);
            enemyCenterX[unit] = getCooldown(enemyCol[unit], enemyRow[unit]);
            enemyKind[unit] = getTypeFlag(enemyCol[unit]);
            enemyCenterY[unit] = nextCost;
            addGold(-costDelta);
            setSelectedUnit(unit);
            availablePower = totalValue();
            addEffect(0, enemyId[unit] + particleVX[unit] / 2 - 20, enemyHp[unit] + particleVY[unit] - 11, 0, 8);
            addEffect(0, enemyId[unit] + particleVX[unit] / 2 - 20, enemyHp[unit] + particleVY[unit] - 22, 1, 6);
            addEffect(0, enemyId[unit] + particleVX[unit] / 2 - 20, enemyHp[unit] + particleVY[unit] - 33, 2, 4);
            addEffect(0, enemyId[unit] + particleVX[unit] / 2 - 20, enemyHp[unit] + particleVY[unit] - 44, 3, 2);
            playSound(0, 4, 0);
            return 0;
         }
      }
   }

   private static byte sellUnit(int unit) {
      // Type 0 units add to availablePower, so one can be sold only while the remaining power
      // still covers its share. This keeps availablePower from going negative.
      if(enemyCol[unit] == 0 && availablePower < getBuildCost(enemyCol[unit], enemyRow[unit])) {
         return 2;
      } else {
         // Refund is three quarters of the gold price, with the division done first: a price of 50
         // gives 50 / 4 * 3 = 36, not 37.
         addGold(getIncome(enemyCol[unit], enemyRow[unit]) / 4 * 3);
         // Clears the 2x2 block of 20-pixel tiles around the unit's center; the four calls differ
         // only by a 20-pixel step in x and y.
         setTile((enemyId[unit] + particleVX[unit] / 2 - 20) / 20, (enemyHp[unit] + 0 + particleVY[unit] / 2 - 20) / 20, (byte)0);
         setTile((enemyId[unit] + particleVX[unit] / 2) / 20, (enemyHp[unit] + 0 + particleVY[unit] / 2 - 20) / 20, (byte)0);
         setTile((enemyId[unit] + particleVX[unit] / 2 - 20) / 20, (enemyHp[unit] + 0 + particleVY[unit] / 2) / 20, (byte)0);
         setTile((enemyId[unit] + particleVX[unit] / 2) / 20, (enemyHp[unit] + 0 + particleVY[unit] / 2) / 20, (byte)0);
         enemyId[unit] = -1979;
         removeFromList(unit);
         setSelectedUnit(-1979);
         availablePower = totalValue();
         return 0;
      }
   }

   private static void drawUnitCoins(int unit) {
      // Draws one ring per 10 pixels of range down to 20, alternating direction. Range 50 gives
      // rings at 50, 40, 30, 20 with steps +10, -10, +10, -10. Ranges under 20 draw nothing.
      for(int radius = enemyTileX[unit]; radius >= 20; radius -= 10) {
         int arc;
         setArcTimers(arc = addArc(enemyId[unit] + particleVX[unit] / 2, enemyHp[unit] + particleVY[unit] / 2, radius, radius, randomInt(360), 300 + randomInt(30), 65280, -1979, true), 2, 10 * (radius % 20 == 0? -1 : 1));
         // Rings are grouped under the unit so that setSelectedUnit can remove them together.
         setArcGroup(unit, arc);
      }

   }

   private static void setSelectedUnit(int unit) {
      // The previous selection's rings go first, while emptyMarker still names it.
      removeArcGroup(emptyMarker);
      if(unit != -1979) {
         drawUnitCoins(unit);
      }

      emptyMarker = unit;
   }

   /**
    * true sums the build costs of type-0 units; false sums those of all other types.
    */
   private static int sumCost(boolean playerSide) {
      int total = 0;

      for(int slot = 0; slot < 200; ++slot) {
         if(enemyId[slot] != -1979) {
            if(enemyCol[slot] == 0 && playerSide) {
               total += enemyCenterY[slot];
            } else if(enemyCol[slot] != 0 && !playerSide) {
               total += enemyCenterY[slot];
            }
         }
      }

      return total;
   }

   /**
    * availablePower is the build cost of every type-0 unit minus that of every other unit. Two
    * type-0 units at 10 and one tower at 15 give 5. Recompute it after any unit changes type, cost
    * or is freed.
    */
   private static int totalValue() {
      int total = 0;

      for(int slot = 0; slot < 200; ++slot) {
         if(enemyId[slot] != -1979) {
            if(enemyCol[slot] == 0) {
               total += enemyCenterY[slot];
            } else {
               total -= enemyCenterY[slot];
            }
         }
      }

      return total;
   }

   private static int findUnitAt(int pointX, int pointY) {
      for(int slot = 0; slot < 200; ++slot) {
         // The point is taken as the top-left of the block centred on the unit, i.e. the center
         // minus 20 on each axis.
         if(enemyId[slot] == pointX + 20 - particleVX[slot] / 2 && enemyHp[slot] == pointY + 20 - particleVY[slot] / 2 - 0) {
            return slot;
         }
      }

      return -1979;
   }

   private static void measureOffset(int unit, int bullet) {
      int dx = enemyId[unit] - bulletId[bullet];
      int dy = enemyHp[unit] - bulletX[bullet];
      Math.abs(dx);
      Math.abs(dy);
   }

   private static void fireUnitShot(int unit, int bullet) {
      int srcX = enemyId[unit];
      int srcY = enemyHp[unit];
      int dstX = bulletId[bullet] + objectWidth[bullet] / 2;
      int dstY = bulletX[bullet] + objectHeight[bullet] / 2;
      // Types 5 and 4 shoot from fixed sprite offsets per level, each given as two steps. For
      // example, type 5 at level 1 starts 29 right of and 10 below the position. Other types fire
      // from the center.
      if(enemyCol[unit] == 5) {
         switch(enemyRow[unit]) {
         case 1:
            srcX += 13;
            srcY -= 7;

            srcX += 16;
            srcY += 17;
            break;
         case 2:
            srcX += 13;
            srcY -= 12;

            srcX += 16;
            srcY += 18;
            break;
         default:
            srcX += 16;
            srcY += 0;

            srcX += 11;
            srcY += 10;
         }

         // Type 5 ignores the target's position and aims one range right of and below its own
         // center, 10 pixels higher.
         dstX = enemyId[unit] + particleVX[unit] / 2 + enemyTileX[unit];
         dstY = enemyHp[unit] + particleVY[unit] / 2 + enemyTileX[unit] - 10;
      } else if(enemyCol[unit] == 4) {
         switch(enemyRow[unit]) {
         case 1:
            srcX += 16;
            srcY += 9;

            srcX += 6;
            srcY += 5;
            break;
         case 2:
            srcX += 11;
            srcY += 1;

            srcX += 11;
            srcY += 11;
            break;
         default:
            srcX += 17;
            srcY += 10;

            srcX += 5;
            srcY += 4;
         }
      } else {
         srcX += particleVX[unit] / 2;
         srcY += particleVY[unit] / 2;
      }

      spawnShot(srcX, srcY, dstX, dstY, enemyCol[unit], enemyTileY[unit], enemyKind[unit], unit, bullet);
   }

   private static void updateUnits() {
      for(int slot = 0; slot < 200; ++slot) {
         if(enemyId[slot] != -1979) {
            // enemyLevel is a start delay. Until it reaches zero the unit neither counts down its
            // cooldown nor is drawn.
            if(enemyLevel[slot] > 0) {
               --enemyLevel[slot];
            } else {
               --enemyMaxHp[slot];
               // Type 0 never shoots; it only replays its effect each cooldown.
               if(enemyCol[slot] == 0) {
                  if(enemyMaxHp[slot] <= 0) {
                     enemyMaxHp[slot] = enemyCenterX[slot];
                     addEffect(2, enemyId[slot] + 13, enemyHp[slot] + 5, 0, 4);
                  }
               } else if(enemyMaxHp[slot] <= 0 || enemyMaxHp[slot] == enemyCenterX[slot] / 2) {
                  int target;
                  if((target = findUnitIn(enemyId[slot] + particleVX[slot] / 2 - enemyTileX[slot], enemyHp[slot] + particleVY[slot] / 2 - enemyTileX[slot], enemyId[slot] + particleVX[slot] / 2 + enemyTileX[slot], enemyHp[slot] + particleVY[slot] / 2 + enemyTileX[slot], enemyFrame[slot], 0)) != -1) {
                     measureOffset(slot, target);
                     // Types 4 and 5 charge before firing. The first time a target is seen with
                     // the counter at or below a third of the cooldown, they play a charge effect
                     // and restart from cooldown/3. Each shot therefore takes cooldown +
                     // cooldown/3 ticks, e.g. 90 + 30 = 120.
                     if(!enemyAlive[slot] && (enemyCol[slot] == 4 || enemyCol[slot] == 5) && enemyMaxHp[slot] <= enemyCenterX[slot] / 3) {
                        if(enemyCol[slot] == 4) {
                           switch(enemyRow[slot]) {
                           case 0:
                              // Effect length is half the cooldown scaled by 40/120, e.g. cooldown
                              // 120 gives 60 * 40 / 120 = 20.
                              addEffect(3, enemyId[slot] + 17, enemyHp[slot] + 10, 0, enemyCenterX[slot] / 2 * 40 / 120);
                              break;
                           case 1:
                              addEffect(4, enemyId[slot] + 16, enemyHp[slot] + 9, 0, enemyCenterX[slot] / 2 * 40 / 120);
                              break;
                           case 2:
                              addEffect(5, enemyId[slot] + 11, enemyHp[slot] + 1, 0, enemyCenterX[slot] / 2 * 40 / 120);
                           }
                        } else if(enemyCol[slot] == 5) {
                           switch(enemyRow[slot]) {
                           case 0:
                              // Type 5 uses a third of the cooldown plus 2, e.g. cooldown 120
                              // gives 40 * 40 / 120 + 2 = 15.
                              addEffect(6, enemyId[slot] + 16, enemyHp[slot] + 0, 0, enemyCenterX[slot] / 3 * 40 / 120 + 2);
                              break;
                           case 1:
                              addEffect(7, enemyId[slot] + 13, enemyHp[slot] - 7, 0, enemyCenterX[slot] / 3 * 40 / 120 + 2);
                              break;
                           case 2:
                              addEffect(8, enemyId[slot] + 13, enemyHp[slot] - 12, 0, enemyCenterX[slot] / 3 * 40 / 120 + 2);
                           }
                        }

                        enemyAlive[slot] = true;
                        if(enemyMaxHp[slot] != enemyCenterX[slot] / 3) {
                           enemyMaxHp[slot] = enemyCenterX[slot] / 3;
                        }
                     }

                     // Charging types fire only once the charge flag is set; other types fire as
                     // soon as the counter runs out.
                     if(enemyMaxHp[slot] <= 0 && (enemyAlive[slot] || enemyCol[slot] != 4 && enemyCol[slot] != 5)) {
                        fireUnitShot(slot, target);
                        enemyMaxHp[slot] = enemyCenterX[slot];
                        enemyAlive[slot] = false;
                     }
                  } else if(enemyAlive[slot]) {
                     enemyAlive[slot] = false;
                  }
               }
            }
         }
      }

   }

   private static void drawSprites(Graphics graphics) {
      for(int slot = 0; slot < 200; ++slot) {
         // Entries of -1979 are skipped, not taken as the end, so all 200 are visited in
         // enemyOrder's draw order.
         if(enemyOrder[slot] != -1979 && enemyLevel[enemyOrder[slot]] == 0 && isOnScreen(enemyId[enemyOrder[slot]], enemyHp[enemyOrder[slot]], particleVX[enemyOrder[slot]], particleVY[enemyOrder[slot]])) {
            // Frames come three per particleLife value, one per level 0 to 2: level 1 with
            // particleLife 2 is frame 7.
            objects[enemyOrder[slot]].setFrame(enemyRow[enemyOrder[slot]] + particleLife[enemyOrder[slot]] * 3);
            // Shifts by the camera and pushes the sprite below the HUD strip.
            objects[enemyOrder[slot]].setPosition(enemyId[enemyOrder[slot]] - cameraX2, enemyHp[enemyOrder[slot]] - cameraY2 + hudHeight);
            objects[enemyOrder[slot]].paint(graphics);
         }
      }

   }

   private void loadMenuState() {
      // With nothing selected, the build menu shows the type under cursorRow at level 0.
      int type = emptyMarker == -1979? cursorRow : enemyCol[emptyMarker];
      int upgradeLevel;
      starCount = upgradeLevel = emptyMarker == -1979? 0 : enemyRow[emptyMarker];
      mainIconIndex = getAnimIndex(type);
      iconWidth = sprites[mainIconIndex].getWidth();
      iconHeight = sprites[mainIconIndex].getHeight();
      labelText = getTitle(type);
      modeFlags = getSlotIndex(type);
      valueA = getUpgradeCost(type, upgradeLevel);
      valueB = getTowerRange(type, upgradeLevel);
      // Speed is shown as 200 minus cooldown; type 0 has no cooldown, so it shows 0.
      valueC = type == 0? 0 : 200 - getCooldown(type, upgradeLevel);
      valueD = getBuildCost(type, upgradeLevel);
      goldAmount = getIncome(type, upgradeLevel);
      // Levels run 0 to 2. At the top level the next-level fields keep whatever they held before.
      if(upgradeLevel + 1 < 3) {
         statA = getUpgradeCost(type, upgradeLevel + 1);
         statB = getTowerRange(type, upgradeLevel + 1);
         statC = 200 - getCooldown(type, upgradeLevel + 1);
         statD = getBuildCost(type, upgradeLevel + 1);
         goldTotal = getIncome(type, upgradeLevel + 1);
      }

   }

   private static void resetAll() {
      panelX = 20;
      bottomMargin = 0;
      bottomMargin = 18;
      textBuffer.setLength(0);
      textBuffer.append("00000");
      // Buttons fit five digits, e.g. charWidth 6 gives 5 * 7 = 35.
      buttonWidth = textBuffer.length() * (charWidth + 1);
   }

   private void openScreen(int mode) {
      this.pageFlag = 0;
      this.messageTimer = 0;
      gameMode = mode;
      cursorRow = 0;
      this.loadMenuState();
      levelReached = countUnlocked();
      switch(gameMode) {
      case 0:
      case 3:
         // Modes 0 and 3 share the full-width panel; mode 1 keeps the size of the panel it opens
         // over.
         panelWidth = 320 - images[33].getWidth() - (buttonWidth + 5);
         panelHeight = 18 + fontHeight + 4 + 4 + 1 + 52 + 3 + fontHeight + 2;
         break;
      case 1:
      default:
         break;
      case 2:
         panelWidth = 35 + 2 * (buttonWidth + 4) + 20 + 2 + 18;
         panelHeight = 45;
         // A row whose map bound is already reached (75 for cursorTileY, 100 for cursorTileX, the
         // bounds handleInput enforces) is hidden. The panel then loses 13 pixels and the cursor
         // moves to the remaining row.
         hideTop = cursorTileY >= 75;
         hideBottom = cursorTileX >= 100;
         if(hideTop || hideBottom) {
            panelHeight -= 13;
            if(hideTop) {
               cursorRow = 1;
            } else {
               cursorRow = 0;
            }
         }
         break;
      case 5:
         int total = 0;

         for(int index = 0; index < 16; ++index) {
            // Sums 16 glyph widths, 7 for wide and 4 otherwise. The table as given yields 5 * 7 +
            // 11 * 4 = 79, so panelWidth is 97.
            if(charWideFlags[index] == 1) {
               total += 7;
            } else {
               total += 4;
            }
         }

         panelWidth = 18 + total;
         panelHeight = 82;
      }

      // The panel starts just below the 240-pixel screen and slides up in state 22.
      panelY = 240;
      screenState = 22;
      coinIconX = -1979;
      // Releasing the old image first means it need not stay alive while the new one is allocated.
      if(panelImage != null) {
         panelImage = null;
         System.gc();
      }

      panelImage = Image.createImage(panelWidth + 1, panelHeight + 1);
      this.renderScreen();
      panelClosing = false;
      detailClosing = false;
      this.playSound(1, 0, 0);
   }

   private void closeScreen(boolean animate) {
      panelClosing = true;
      detailClosing = true;
      screenState = 22;
      if(animate) {
         this.playSound(1, 1, 0);
      }

   }

   private void openDetailScreen() {
      gameMode = 1;
      this.renderScreen();
      coinIconY = 9 + fontHeight + 1;
      // The detail panel slides out of the panel's right edge, 5 pixels per step, from
      // detailRightX - smallWidth to detailRightX. Any coinIconX other than -1979 marks it as
      // shown.
      detailRightX = panelX + panelWidth + 1;
      smallWidth = buttonWidth + 2;
      smallHeight = 60;
      coinIconX = detailRightX - smallWidth;
      screenState = 22;
      if(detailImage != null) {
         detailImage = null;
         System.gc();
      }

      detailImage = Image.createImage(smallWidth + 1, smallHeight + 1);
      Graphics graphics;
      (graphics = detailImage.getGraphics()).setFont(font);
      paintDetailFrame(graphics);
      this.paintDetailText(graphics);
      detailClosing = false;
   }

   private static void resumeScreen() {
      screenState = 22;
      detailClosing = true;
   }

   private void updateTransitions() {
      if(screenState == 21) {
         // A message lasts messageTimer / 40 steps; the 920 set in handleInput drops below zero on
         // the 24th step.
         this.messageTimer -= 40;
         if(this.messageTimer < 0) {
            this.messageTimer = 0;
            this.pageFlag = 0;
            this.renderScreen();
            screenState = 20;
            this.repaint();
         }
      }

      if(screenState == 22) {
         if(coinIconX == -1979) {
            if(panelClosing) {
               bottomBarDirty = true;
               // The main panel moves 30 pixels per step. Closing goes down to 240 and state 5;
               // opening goes up to 240 - panelHeight - bottomMargin + 5, e.g. 240 - 45 - 18 + 5 =
               // 182.
               panelY += 30;
               if(panelY >= 240) {
                  panelY = 240;
                  screenState = 5;
               }

               this.repaint();
               this.serviceRepaints();
            } else {
               panelY -= 30;
               if(panelY <= 240 - panelHeight - bottomMargin + 5) {
                  panelY = 240 - panelHeight - bottomMargin + 5;
                  screenState = 20;
               }

               bottomBarDirty = true;
               this.repaint();
               this.serviceRepaints();
            }
         }

         if(coinIconX != -1979) {
            // Closing the detail panel ends back in mode 3, the unit panel it came from.
            if(detailClosing) {
               coinIconX -= 5;
               if(coinIconX > detailRightX - smallWidth) {
                  return;
               }

               coinIconX = -1979;
               gameMode = 3;
               this.renderScreen();
            } else {
               coinIconX += 5;
               if(coinIconX >= detailRightX) {
                  coinIconX = detailRightX;
                  screenState = 20;
               }
            }

            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   private void handleInput(int key) {
      int spent;
      int count;
      // Any key first clears a showing message, then is handled as usual.
      if(this.pageFlag != 0) {
         this.pageFlag = 0;
         this.messageTimer = 0;
         this.renderScreen();
         this.redraw();
      }

      if(screenState == 20) {
         updateKeyFlags(key);
         if(cancelHeld) {
            switch(gameMode) {
            case 0:
               if(cursorRow - 1 >= 0) {
                  --cursorRow;
               }

               this.loadMenuState();
               break;
            case 1:
               resumeScreen();
               break;
            case 2:
               if(cursorRow == 1 && itemCountB > 0) {
                  --itemCountB;
               } else if(cursorRow == 0 && animFrame > 0) {
                  --animFrame;
               }
               break;
            // In mode 3 this key switches to the sell view (mode 4); the opposite key switches
            // back.
            case 3:
               gameMode = 4;
               break;
            default:
            }

            this.renderScreen();
            this.redraw();
         }

         if(busy) {
            switch(gameMode) {
            case 0:
               if(cursorRow + 1 <= levelReached) {
                  ++cursorRow;
               }

               this.loadMenuState();
               break;
            case 1:
            default:
               break;
            case 2:
               // Row 1 items cost keys each and row 0 items cost panStepY each. A step is allowed
               // only if the gold left after the current choice covers one more, the total stays
               // below animTick, and the map bound holds. For example, keys 10, panStepY 20,
               // itemCountB 2 and animFrame 1 spend 40, so gold 55 still allows one more row-1
               // item.
               spent = keys * itemCountB + panStepY * animFrame;
               count = itemCountB + animFrame;
               if(cursorRow == 1 && gold - spent >= keys && count < animTick && cursorTileX + itemCountB < 100) {
                  ++itemCountB;
               } else if(cursorRow == 0 && gold - spent >= panStepY && count < animTick && cursorTileY + animFrame < 75) {
                  ++animFrame;
               }
               break;
            case 3:
               // The upgrade detail opens only below level 2.
               if(enemyRow[emptyMarker] + 1 < 3) {
                  this.openDetailScreen();
               }
               break;
            case 4:
               gameMode = 3;
            }

            this.renderScreen();
            this.redraw();
         }

         if(leftPressed) {
            switch(gameMode) {
            case 2:
               if(!hideTop && !hideBottom) {
                  --cursorRow;
                  if(cursorRow < 0) {
                     cursorRow = 1;
                  }
               }
               break;
            default:
               break;
            }

            this.renderScreen();
            this.redraw();
         }

         if(actionPressed) {
            switch(gameMode) {
            case 2:
               if(!hideTop && !hideBottom) {
                  ++cursorRow;
                  if(cursorRow > 1) {
                     cursorRow = 0;
                  }
               }
            // Falls through so that a row change also redraws.
            default:
               this.renderScreen();
               this.redraw();
            }
         }

         if(soundEnabled) {
            switch(gameMode) {
            case 0:
               this.pageFlag = placeTower(focusX, focusY, cursorRow);
               break;
            case 1:
               this.pageFlag = this.upgradeUnit(emptyMarker);
               break;
            case 2:
               applyPan();
               break;
            case 3:
            default:
               break;
            case 4:
               this.pageFlag = sellUnit(emptyMarker);
            }

            // A zero result closes the panel. Modes 0 and 3 close with no closing sound.
            if(this.pageFlag == 0) {
               this.closeScreen(gameMode == 4 || gameMode == 2);
            } else {
               textBuffer.setLength(0);
               if(this.pageFlag == 1) {
                  textBuffer.append(this.getText("10").toLowerCase());
               } else {
                  textBuffer.append(this.getText("9").toLowerCase());
               }

               this.textLayout.clear();
               if(!GameMidlet.charWrap) {
                  // Message text wraps 36 pixels narrower than the panel, by word or by character
                  // according to GameMidlet.charWrap.
                  this.itemList = this.textLayout.splitLines(textBuffer.toString(), panelWidth - 36);
               } else {
                  this.itemList = this.textLayout.splitChars(textBuffer.toString(), panelWidth - 36);
               }

               this.renderScreen();
               this.messageTimer = 920;
               screenState = 21;
            }

            this.redraw();
         }

         if(backPressed || gameOver && gameMode == 5) {
            this.closeScreen(true);
            this.redraw();
         }

      }
   }

   private boolean handlePointer(int pointerX, int pointerY) {
      // Taps count only while a panel is fully open, and are turned into key presses so one path
      // handles both. 52, 53, 54, 50 and 56 are the Canvas codes for keys 4, 5, 6, 2 and 8.
      if(screenState != 20) {
         return false;
      } else {
         switch(gameMode) {
         case 0:
         case 3:
            if(isInRect(pointerX, pointerY, panelX + arrowLeftX, panelY + arrowY, 13, 9)) {
               this.keyPressed(52);
            }

            if(isInRect(pointerX, pointerY, panelX + arrowRightX, panelY + arrowY, 13, 9)) {
               this.keyPressed(54);
            }

            if(isInRect(pointerX, pointerY, panelX + iconDrawX, panelY + iconDrawY, sprites[mainIconIndex].getWidth(), sprites[mainIconIndex].getHeight())) {
               this.keyPressed(53);
            }

            // The 20 by 18 box in the bottom-left corner acts as the soft key.
            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(-6);
            }
            return true;
         case 1:
            if(isInRect(pointerX, pointerY, panelX + arrowLeftX, panelY + arrowY, 13, 9)) {
               this.keyPressed(52);
            }

            if(isInRect(pointerX, pointerY, panelX + iconDrawX, panelY + iconDrawY, sprites[mainIconIndex].getWidth(), sprites[mainIconIndex].getHeight())) {
               this.keyPressed(53);
            }

            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(-6);
            }
            return true;
         case 2:
            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(53);
            }

            // Tapping a mode-2 arrow first moves the cursor to that row, so the key acts on it.
            if(isInRect(pointerX, pointerY, panelX + priceXA, panelY + rowY, 10, 10)) {
               cursorRow = 0;
               this.keyPressed(52);
            }

            if(isInRect(pointerX, pointerY, panelX + priceXB, panelY + rowY, 10, 10)) {
               cursorRow = 0;
               this.keyPressed(54);
            }

            if(isInRect(pointerX, pointerY, panelX + priceXA, panelY + rowYBottom, 10, 10)) {
               cursorRow = 1;
               this.keyPressed(52);
            }

            if(isInRect(pointerX, pointerY, panelX + priceXB, panelY + rowYBottom, 10, 10)) {
               cursorRow = 1;
               this.keyPressed(54);
            }
            break;
         case 4:
            if(isInRect(pointerX, pointerY, panelX + arrowRightX, panelY + arrowY, 13, 9)) {
               this.keyPressed(54);
            }

            if(isInRect(pointerX, pointerY, panelX + iconDrawX, panelY + iconDrawY, sprites[mainIconIndex].getWidth(), sprites[mainIconIndex].getHeight())) {
               this.keyPressed(53);
            }

            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(-6);
            }
            return true;
         case 5:
            break;
         default:
            if(screenState == 23) {
               sprites[51].getWidth();
               sprites[51].getHeight();
               if(isInRect(pointerX, pointerY, 0, hiddenTop, 320, areaHeight / 4)) {
                  if(this.currentPage > 0) {
                     this.keyPressed(50);
                  }
               }

               if(isInRect(pointerX, pointerY, 0, hiddenTop + areaHeight / 4 * 3, 320, areaHeight / 4)) {
                  if(this.currentPage < this.pageCount - 1) {
                     this.keyPressed(56);
                  }
               }

               if(isInRect(pointerX, pointerY, 0, 0, 320, hiddenTop)) {
                  this.keyPressed(53);
               }

               return true;
            }
            return false;
         }

         // Modes 2 and 5 reach here; the corner box sends key 5.
         if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
            this.keyPressed(53);
         }

         return true;
      }
   }

}

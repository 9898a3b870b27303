package unnamed;
import java.util.Hashtable;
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
    public static final StringBuffer messageBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int frameCounter2;
    public Hashtable cache = new Hashtable();

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = GameScreen.font.getHeight();
    public static int screenState;
    public static int level;
    public static int menuMode;
    public static int duration = 3000;
    public Thread gameThread;
    public static int keyMask = 0;
    public static boolean keyHandled = false;
    public static int flag = 0;
    public static boolean backPressed;
    public static boolean soundEnabled;
    public static boolean cancelHeld;
    public static boolean busy;
    public static boolean leftPressed;
    public static boolean actionPressed;
    public int cursor;
    public int cursorIndex;
    public int cameraX = 0;
    public int cameraY = 0;
    public Image buffer = null;
    public int labelX;
    public int labelY;
    public int buttonY;
    public static RecordStore recordStore = null;
    public Vector highScoreValues = new Vector();
    public static boolean isReady;
    public static byte musicVolume;
    public MenuCanvas menu = null;
    public int margin = 5;
    public int contentWidth = 320 - 2 * margin;
    public static int mapCols;
    public static int mapHeight;
    public static byte[][] levelData = (byte[][]) null;
    public LayerManager layers;
    public TiledLayer tileLayer;
    public static int[] effectType = new int[50];
    public static int[] effectX = new int[50];
    public static int[] effectY = new int[50];
    public static int[] effectAge = new int[50];
    public static int[] effectLife = new int[50];
    public static int effectTimer = 0;
    public static int animTick;
    public static int itemCountB;
    public static int animFrame;
    public static int keys;
    public static int panStepY;
    public static int[] enemyId = new int[200];
    public static int[] enemyHp = new int[200];
    public static int[] particleVX = new int[200];
    public static int[] particleVY = new int[200];
    public static int[] particleLife = new int[200];
    public static int[] enemyCol = new int[200];
    public static int[] enemyRow = new int[200];
    public static int gameMode;
    public static int cameraX2;
    public static int cameraY2;
    public static int coins;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int[] bulletId = new int[40];
    public static int[] bulletX = new int[40];
    public static int[] objectWidth = new int[40];
    public static int[] objectHeight = new int[40];
    public static int baseCount;
    public static int[] effectX2 = new int[60];
    public static byte[] effectKind = new byte[60];
    public static byte[] effectStep = new byte[60];
    public static byte[] effectLength = new byte[60];
    public static byte[] effectFlag = new byte[60];
    public static int effectCount;
    public static int[] effectType2 = new int[30];
    public static int[] effectStartX = new int[30];
    public static int[] effectStartY = new int[30];
    public static int[] effectEndX = new int[30];
    public static int[] effectEndY = new int[30];
    public static int[] effectTime = new int[30];
    public static int[] effectX3 = new int[30];
    public static int[] effectY2 = new int[30];
    public static int[] effectSpeed = new int[30];
    public static int[] effectColor = new int[30];
    public static int[] effectTarget = new int[30];
    public static int[] effectParam = new int[30];
    public static int[] sparkX = new int[200];
    public static int[] sparkY = new int[200];
    public static int[] sparkVX = new int[200];
    public static int[] sparkVY = new int[200];
    public static int[] sparkAX = new int[200];
    public static int[] sparkAY = new int[200];
    public static int[] sparkColor = new int[200];
    public static int[] sparkSize = new int[200];
    public static int[] sparkLife = new int[200];
    public static Image[] sparkImages = new Image[200];
    public static int[] flashX = new int[200];
    public static int[] flashY = new int[200];
    public static int[] flashRadiusX = new int[200];
    public static int[] flashRadiusY = new int[200];
    public static int[] flashStartAngle = new int[200];
    public static int[] flashArcLength = new int[200];
    public static int[] flashColor = new int[200];
    public static int[] flashLife = new int[200];
    public static boolean[] flashVisible = new boolean[200];
    public static int[] flashGroup = new int[200];
    public static int[] flashBlinkOn = new int[200];
    public static int[] flashBlinkTimer = new int[200];
    public static int[] flashBlinkOff = new int[200];
    public static int[] flashOnTime = new int[200];
    public static int[] flashOffTime = new int[200];
    public static int[] flashToggleTimer = new int[200];
    public static boolean hasSavedGame;
    public static int selectedOption;
    public static int levelInWorld;
    public static int bestScore = 0;
    public static boolean initialized;
    public static boolean bottomBarDirty;
    public static int hudHeight = 14;
    public static int[] collectedItems = new int[15];
    public int gameSeconds;
    public TextLayout textLayout = null;
    public static int menuSelection;
    public static int lastKey;
    private Vector entryNames = null;
    private Vector entryLabels = null;
    public static boolean transitioning;
    public static int menuOffset;
    public static boolean levelUpFlag;

    // Runs the wave script up to the next wave break; -1 when the script is exhausted
    private static int runScript() {
        // Units from the previous wave are cleared first, so each call starts from an empty unit
        // pool.
        resetUnits();

		int carrier = 0;
        byte carry = 0;

		do {
            // effectCount is the cursor into the script table and persists between calls; each
            // pass of the loop consumes one entry.
            effectCount++;
            // Reaching index 0 here means the call began at the very first entry. That case is
            // reported as 0 rather than as an index.
            if (effectCount == 0)
                carrier = 1;

            // The bound check comes before any array read, so a table using all 60 entries ends
            // the script instead of overrunning.
            if ((effectCount == 60) || (effectX2[effectCount] == -1979))
                return -1;

            // effectX2 holds how many units this entry spawns; an entry with 0 or less spawns
            // none.
            for (int i = 0; i < effectX2[effectCount]; i++) {
                byte step = effectStep[effectCount];
                // The first unit of an entry takes the value carried from the previous entry's
                // last unit instead of its own step. The first entry of a call carries 0.
                if (i == 0)
                    step = carry;
                // Example: entries with lengths 4 then 0 give the second entry's first unit a step
                // of 4, and the length of 0 ends the wave.
                if (i == effectX2[effectCount] - 1)
                    carry = effectLength[effectCount];
                spawnUnit(effectKind[effectCount], step, effectFlag[effectCount]);
            }

        } while (effectLength[effectCount] != 0);

		// Returns 0 for a wave starting at the first entry, otherwise the index of the entry that
		// ended the wave; checkLevelComplete treats 0 and positive values differently.
		if (carrier != 0)
            return 0;
		else
            return effectCount;
    }

    private static void clearEffects() {
        clearIntArray(effectType2);
    }

    /**
     * Drops the effect silently when all 30 slots are in use. The slot counts as taken because
     * type is written, so type must not be -1979.
     */
    private static void addEffect(int sx, int sy, int ex, int ey, int type, int color, int speed, int target, int param) {
        int s;
        if ((s = findFree(effectType2)) == -1)
            return;
        effectStartX[s] = sx;
        effectStartY[s] = sy;
        effectEndX[s] = ex;
        effectEndY[s] = ey;
        effectTime[s] = 0;
        effectX3[s] = sx;
        effectY2[s] = sy;
        effectType2[s] = type;
        effectSpeed[s] = speed;
        effectColor[s] = color;
        effectTarget[s] = target;
        effectParam[s] = param;
    }

    // Moves the effect along its line in 8.8 fixed point, step units from the start
    private static void moveEffect(int s, int step) {
        int dx = effectEndX[s] - effectStartX[s];
        int dy = effectEndY[s] - effectStartY[s];
        int maxd;
        if (Math.abs(dx) > Math.abs(dy))
            maxd = Math.abs(dx);
        else
            maxd = Math.abs(dy);
        // This also covers a zero-length line (maxd 0) for any non-negative step, so the division
        // below never sees a zero divisor.
        if (step >= maxd) {
            effectX3[s] = effectEndX[s];
            effectY2[s] = effectEndY[s];
            return;
        }
		// This is the per-step increment in 8.8 fixed point: (dx << 16) / (maxd << 8) equals dx *
		// 256 / maxd, so the longer axis moves exactly one pixel per step. Example: dx=10, dy=5
		// gives px=256, py=128, and step 4 lands at start plus (4, 2). dx and dy must stay within
		// ±32767 or dx << 16 overflows.
		int px = ((dx << 8) << 8) / (maxd << 8);
        int py = ((dy << 8) << 8) / (maxd << 8);
        int rx = effectStartX[s] << 8;
        int ry = effectStartY[s] << 8;
        // Cost grows with step. The >> 8 below rounds toward negative infinity for negative
        // coordinates.
        for (int i = 1; i <= step; i++) {
            rx += px;
            ry += py;
        }
        effectX3[s] = rx >> 8;
        effectY2[s] = ry >> 8;
    }

    private void updateEffects() {
        for (int i = 0; i < 30; i++) {
            if (effectType2[i] != -1979) {
                // An effect has landed only when its position equals the end point exactly;
                // moveEffect snaps to the end once step reaches the line length.
                if ((effectX3[i] == effectEndX[i]) && (effectY2[i] == effectEndY[i])) {
                    damageUnit(effectParam[i], effectType2[i], effectColor[i]);
				if (effectType2[i] == 5) {
						// Type 5 also damages further units found in a box centred on the start
						// point that reaches one offset either way. Each search starts after the
						// last index found.
						int uType2 = effectParam[i];
						while ((uType2 = findUnitIn(effectStartX[i] - (effectEndX[i] - effectStartX[i]),
								effectStartY[i] - (effectEndY[i] - effectStartY[i]),
                                effectStartX[i] + (effectEndX[i] - effectStartX[i]), effectStartY[i] + (effectEndY[i] - effectStartY[i]), 3, uType2 + 1)) != -1)
                            damageUnit(uType2, effectType2[i], effectColor[i]);
                    }
                    // Freed right after the hit, so the same effect cannot deal damage again on
                    // the next tick.
                    effectType2[i] = -1979;
                } else {
					// Types 2 to 4 home on their target: while slot effectParam is occupied, the
					// end point follows the centre of that object.
					if ((effectType2[i] == 2 || effectType2[i] == 3 || this.effectType2[i] == 4) && (bulletId[effectParam[i]] != -1979)) {
                        effectEndX[i] = bulletId[effectParam[i]] + objectWidth[effectParam[i]] / 2;
                        effectEndY[i] = bulletX[effectParam[i]] + objectHeight[effectParam[i]] / 2;
                        if (effectType2[i] != 4 ) {
                            // Particle velocity points back toward the start and is scaled by
                            // speed and a random factor. The acceleration has the same sign, so
                            // trails speed up.
                            int efpX = randomIndex(3) * 4 * (effectStartX[i] - effectX3[i] > 0 ? effectSpeed[i] : -effectSpeed[i]);
                            int efpY = randomIndex(3) * 4 * (effectStartY[i] - effectY2[i] > 0 ? effectSpeed[i] : -effectSpeed[i]);
                            addParticle(effectX3[i], effectY2[i], efpX, efpY, efpX <= 0 ? -1 : 1, efpY <= 0 ? -1 : 1, 2 + randomIndex(1), 16759127);
                        }
                    }
                    // The ring radius is the current offset from the start, so it grows as the
                    // effect travels.
                    if (effectType2[i] == 5 && effectX3[i] - effectStartX[i] > 10) {
                        addArc(effectStartX[i], effectStartY[i], effectX3[i] - effectStartX[i], effectY2[i] - effectStartY[i], 0, 360, 65535, 3, true);
					}
                    // A type 4 effect vanishes without dealing damage when its target slot is
                    // emptied.
                    if (effectType2[i] == 4 && bulletId[effectParam[i]] == -1979)
                        effectType2[i] = -1979;
					effectTime[i] += effectSpeed[i];
					// Type 4 never moves along the line. Instead it snaps to the end once
					// effectTime reaches 15: at speed 3 that is the fifth tick, and damage follows
					// on the next.
					if (effectType2[i] != 4)
                        moveEffect(i, effectTime[i]);
                    if (effectType2[i] == 4 && effectTime[i] >= 15) {
                        effectX3[i] = effectEndX[i];
                        effectY2[i] = effectEndY[i];
                    }
                }
            }
        }
    }

    private static void paintEffects(Graphics g) {
        for (int i = 0; i < 30; i++) {
            switch (effectType2[i]) {
                // Type 1 is drawn at a corner offset of the target unit, chosen by the quadrant
                // the effect has moved into relative to its start.
                case 1:
                    int physX = 0;
                    int physY = 0;
					if (effectX3[i] > effectStartX[i]) {
                        if (effectY2[i] > effectStartY[i]) {
                            physX = 17;
                            physY = 16;
                        } else {
                            physX = 17;
                            physY = 2;
                        }
                    } else {
                        if (effectY2[i] > effectStartY[i]) {
                            physX = 3;
                            physY = 16;
                        } else {
                            physX = 3;
                            physY = 2;
                        }
                    }
                    if (isOnScreen(enemyId[effectTarget[i]] + physX, enemyHp[effectTarget[i]] + physY, 6, 7)) {
                        // Cycles through 3 frames, one per movement step; effectSpeed must be
                        // nonzero here.
                        sprites[20].setFrame((effectTime[i] / effectSpeed[i]) % 3);
                        // World coordinates become screen coordinates by subtracting the camera
                        // and shifting down past the HUD bar.
                        sprites[20].setPosition(enemyId[effectTarget[i]] - cameraX2 + physX, enemyHp[effectTarget[i]] - cameraY2 + hudHeight + physY);
                        sprites[20].paint(g);
                    }
                    break;
                case 2:
                    if (isOnScreen(effectX3[i] - 3, effectY2[i] - 3, 7, 7)) {
                        sprites[1].setFrame(enemyRow[effectTarget[i]]);
                        sprites[1].setPosition(effectX3[i] - cameraX2 - 3, effectY2[i] - cameraY2 + hudHeight - 3);
                        sprites[1].paint(g);
                    }
                    break;
                case 3:
                    if (isOnScreen(effectX3[i] - 3, effectY2[i] - 3, 7, 7)) {
                        sprites[9].setFrame(enemyRow[effectTarget[i]]);
                        sprites[9].setPosition(effectX3[i] - cameraX2 - 3, effectY2[i] - cameraY2 + hudHeight - -3);
										sprites[9].paint(g);
                    }
                    break;
                case 4:
                    for (int j = 0; j <= enemyRow[i]; j++)
                        drawJaggedLine(g, 8, effectStartX[i] - cameraX2, effectStartY[i] - cameraY2 + hudHeight, effectEndX[i] - cameraX2, effectEndY[i] - cameraY2 + hudHeight, 16759127, 16777215);
                    break;
            }
        }

    }

    private static void resetParticles() {
        clearIntArray(sparkX);
        clearObjects(sparkImages);
        collectGarbage();
    }

	private static int addParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        // Searches the pool from the top down and returns -1 when all 200 slots are taken;
        // updateEffects ignores the result.
        for (int r = sparkX.length - 1; r >= 0; r--) {
            if (sparkX[r] == -1979) {
                sparkX[r] = x;
                sparkY[r] = y;
                sparkVX[r] = vx;
                sparkVY[r] = vy;
                sparkAX[r] = ax;
                sparkAY[r] = ay;
                sparkColor[r] = color;
                sparkSize[r] = size;
                // Every new particle starts without an image, so paintParticles draws it as a
                // filled square.
                sparkLife[r] = 3 + randomIndex(1);
                sparkImages[r] = null;
                return r;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        for (int i = sparkX.length - 1; i >= 0; i--) {
            if (sparkX[i] != -1979) {
                // A particle moves once per life point and is freed on the tick its life is 0;
                // life 3 gives three moves.
                if (sparkLife[i] <= 0) {
                    sparkX[i] = -1979;
                } else {
                    sparkLife[i]--;
                    // Velocities are in tenths of a pixel per tick. Integer division truncates
                    // toward zero, so a speed below 10 does not move the particle.
                    sparkX[i] += sparkVX[i] / 10;
                    sparkY[i] += sparkVY[i] / 10;
                    sparkVX[i] += sparkAX[i];
                    sparkVY[i] += sparkAY[i];
                }
            }
        }
    }

	private static void paintParticles(Graphics g) {
        for (int i = sparkX.length - 1; i >= 0; i--) {
            if (sparkX[i] != -1979) {
                if (sparkImages[i] != null)
                    g.drawImage(sparkImages[i], sparkX[i], sparkY[i], Graphics.HCENTER | Graphics.VCENTER);
                else {
                    g.setColor(sparkColor[i]);
                    // The square is centred on the particle position.
                    g.fillRect(sparkX[i] - cameraX2 - sparkSize[i] / 2, sparkY[i] - cameraY2 + hudHeight  - sparkSize[i] / 2, sparkSize[i], sparkSize[i]);
				}
            }
        }
    }

    private static void resetArcs() {
        clearIntArray(flashX);
        collectGarbage();
    }

    private static int addArc(int x, int y, int width, int height, int startAngle, int arcAngle, int color, int life, boolean visible) {
        for (int j = flashX.length - 1; j >= 0; j--) {
            if (flashX[j] == -1979) {
                flashX[j] = x;
                flashY[j] = y;
                flashRadiusX[j] = width;
                flashRadiusY[j] = height;
                flashStartAngle[j] = startAngle;
                flashArcLength[j] = arcAngle;
                flashColor[j] = color;
                flashLife[j] = life;
                flashVisible[j] = visible;
                // Group and both timers start disabled (-1979).
                flashGroup[j] = -1979;
                flashBlinkTimer[j] = -1979;
				flashToggleTimer[j] = -1979;
				return j;
            }
        }
        return -1;
    }

    /**
     * Starts only the start-angle rotation timer; the visibility toggle stays disabled, as addArc
     * left it.
     */
    private static void setArcTimers(int j, int onTime, int offTime) {
        flashBlinkOn[j] = onTime;
        flashOffTime[j] = flashBlinkOn[j];
        flashBlinkOff[j] = offTime;
		flashBlinkTimer[j] = flashBlinkOn[j];
	}

	private static void updateArcs() {
        for (int g = flashX.length - 1; g >= 0; g--) {
            if (flashX[g] != -1979) {
                // A life of -1979 never expires. Otherwise life counts down only while the arc is
                // visible, so hidden ticks do not use it up.
                if (flashLife[g] != -1979) {
                    if (flashLife[g] <= 0) {
                        flashX[g] = -1979;
                        continue;
                    }
                    if (flashVisible[g])
                        flashLife[g]--;
                }
                // Swaps visibility and reloads the timer with the on or off duration.
                if (flashToggleTimer[g] != -1979 && --flashToggleTimer[g] <= 0) {
                    flashVisible[g] = !flashVisible[g];
                    flashToggleTimer[g] = flashVisible[g] ? flashOnTime[g] : flashOffTime[g];
                }
                if (flashBlinkTimer[g] != -1979 && --flashBlinkTimer[g] <= 0) {
                    // Every onTime ticks the start angle advances by the offTime amount modulo
                    // 360. When that amount is 0, it jumps to a random angle instead.
                    flashStartAngle[g] = flashBlinkOff[g] == 0 ? randomIndex(360) : (flashStartAngle[g] + flashBlinkOff[g]) % 360;
                    flashBlinkTimer[g] = flashBlinkOn[g];
                }
            }
        }
    }

    private static void paintArcs(Graphics g) {
        for (int i = flashX.length - 1; i >= 0; i--) {
            if (flashX[i] != -1979 && flashVisible[i]) {
                g.setColor(flashColor[i]);
                // flashRadiusX/Y are radii, so the bounding box is offset by one radius and
                // doubled; this centres the arc on flashX/flashY.
                g.drawArc(flashX[i] - flashRadiusX[i] - cameraX2, flashY[i] - flashRadiusY[i] - cameraY2 + hudHeight, flashRadiusX[i] * 2, flashRadiusY[i] * 2, flashStartAngle[i], flashArcLength[i]);
            }
        }

    }

    private static void setArcGroup(int group, int j) {
        flashGroup[j] = group;
    }

    /**
     * Frees every arc in the group. Ungrouped arcs hold -1979, so passing -1979 frees all of them.
     */
    private static void removeArcGroup(int group) {
		for (int a = flashX.length - 1; a >= 0; a--) {
            if (flashGroup[a] != group)
                continue;
			flashX[a] = - 1979;
        }
    }

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        textLayout = new TextLayout();
        textLayout.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        menuSelection = 0;
        lastKey = 0;
        initStaticState();
        initInstanceState();
        entryNames = new Vector();
        entryNames.addElement(resolveText("38"));
        entryNames.addElement(resolveText("37"));
        entryNames.addElement(resolveText("41"));
        entryNames.addElement(resolveText("39"));
        entryNames.addElement(resolveText("42"));
        entryNames.addElement(resolveText("43"));
        entryLabels = new Vector();
        entryLabels.addElement(resolveText("38"));
        entryLabels.addElement(resolveText("44"));
        entryLabels.addElement(resolveText("39"));
        entryLabels.addElement(resolveText("45"));
        resetHighScores();
        loadHighScores();
        screenState = 1;
        screenState = 19;
    }

    public final void showNotify() {
        repaint();
        serviceRepaints();
    }

    public final void hideNotify() {
        // Only an active round (state 5) is paused when the canvas is hidden.
        if(screenState == 5) {
            initialized = true;
            bottomBarDirty = true;
            pauseGame();
        }
    }

    private void startGame() {
        resetProgress();
        level = 5;
    }

    private void resetProgress() {
        prepareNewGame();
        levelInWorld = 0;
        coins = 0;
        levelUpFlag = false;
        initialized = true;
        bottomBarDirty = true;
        enterLoadingState();
    }

    private void enterLoadingState() {
        // Memory from the previous level is released before every pool is rebuilt.
        System.gc();
        constructor();
        screenState = 13;
        repaint();
    }

    private void finishLoading() {
        hasSavedGame = savedGameExists();

        // Without a saved game, a selection of 0 moves to 1; otherwise the selection is kept.
        if (menuSelection != 0 || hasSavedGame)
        ;
		else menuSelection = 1;

        resetLevelState();

        beginTransition();

        level = 2;
        repaint();
        serviceRepaints();
    }

    private void pauseGame() {
        menuSelection = 0;
        // menuMode records the state to return to. States 20 and 22 resume as 7 in game mode 2 and
        // as 5 otherwise.
        menuMode = screenState;
        if((menuMode == 20 || menuMode == 22) && gameMode == 2)
            menuMode = 7;
        if(menuMode == 20 || menuMode == 22)
            menuMode = 5;
        beginTransition();
        level = 17;
        repaint();
    }

    private static void clearObjects(Object[] objects) {
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
    }

    // -1979 marks an unused slot in all the pooled arrays
    private static void clearIntArray(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = -1979;
        }
    }

    private static int countUsed(int[] values) {
        int count = 0;
        for (int value : values) {
            if (value != -1979) {
                count++;
            }
        }
        return count;
    }

    private static void swapEntries(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    // Moves all used slots to the front, keeping their order
    private static void compactArray(int[] values) {
        int target = 0;
        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (values[i] != -1979) {
                if (target != i) {
                    values[target] = values[i];
                    values[i] = -1979;
                }
                target++;
            }
        }
    }

    private static int findFree(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (values[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    private void resetWorld() {
        resetParticles();
        resetArcs();
        clearIntArray(collectedItems);
        loadLevel(selectedOption);
    }

    private void constructor() {
        // -1979 in gameSeconds means no level text is pending; checkLevelComplete stores a wave
        // index here for updateState.
        gameSeconds = -1979;
        resetMap();
        resetUnits();
        resetWorld();
        resetTowers();
        resetProjectiles();
        resetCounters();
        resetPanels();
        resetSelection();
        clearEffects();
        resetEffects();
        initialized = true;
        bottomBarDirty = true;
    }

    /**
     * Callers set level right after this call to choose the state entered once the slide finishes.
     */
    private static void beginTransition() {
        menuOffset = -25;
        transitioning = false;
        screenState = 3;
    }

    private String getWorldFile() {
        String worldFile = null;
        switch(selectedOption) {
            case 0: 
                worldFile = "/6.d";
                break;
            case 1: 
                worldFile = "/8.d";
                break;
            case 2: 
                worldFile = "/10.d";
                break;
            case 3: 
                worldFile = "/12.d";
            break;
            }
        if(worldFile != null)
            loadText(worldFile);
        return worldFile;
    }

    /**
     * Only the listed wave indices have a text file; any other index returns null and loads
     * nothing.
     */
    private String getLevelFile(int i) {
        String levelFile = null;
        switch(selectedOption) {
            case 0: 
                switch(i) {
                    case 0: 
                        levelFile = "/1.d";
                        break;

                    case 20: 
                        levelFile = "/3.d";
                        break;

                    case 22: 
                        levelFile = "/4.d";
                        break;

                    case 36: 
                        levelFile = "/5.d";
                        break;

                }

                break;
            case 1: 
                switch(i) {
                    case 0: 
                        levelFile = "/7.d";
                        break;

                    case 24: 
                        levelFile = "/3.d";
                        break;

                    case 27: 
                        levelFile = "/4.d";
                        break;

                }

                break;
            case 2: 
                switch(i) {
                    case 0: 
                        levelFile = "/9.d";
                        break;

                    case 19: 
                        levelFile = "/3.d";
                        break;

                    case 22: 
                        levelFile = "/4.d";
                        break;

                }

                break;
            case 3: 
                switch(i) {
                    case 0: 
                        levelFile = "/11.d";
                        break;

                    case 18: 
                        levelFile = "/3.d";
                        break;

                    case 20: 
                        levelFile = "/4.d";
                        break;

                }

                break;
            }
        if(levelFile != null)
            loadText(levelFile);
        return levelFile;
    }

    private void checkLevelComplete() {
    	
    	// A cursorTileX of 0 or less ends the game with the losing result.
    	if (cursorTileX <= 0) {
    		level = 15;
            loadText("/13.d");
            showResult();
            showMessage(false, false);
            return;
    	}
    	// The next wave starts only when no object slot and no effect is in use.
    	if (countUsed(bulletId) == 0 && countActiveEffects() == 0) {
    			
            resetEffects();
            
            // Counts collected items beyond baseCount.
            animTick = countUsed(collectedItems) - baseCount;
            int k = runScript();
            if(k == -1) {
                // After the last wave, worlds 0 to 2 go on to the next world, while world 3 ends
                // with state 14.
                level = selectedOption < 3 ? 6 : 14;
                getWorldFile();
                finishRound();
                showMessage(false, false);
                return;
            } else if(k != 0) {
                clearEffects();
                boolean flag = false;
                if(selectedOption == 0 && levelInWorld == 0) {
                    loadText("/2.d");
                } else if(selectedOption == 0 && levelInWorld == 1) {
                    loadText("/14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(resolveText("58").toLowerCase());
                    flag = true;
                }
                if(animTick > 0 && (cursorTileY < 75 || cursorTileX < 100)) {

                    level = 7;
                } else {

                    level = 5;
                }
                levelInWorld++;
                menuMode = level;
                // The wave index is kept so updateState can load that wave's level file on the
                // next playing tick.
                gameSeconds = k;
                showMessage(true, flag);
                saveGame();
                initialized = true;
                bottomBarDirty = true;
                return;
            }
            // k is 0 here, so updateState looks up the case 0 file of the current world.
            saveGame();
            gameSeconds = k;
            
    	}
    	
    }

    private void updateLoading() {
        switch(screenState) {
            case 14: 
            case 15:
                // Both end states delete the save, so a finished game cannot be resumed.
                deleteSavedGame();
                initMenu();
                // The score menu opens only if the coins qualify; otherwise the menu is dropped to
                // free memory.
                if(menu.acceptsScore(coins)) {
                    menu.setScore(coins);
                    Display.getDisplay(GameMidlet.instance).setCurrent(menu);
                    menu.start();
                    Thread.yield();
                } else {
                    menu = null;
                    collectGarbage();
                }
                finishLoading();
                menuSelection = hasSavedGame ? 0 : 1;
                break;
        }
    }

    private void updateState() {
        switch(screenState) {
            case 5: 
                if(gameSeconds != -1979) {
                    String s = getLevelFile(gameSeconds);
                    if(s != null) {
                        gameSeconds = -1979;
                        level = 5;
                        showMessage(true, false);
                        return;
                    }
                    gameSeconds = -1979;
                } else if(levelUpFlag) {
                    textBuffer.setLength(0);
                    textBuffer.append(resolveText("4"));
					levelUpFlag = false;
                    level = 5;
                    showMessage(true, true);
                }
                updateCursor();
                updateUnits();
                checkLevelComplete();
                updateUnits2();
                updateEffects();
                tickEffects();
                updateParticles();
                updateArcs();
                break;

            case 6: 
                // The highest world reached is stored as bestScore and saved.
                selectedOption++;
                if(bestScore < selectedOption) {
                    bestScore = selectedOption;
                    saveSettings2();
                }
                levelInWorld = 0;
                level = 5;
                enterLoadingState();
                return;

            case 7: 
            	initScale();
                openScreen(2);
                return;

            case 21: 
            case 22:
                updateTransitions();
                return;

            case 24: 
                updatePanelTransition();
                return;
        }
    }

    private void updateTransition() {
        // From -25 the offset rises by 5 per tick and reaches 10 after 7 ticks; the reverse slide
        // runs down to -37.
        if(!transitioning) {
            menuOffset += 5;
            bottomBarDirty = true;
            if(menuOffset >= 10) {
                transitioning = true;
                screenState = level;
            }
        } else {
            menuOffset -= 5;
            bottomBarDirty = true;
            if(menuOffset <= -37) {
                transitioning = false;
                screenState = level;
            }
        }
        // State 10 hands the display to the menu instead of staying on this canvas.
        if(screenState == 10) {
            screenState = 0;
            initMenu();
            Display.getDisplay(GameMidlet.instance).setCurrent(menu);
            menu.start();
            Thread.yield();
        }
    }

}

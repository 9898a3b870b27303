/*
 * Runs a game in which towers placed on a tile map fire at units walking a waypoint path, on one
 * full-screen canvas that also draws every menu. A thread started once the sound prompt is
 * answered calls run(), which every 40 ms updates the current screenState and repaints, while
 * paint draws that state in three layers. Keys pass through four state-gated handlers in turn, and
 * taps are mostly turned into synthetic key presses. Game objects live in fixed-size static
 * parallel arrays where -1979 marks a free slot; settings, the saved game and scores go to three
 * record stores.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public static final StringBuffer buffer2 = new StringBuffer();

	/**
	 * Indexed by resource id: loadAssets reads each listed id from the resource named "/" plus
	 * that id. Ids 2 and 27 are not in its list, and a failed decode leaves its slot null.
	 */
	public static Image[] images = new Image[61];

	/**
	 * Null until createSprites runs inside loadAssets; after that, only the ids given a
	 * createSprite call there hold a Sprite, and the rest stay null.
	 */
	public static Sprite[] sprites = null;

	/**
	 * Number of images in the current loadImages call; paintOverlay draws the state 16 progress
	 * bar from this and loadIndex.
	 */
	public int loadCount = 0;

	/**
	 * Index of the image being loaded; the bar fills to loadIndex * 240 / (loadCount - 1) px.
	 */
	public int loadIndex = 0;

	/**
	 * Width of one glyph cell in the 14-cell digit strip (image 10); the counters centre text
	 * assuming charWidth + 1 px per character.
	 */
	public static int charWidth;

	/**
	 * Height of the digit strip, used to centre digits vertically in the 10 px counter boxes.
	 */
	public static int digitHeight;

	public Hashtable cache = new Hashtable();

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int fontSize = GameScreen.font.getHeight();


	/**
	 * The state to enter when a slide or message finishes: updatePanelTransition and
	 * updateTransition copy it into screenState, and state 13 reads it on fire.
	 */
	public static int nextState;

	/**
	 * The state that pausing left and that the pause menu returns to; it is also written to the
	 * save, so a loaded game resumes there.
	 */
	public static int resumeState;

	/**
	 * Milliseconds left on a splash screen (states 1 and 16); run subtracts 40 per frame, and a
	 * key or tap sets it to 0 to skip.
	 */
	public static int duration = 3000;

	/**
	 * Time the last frame finished; run waits until 40 ms have passed since then.
	 */
	private static long lastFrameTimeMs = 0L;

	public Thread gameThread;

	/**
	 * Game action of the last pressed key from getGameAction, or 9999 for none and for the soft
	 * keys.
	 */
	public static int lastPressedAction = 9999;

	/**
	 * Held-direction bits using GameCanvas' *_PRESSED constants: processKey sets them on press
	 * during play, keyReleased clears them, and updateCursor turns them into cursor moves.
	 */
	public static int keyMask = 0;

	/**
	 * True between a press and its release; every pressed flag below is false while this is false.
	 */
	public static boolean keyDown = false;

	public static int lastKeyCode = 0;

	/**
	 * Recomputed by updateKeyFlags on each key event: back for key code -6 or 6, exit for -7 or 7,
	 * and the others for a number key or the matching game action.
	 */
	public static boolean backPressed;

	public static boolean exitPressed;

	public static boolean fireKeyPressed;

	public static boolean leftKeyPressed;

	public static boolean rightKeyPressed;

	public static boolean upKeyPressed;

	public static boolean downKeyPressed;

	public static boolean zeroKeyPressed;

	/**
	 * Pointer position at the last tap or drag event; scrollView moves the camera by the
	 * difference to the next position.
	 */
	public int lastPointerX;

	public int lastPointerY;

	public int row = 0;

	public int col = 0;

	public Image screenImage = null;

	public int splashLoadY;

	public int centerX;

	public int centerY;

	public int screenWidth = SCR_W;

	/**
	 * Settings store "A", opened and closed around each read or write; the field only holds the
	 * handle during that call.
	 */
	public static RecordStore recordStore = null;

	/**
	 * Saved-game store "C"; hasSavedGame sets it back to null after checking.
	 */
	public static RecordStore gameStore = null;

	/**
	 * Score names, parallel to highScoreValues; sortHighScores keeps both ordered by value,
	 * highest first, and trimmed to five.
	 */
	public Vector highScoreNames = new Vector();

	public Vector highScoreValues = new Vector();

	public static final Random random = new Random();


	/**
	 * Music level 0 to 100 in steps of 5, stored in the settings record as a byte and passed
	 * straight to VolumeControl.setLevel.
	 */
	public static byte musicVolume;

	private int soundIndex = 0;

	private Player[] soundPlayers = new Player[2];

	private String[] soundNames = new String[2];

	private boolean[] soundPending = new boolean[2];

	/**
	 * Music on or off; playMusic returns at once while it is false.
	 */
	public static boolean musicEnabled;

	public static byte sfxVolume;

	private Player musicPlayer = null;

	public static boolean audioBusy;


	/**
	 * Left inset of the high-score menu and dialog frame; contentWidth is the screen width minus
	 * this on both sides.
	 */
	public int margin = 5;

	public int contentWidth = SCR_W - 2 * margin;

	/**
	 * Map width in 20 px cells, set by resizeMap; it bounds levelData's first index, setTile, and
	 * the map loops in the save format.
	 */
	public static int mapCols;

	/**
	 * Map height in 20 px cells, set by resizeMap; it bounds levelData's second index.
	 */
	public static int mapRows;


	public LayerManager layerManager;



	/**
	 * World x of each effect; the effect pool has 50 slots, and effectType marks a slot free with
	 * -1979.
	 */
	public static int[] effectX = new int[50];

	public static int[] effectY = new int[50];

	/**
	 * Age in ticks of tickEffects; it starts negative to delay drawing, and the slot frees when it
	 * reaches effectLife.
	 */
	public static int[] effectAge = new int[50];

	public static int[] effectLife = new int[50];



	public static int spawnTimer;

	public static int spawnCount;

	public static int waveCount;

	public static int spawnIndex;





	public static int[] unitTileX = new int[200];

	public static int[] unitTileY = new int[200];

	public static int[] unitWorldX = new int[200];

	public static int[] unitWorldY = new int[200];

	public static int[] attackTimer = new int[200];





	public static int[] unitState = new int[200];

	public static int[] unitTimer = new int[200];

	public static boolean[] unitActive = new boolean[200];

	/**
	 * One entry per five tech points, 16 in all: each 1 adds an unlocked tower type in
	 * countUnlocked and is drawn as a wide segment of the tech bar, each 0 as a narrow one.
	 */
	public static int[] barPattern = { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	public static Sprite[] unitSprite = new Sprite[200];

	public static int[] projectileOwnerType = new int[200];

	public static int selectedIndex;

	public static int menuAction;

	public static int activeCount;

	public static int unitCount;

	public static int lives;

	public static int money;

	public static int score;

	public static boolean pauseActive;

	public static int pauseX;

	public static int pauseY;

	public static int pauseWidth;

	public static int pauseHeight;

	public static int pauseSelection;

	public static boolean lastKeyDown;

	public static int creditImgX;

	public static int creditImgY;

	public static int creditImgWidth;

	public static int creditImgHeight;

	public static int manaItemY;

	public static int manaItemLen;

	public static int lifeSlot;

	public static int touchThreshold;

	public static int hudHintIcon;

	public static int hudInSlot;

	public static int hudTapHintX;

	public static int levelIndex;


	public static int killCount;

	public static int bonusPoints;

	public static int totalScore;

	public static String levelName;

	public static boolean playerTouching;

	public static boolean victory;

	public static int resultTimer;

	public static Image shieldImage = null;

	public static Image livesImage = null;

	public byte loadStage;

	public int loadProgress;

	public static int menuIndex;

	public static int menuCount;

	public static int menuTop;

	public static int helpPage;

	public static int helpPageCount;

	public static int optionIndex;

	public static int dialogX;

	public static int dialogY;

	public static int dialogWidth;

	public static int dialogHeight;

	public static int dialogLines;

	public static int scrollOffset;

	public static int scrollMax;

	public static int scrollStep;

	public static boolean dialogVisible;

	public static int infoX;

	public static int infoY;

	public static int infoWidth;

	public static int infoHeight;

	public static boolean infoVisible;

	public static int blinkTimer;

	public static int blinkState;

	public static int tickCount;


	public static boolean mapDirty;

	/**
	 * World pixel position of the 40 by 40 px cursor square, the top-left of a 2 by 2 cell area;
	 * the code that moves it keeps it on multiples of 20.
	 */
	public static int focusX;

	public static int focusY;

	/**
	 * World pixel shown at the top-left of the play area; a world y is drawn at y - cameraY +
	 * hudHeight.
	 */
	public static int cameraX;

	public static int cameraY;

	public static int hudX;

	public static int hudY;

	public static int startTileX;

	public static int startTileY;

	public static int endTileX;

	public static int endTileY;

	public static int pathLength;

	public static int baseHealth = 100;

	public static int baseMaxHealth;

	public static int pathStep = 0;

	public static int[] towerX = new int[40];

	public static int[] towerY = new int[40];

	public static byte[] towerType = new byte[40];

	public static byte[] towerLevel = new byte[40];

	public static int[] towerRange = new int[40];

	public static int[] towerDamage = new int[40];

	public static byte[] towerDir = new byte[40];

	public static int[] towerCooldown = new int[40];

	public static byte[] towerState = new byte[40];

	public static int[] towerTargetX = new int[40];

	public static int[] towerTargetY = new int[40];

	public static byte[] towerFrame = new byte[40];

	public static byte[] towerUpgrade = new byte[40];

	public static byte[] towerFlag = new byte[40];

	public static int[] towerTarget = new int[40];

	public static Sprite[] towerSprite = new Sprite[40];

	public static int[] towerTimer = new int[40];

	public static int towerCount;

	public static int selectedTower;

	public static int placeTimer;

	public static int[] shotTime = new int[60];

	public static byte[] shotX = new byte[60];

	public static byte[] shotY = new byte[60];

	public static byte[] shotDX = new byte[60];

	public static byte[] shotDY = new byte[60];

	public static int shotCount;

	public static int[] projX = new int[30];

	public static int[] projY = new int[30];

	public static int[] projTargetX = new int[30];

	public static int[] projTargetY = new int[30];

	public static int[] projSpeed = new int[30];

	public static int[] projDamage = new int[30];

	public static int[] projType = new int[30];

	public static int[] projOwner = new int[30];

	public static int[] projTarget = new int[30];

	public static int[] projFrame = new int[30];

	public static int[] projLife = new int[30];

	public static int[] projDelay = new int[30];

	public static int[] enemyX = new int[200];

	public static int[] enemyY = new int[200];

	public static int[] enemyType = new int[200];

	public static int[] enemyHealth = new int[200];

	public static int[] enemyMaxHealth = new int[200];

	public static int[] enemySpeed = new int[200];

	public static int[] enemyDir = new int[200];

	public static int[] enemyStep = new int[200];


	public static Image[] enemyImage = new Image[200];

	public static int[] enemyReward = new int[200];

	public static int[] enemyTargetX = new int[200];

	public static int[] enemyTargetY = new int[200];

	public static int[] enemyDelay = new int[200];

	public static int[] enemyState = new int[200];

	public static int[] enemyTimer = new int[200];

	public static int[] enemySlow = new int[200];

	public static int[] enemyArmor = new int[200];


	public static int[] enemyPathIndex = new int[200];

	public static int[] enemyOffsetX = new int[200];

	public static int[] enemyOffsetY = new int[200];

	public static int[] enemyPoison = new int[200];

	public static int[] enemyFreeze = new int[200];

	public static int[] enemyBonus = new int[200];


	/**
	 * Set at the end of loadAssets; state 16 loads assets only while it is false.
	 */
	public static boolean assetsLoaded = false;

	public static boolean gamePaused;

	public static boolean levelComplete;


	public static boolean waveActive;

	public static boolean fastForward;

	public static boolean showGrid;

	public static int tileWidth;

	public static int tileHeight;

	public static int mapOffset = 0;

	public static int viewCols;

	public static int viewRows;

	/**
	 * Map size in pixels, set by resizeMap from the level header; the camera and cursor clamps use
	 * it.
	 */
	public static int mapPixelWidth;

	public static int mapPixelHeight;

	public static boolean scrollingX;

	public static boolean scrollingY;



	/**
	 * Paired with waypointX; loadLevel fills both at the index stored in the level file.
	 */
	public static int[] waypointY = new int[15];

	/**
	 * Lines produced by textLayout for the text being shown, read page by page with linesPerPage.
	 */
	public Vector itemList;

	public int messageUseCount;

	public int pageIndex;

	public int pageCount;

	public int uptimeSeconds;

	public TextLayout textLayout = null;

	public static int textX;

	public static int textY;

	private Vector messageQueue = null;

	private Vector pendingMessages = null;

	public static boolean noticeShown;

	public static int noticeTimer;

	public static boolean noticeDone;

	/**
	 * Loads a sequence of images by resource ID, indexing them into the global
	 * images[] array.
	 */
	private void loadImages(final byte[] ids) {
		final int count = ids.length;
		loadCount = count;
		for (int i = 0; i < count; i++) {
			loadIndex = i;
			// loadCount and loadIndex carry the image count and current index for painting progress.
			// serviceRepaints shows the progress before the blocking load.
			this.repaint();
			this.serviceRepaints();
			// Collection runs before every decode to leave the most room; loadImage collects again
			// on both sides of the decode.
			System.gc();
			// Each image is read from a resource named after its id, e.g. "/29", and stored at
			// that id in images.
			images[ids[i]] = loadImage("/" + ids[i]);
		}
	}

	/**
	 * Starts the menu music, loads all images and builds their sprites.
	 */
	private void loadAssets() {
		playMenuMusic();
		// The order only affects the progress bar, since each image lands at its own id whatever
		// its position. Ids 2 and 27 are left out, so images[2] and images[27] stay null; with 59
		// ids, loadCount is 59.
		final byte[] ids = new byte[] { 0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4,
				6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53,
				55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34,
				32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12 };
		loadImages(ids);
		// Allocates a fresh 61-slot array, one per images slot. It must run before the
		// assignments below.
		createSprites();
		// A strip 140 px wide, for example, gives 10 px cells; drawTextAt recomputes the same
		// value on every call.
		charWidth = images[10].getWidth() / 14;
		digitHeight = images[10].getHeight();
		// createSprite(image, columns, rows) cuts the image into equal frames, so 2 by 1 gives two
		// frames each half the image's width; sprite 7 with 3 by 3 gives nine frames in three
		// rows.
		sprites[11] = createSprite(images[11], 2, 1);
		sprites[13] = createSprite(images[13], 4, 1);
		sprites[15] = createSprite(images[15], 4, 1);
		sprites[17] = createSprite(images[17], 4, 1);
		sprites[19] = createSprite(images[19], 4, 1);
		sprites[21] = createSprite(images[21], 4, 1);
		sprites[23] = createSprite(images[23], 4, 1);
		sprites[25] = createSprite(images[25], 4, 1);
		sprites[4] = createSprite(images[4], 3, 1);
		sprites[6] = createSprite(images[6], 3, 1);
		sprites[8] = createSprite(images[8], 3, 1);
		sprites[7] = createSprite(images[7], 3, 3);
		sprites[5] = createSprite(images[5], 3, 1);
		sprites[3] = createSprite(images[3], 3, 1);
		sprites[29] = createSprite(images[29], 5, 1);
		sprites[35] = createSprite(images[35], 2, 1);
		sprites[41] = createSprite(images[41], 2, 1);
		sprites[51] = createSprite(images[51], 2, 1);
		sprites[43] = createSprite(images[43], 2, 1);
		sprites[49] = createSprite(images[49], 2, 1);
		sprites[57] = createSprite(images[57], 2, 2);
		sprites[54] = createSprite(images[54], 2, 1);
		sprites[60] = createSprite(images[60], 4, 1);
		sprites[52] = createSprite(images[52], 2, 1);
		sprites[50] = createSprite(images[50], 2, 1);
		sprites[42] = createSprite(images[42], 2, 1);
		sprites[40] = createSprite(images[40], 2, 1);
		sprites[34] = createSprite(images[34], 2, 1);
		sprites[32] = createSprite(images[32], 3, 1);
		sprites[30] = createSprite(images[30], 3, 1);
		sprites[28] = createSprite(images[28], 3, 1);
		sprites[26] = createSprite(images[26], 3, 1);
		sprites[24] = createSprite(images[24], 3, 1);
		sprites[22] = createSprite(images[22], 3, 1);
		sprites[1] = createSprite(images[1], 3, 1);
		sprites[9] = createSprite(images[9], 3, 1);
		sprites[20] = createSprite(images[20], 3, 1);
		sprites[18] = createSprite(images[18], 2, 4);
		sprites[16] = createSprite(images[16], 2, 4);
		sprites[14] = createSprite(images[14], 4, 1);
		sprites[12] = createSprite(images[12], 4, 1);
		// Set last, so state 16 calls loadAssets only on its first pass.
		assetsLoaded = true;
	}

	private static void createSprites() {
		sprites = new Sprite[61];
	}

	/**
	 * Looks up a string by its key in the "/s.b" resource. Returns null if the
	 * key is absent or the resource cannot be read.
	 */
	private String readText(final String key) {
		String value = null;
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(
					"/s.b");
			final DataInputStream dis = new DataInputStream(is);
			// The resource starts with an int count followed by that many pairs of modified-UTF-8
			// strings, key then value; the scan is linear and stops at the first matching key.
			for (int resources = dis.readInt(); resources > 0; resources--) {
				final String lookup = dis.readUTF();
				final String resource = dis.readUTF();
				// Exact match? return it.
				if (lookup.equals(key)) {
					value = resource.trim();
					break;
				}
			}
		} catch (Throwable re) {
			// A missing resource makes getResourceAsStream return null and the first read throw;
			// that and any short file end here with value still null.
			;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Throwable x) {
			}
		}
		return value;
	}

	/**
	 * Returns a string resource by its key, caching the lookup.
	 */
	private String getText(final String key) {
		// Hits come from the cache; a miss rereads the resource from the start, and a key absent
		// from it is reread on every call because null is never cached.
		String value = null;
		if (cache.containsKey(key)) {
			value = (String) cache.get(key);
		} else {
			value = readText(key);
			// Hashtable cannot hold null values
			if (value != null) {
				cache.put(key, value);
			}
		}
		return value;
	}

	/**
	 * Maps a sound number to its resource path.
	 */
	private static String lookupSound(final int soundNumber) {
		// The shown callers pass 0 to 4; any other number maps to the empty string.
		if (soundNumber == 0) {
			return "/mu.wav";
		} else if (soundNumber == 1) {
			return "/md.wav";
		} else if (soundNumber == 2) {
			return "/e.wav";
		} else if (soundNumber == 3) {
			return "/s.wav";
		} else if (soundNumber == 4) {
			return "/b.wav";
		} else if (soundNumber == 5) {
			return "/c.wav";
		} else {
			return "";
		}
	}

	/**
	 * Stops the music and plays the first sound.
	 */
	private void initSound() {
		// Used when a level starts: the menu music stops and sound 0 plays on effect channel 0 if
		// effects are on.
		stopMusic();
		playSound(0, 0, 0);
	}

	private void solvedGameSound() {
		// A loop count of 1 plays once; playMenuMusic passes -1 to loop without end.
		playMusic("/mlc.mid", 1);
	}

	private void gameOverSound() {
		playMusic("/mgo.mid", 1);
	}

	/**
	 * Starts the looping menu music unless music is already playing.
	 */
	private void playMenuMusic() {
		// Skipping a running player keeps the menu tune going across menu screens instead of
		// restarting it.
		if (!isMusicPlaying()) {
			playMusic("/mm.mid", -1);
		}
	}

	/**
	 * Draws the specified text to the screen so that it's centered horizontally.
	 * Does not do any wordwrapping.
	 */
	private static void drawCentered(final String s, final int y,
			final Graphics g) {
		// Centres within the current clip, not the screen, so callers narrow the clip first; with
		// clip x 40, width 240 and a 60 px string, x is 40 + 90 = 130.
		int clipX = g.getClipX();
		int clipW = g.getClipWidth();
		int x = clipX + (clipW - font.stringWidth(s)) / 2;
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawLeftText(final String s, final int y,
			final Graphics g) {
		// Indents 3 px from the clip's left edge, so a clip set to a tab or row positions the
		// text.
		int x = g.getClipX();
		x += 3;
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Right-justified text
	 */
	private static void drawRightText(final String s, final int y,
			final Graphics g) {
		int x = g.getClipX();
		int clipW = g.getClipWidth();
		// The string ends 3 px before the clip's right edge; with a clip from 40, 240 wide, a 50
		// px string starts at 227.
		x += clipW - font.stringWidth(s) - 3;
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the specified string with the fixed-width digit strip image;
	 * characters not in the strip leave a small gap.
	 */
	private static void drawTextAt(final String s, int x, final int y,
			final Graphics g) {
		// The clip is saved because each glyph narrows it to one cell; it is restored after the
		// loop.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		// Cell i of the strip holds digitSet.charAt(i), 14 cells in all, matching the division by
		// 14.
		final String digitSet = "1234567890/x$%";
		final Image digitFontImage = images[10];
		final int cellWidth = images[10].getWidth() / 14;
		final int cellHeight = images[10].getHeight();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			final int index = digitSet.indexOf(c);
			if (index < 0) {
				// Characters outside the set, such as spaces or letters, advance 3 px and draw
				// nothing.
				x += 3;
				continue;
			}
			g.setClip(x, y, cellWidth, cellHeight);
			// The strip is shifted left by index cells and clipped to one cell, so only that glyph
			// shows; '0' is at index 9 and is drawn from x - 9 * cellWidth.
			g.drawImage(digitFontImage, x - cellWidth * index, y, Graphics.TOP
					| Graphics.LEFT);
			// One pixel separates glyphs; the counter methods centre text by assuming length *
			// (charWidth + 1).
			x += cellWidth + 1;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Decodes UTF-8 bytes into a string, skipping byte order marks.
	 */
	private static String decodeUtf8(final byte[] source) {
		// Decoding never yields more chars than bytes, so the input length bounds the output.
		final char[] destination = new char[source.length];
		int destIndex = 0;
		for (int i = 0; i < source.length; i++) {
			int a = source[i] & 0xff;
			if (a < 0x80) {
				// Fast path
			} else if (a < 0xE0) {
				a = ((a & 0x1f) << 6) | (source[++i] & 0x3f);
			} else {
				a = ((a & 0xf) << 12) | ((source[++i] & 0x3f) << 6) | (source[++i] & 0x3f);
			}
			// U+FEFF is dropped wherever it appears, not only at the start.
			if (a == 0xfeff) {
				continue;
			}
			destination[destIndex++] = (char) a;
		}
		return new String(destination, 0, destIndex);
	}

	public final void run() {
		// The loop lives while gameThread names this thread; setting the field to null or to
		// another thread ends it after the current pass.
		while (gameThread == Thread.currentThread()) {
			// Busy-waits with yield until 40 ms have passed since the last handled frame, so
			// updates run at most 25 times a second.
			Thread.yield();
			final long rightNow = System.currentTimeMillis();
			if ((rightNow - lastFrameTimeMs) < 40) {
				continue;
			}
			// No updates happen while another Displayable is current, which freezes the game while
			// the menu built by initMenu is shown.
			if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) {
				continue;
			}
			switch (screenState) {
			// First splash: counts duration down in 40 ms steps, then swaps in the second
			// background image and moves to state 16 with a fresh 3000 ms.
			case 1:
				if (duration > 0) {
					duration -= 40;
				} else {
					backgroundImage = null;
					System.gc();
					backgroundImage = loadImage("/s.png");
					screenState = 16;
					duration = 3000;
					this.repaint();
				}
				break;
			case 14:
			case 15:
				updateGameEnd();
				break;
			// Loading splash: assets load on the first pass, blocking this thread and drawing
			// progress through serviceRepaints; the rest of duration then runs out before the main
			// menu opens.
			case 16:
				if (!assetsLoaded) {
					playMenuMusic();
					loadAssets();
				}
				if (duration > 0) {
					duration -= 40;
					break;
				}
				openMainMenu();
				// continue skips the frame-time update, so the next pass does not wait.
				continue;
			case 7:
			case 6:
			case SCREEN_GAME:
			case 21:
			case MENU_PANEL_SLIDE:
			case 22:
				// These states update, then fall through to share the repaint with state 13.
				updateState();
			case 13:
				this.repaint();
				break;
			// The slide between screens; updateTransition moves menuOffset and switches to
			// nextState at the end.
			case 3:
				updateTransition();
				this.repaint();
				break;
			}
			lastFrameTimeMs = System.currentTimeMillis();
		}
	}

	/**
	 * Sets the pressed flags from a key code and the current game action.
	 */
	private static void updateKeyFlags(final int keyCode) {
		// Soft keys are compared by absolute value, so both -6 and 6 match. While keyDown is
		// false every flag is cleared.
		backPressed = keyDown && Math.abs(keyCode) == Math.abs(-6);
		exitPressed = keyDown && Math.abs(keyCode) == Math.abs(-7);
		fireKeyPressed = keyDown
				&& (keyCode == KEY_NUM5 || lastPressedAction == FIRE);
		leftKeyPressed = keyDown
				&& (keyCode == KEY_NUM4 || lastPressedAction == LEFT);
		rightKeyPressed = keyDown
				&& (keyCode == KEY_NUM6 || lastPressedAction == RIGHT);
		upKeyPressed = keyDown && (keyCode == KEY_NUM2 || lastPressedAction == UP);
		downKeyPressed = keyDown
				&& (keyCode == KEY_NUM8 || lastPressedAction == DOWN);
		zeroKeyPressed = keyDown && (keyCode == KEY_NUM0);
	}

	/**
	 * Clears the current key state.
	 */
	private void resetKeys() {
		// 9999 matches no key code and no game action, so updateKeyFlags clears every flag even
		// while keyDown is still true.
		lastKeyCode = 9999;
		lastPressedAction = 9999;
		updateKeyFlags(9999);
	}

	private void refreshMenu() {
		// Later handlers in keyPressed recompute the flags from the key code, so clearing
		// lastPressedAction hides a game-action key from them, while a number key is still seen by
		// its code.
		resetKeys();
		this.repaint();
	}

	/**
	 * Handles a key press for the current screen state: updates the key mask
	 * during play and leaves the paused screen.
	 */
	private void processKey(final int keyCode) {
		// processKey is the last handler keyPressed calls, so the state it sees may already have
		// been changed by the earlier ones.
		updateKeyFlags(keyCode);
		switch (screenState) {
		case SCREEN_GAME:
		case 20:
		case MENU_LIST:
			// Diagonal number keys set two direction bits and clear the opposite pair; 9, for
			// example, sets down and right and clears up and left.
			if (keyCode == KEY_NUM9) {
				keyMask |= (DOWN_PRESSED | RIGHT_PRESSED);
				keyMask &= ~(UP_PRESSED | LEFT_PRESSED);
			} else if (keyCode == KEY_NUM3) {
				keyMask |= (UP_PRESSED | RIGHT_PRESSED);
				keyMask &= ~(LEFT_PRESSED | DOWN_PRESSED);
			} else if (keyCode == KEY_NUM7) {
				keyMask |= (DOWN_PRESSED | LEFT_PRESSED);
				keyMask &= ~(UP_PRESSED | RIGHT_PRESSED);
			} else if (keyCode == KEY_NUM1) {
				keyMask |= (UP_PRESSED | LEFT_PRESSED);
				keyMask &= ~(RIGHT_PRESSED | DOWN_PRESSED);
			} else if (keyCode == KEY_NUM8 || lastPressedAction == DOWN) {
				keyMask |= DOWN_PRESSED;
			} else if (keyCode == KEY_NUM2 || lastPressedAction == UP) {
				keyMask |= UP_PRESSED;
			} else if (keyCode == KEY_NUM4 || lastPressedAction == LEFT) {
				keyMask |= LEFT_PRESSED;
				keyMask &= ~RIGHT_PRESSED;
			} else if (keyCode == KEY_NUM6 || lastPressedAction == RIGHT) {
				keyMask |= RIGHT_PRESSED;
				keyMask &= ~LEFT_PRESSED;
			} else if (keyCode == KEY_NUM5 || lastPressedAction == FIRE) {
				keyMask |= FIRE_PRESSED;
			}
			// The right soft key pauses during play and while a panel is open (state 20).
			if (exitPressed && screenState != MENU_LIST && screenState != MENU_PANEL_SLIDE) {
				pauseGame();
				return;
			}
			break;
		case 13:
			if (fireKeyPressed) {
				screenState = nextState;
				// Fire on this screen returns to state 7 only when nextState is 7; any other nextState
				// resumes play in state 5.
				if (screenState != 7) {
					screenState = SCREEN_GAME;
				}
				refreshMenu();
				return;
			}
			break;
		}
	}

	private void updateKeyState(final int keyCode) {
		updateKeyFlags(keyCode);
	}

	/**
	 * Scrolls the map view by the pointer movement since the last position.
	 */
	private void scrollView(int newWindowX, int newWindowY) {
		// Only drags during free play move the camera.
		if (screenState != SCREEN_GAME) {
			return;
		}
		// Horizontal scrolling applies only to maps wider than the 320 px screen; narrower maps
		// keep cameraX as it is.
		if (mapPixelWidth > SCR_W) {
			// Dragging left lowers the pointer x and so raises cameraX. The clamp keeps it in 0 ..
			// mapPixelWidth - 320, e.g. 0 .. 160 for a 480 px map.
			cameraX += lastPointerX - newWindowX;
			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraX > mapPixelWidth - SCR_W) {
				cameraX = mapPixelWidth - SCR_W;
			}
		}
		// The play area is the screen minus the top and bottom bars, so vertical scrolling needs a
		// map taller than SCR_H - 2 * hudHeight.
		if (mapPixelHeight > SCR_H - 2 * hudHeight) {
			cameraY += lastPointerY - newWindowY;
			if (cameraY < 0) {
				cameraY = 0;
			}
			// With a 300 px map, cameraY is limited to 300 - 212 = 88.
			if (cameraY > mapPixelHeight - SCR_H + 2 * hudHeight) {
				cameraY = mapPixelHeight - SCR_H + 2 * hudHeight;
			}
		}
		// The new point becomes the anchor, so each drag event moves the camera by the distance
		// since the previous event.
		lastPointerX = newWindowX;
		lastPointerY = newWindowY;
		this.repaint();
	}

	/**
	 * Handles a pointer press: during play it moves the cursor to the tapped
	 * tile, or acts on it when it is already there.
	 */
	private boolean handlePointerPress(int x, int y) {
		switch (screenState) {
		case SCREEN_GAME:
			// A tap in the 20 by 18 px corner at the bottom left opens panel mode 5, which
			// renderScreen draws with energy, power, coins and the tech bar.
			if (isInRect(x, y, 0, 222, 20, 18)) {
				openScreen(5);
				refreshMenu();
				return true;
			}
			// Taps in the play area move the cursor; taps on either bar fall to the right soft key
			// below.
			if (!isInRect(x, y, 0, 0, SCR_W, hudHeight)
					&& !isInRect(x, y, 0, SCR_H - hudHeight, SCR_W, hudHeight)) {
				lastPointerX = x;
				lastPointerY = y;
				int oldTileX = focusX;
				int oldTileY = focusY;
				// Snaps to a 20 px step after a 10 px shift: with cameraX 0, x 55 gives 45 / 20 *
				// 20 = 40. Negative sums round toward zero and are clamped below.
				focusX = (x + cameraX - 10) / 20 * 20;
				// y is taken into map space by removing the top bar and adding cameraY, with the
				// same 10 px shift and 20 px snap as x.
				focusY = (y - hudHeight + cameraY - 10) / 20 * 20;
				if (focusX < 0) {
					focusX = 0;
				}
				// The cursor covers 40 by 40 px, so it stops 40 px before the right and bottom map
				// edges; a 480 px map caps focusX at 440.
				if (focusX > mapPixelWidth - 40) {
					focusX = mapPixelWidth - 40;
				}
				if (focusY < 0) {
					focusY = 0;
				}
				if (focusY > mapPixelHeight - 40) {
					focusY = mapPixelHeight - 40;
				}
				// A second tap on the cursor's current tile is sent on as KEY_NUM5, which sets
				// fireKeyPressed.
				if (oldTileX == focusX && oldTileY == focusY) {
					keyPressed(KEY_NUM5);
				} else {
					// A move selects the tower placed exactly at the new cursor, or clears the
					// selection and its range rings when findUnitAt returns -1979.
					setSelectedUnit(findUnitAt(focusX, focusY));
				}
				return true;
			}
			// A tap on either bar acts as the right soft key, which processKey turns into a pause.
			keyPressed(-7);
			return true;
		// On the state 13 notice any tap acts as fire and continues.
		case 13:
			keyPressed(KEY_NUM5);
			return true;
		default:
			lastPointerX = x;
			lastPointerY = y;
			return false;
		}
	}

	/**
	 * Handler for keypresses on the game canvas.
	 */
	public final void keyPressed(int keyCode) {
		// keyDown is set before any flag is computed, since every flag requires it.
		keyDown = true;
		lastKeyCode = keyCode;
		lastPressedAction = 9999;
		// The soft keys skip getGameAction so they never also count as a direction or fire.
		if (Math.abs(lastKeyCode) != Math.abs(-6)
				&& Math.abs(lastKeyCode) != Math.abs(-7)) {
			lastPressedAction = this.getGameAction(lastKeyCode);
		}
		// All four handlers run on every press in this order, each checking screenState itself;
		// one that changes the state can hand the same key to a later one.
		updateListInput(lastKeyCode);
		handleInput(lastKeyCode);
		handleKey(lastKeyCode);
		processKey(lastKeyCode);
	}

	/**
	 * Handles keys on the splash screens and the sound prompt.
	 */
	private void handleMenuKey(final int keyCode) {
		// Called from keyReleased, so these actions happen when the key comes up.
		switch (screenState) {
		case 1:
		case 16:
			// Fire ends a splash early; run sees duration at 0 on its next pass.
			if (fireKeyPressed) {
				duration = 0;
				return;
			}
			break;
		case 19: // sound prompt
			// The left soft key turns music and effects on and the right one turns them off; both
			// store the choice and go to the first splash with a 3000 ms wait.
			if (Math.abs(keyCode) == Math.abs(-6)) {
				musicEnabled = true;
				sfxEnabled = true;
				saveSettings();
				screenState = 1;
				duration = 3000;
			}
			if (Math.abs(keyCode) == Math.abs(-7)) {
				musicEnabled = false;
				sfxEnabled = false;
				saveSettings();
				screenState = 1;
				duration = 3000;
			}
			refreshMenu();
			// The game thread starts only here, once the prompt is answered; other keys leave the
			// prompt up and the thread unstarted.
			if (screenState == 1) {
				gameThread = new Thread(this);
				gameThread.start();
				return;
			}
			break;
		}
	}

	/**
	 * Ends the splash wait early.
	 */
	private static boolean skipWait() {
		// Any tap on a splash ends its wait and counts as handled, so pointerPressed skips its
		// other hit tests.
		switch (screenState) {
		case 1:
		case 16:
			duration = 0;
			return true;
		}
		return false;
	}


	// ---- screen size ----
	public static final int SCR_W = 320, SCR_H = 240;

	// ---- screen states ----
	public static final byte MENUSTATE = 2;
	/**
	 * Screen states with names; the other states are used as plain numbers throughout the class.
	 */
	public static final byte LEVELMENUSTATE = 8;
	public static final byte OPTIONSMENUSTATE = 9;
	public static final byte INSTRUCTIONSMENUSTATE = 12;

	// ---- fields ----
	public static Image backgroundImage;

	/**
	 * Scratch buffer for the HUD counter text; each counter clears it before use.
	 */
	public static final StringBuffer messageBuffer = new StringBuffer();




	public static int charHeight;

	public static int fontHeight = GameScreen.font.getHeight();

	// menu state
	public static int screenState;

	/**
	 * Game action of the key last released, 9999 for none or a soft key; keyReleased reads it to
	 * clear direction bits.
	 */
	public static int releasedAction = 9999;

	public static int flag = 0;

	/**
	 * Left edge of the centred menu boxes, set to 40 by paintBackdrop; boxInsets is twice it, so
	 * boxes are SCR_W - boxInsets wide.
	 */
	public int boxLeft = 0;

	public int boxInsets = 0;

	/**
	 * Picker arrow x positions, recorded by drawItemPicker for the hit tests in hitTestButtons.
	 */
	public int pickerLeftX;
	public int pickerRightX;
	public int buttonY;

	/**
	 * Vibration on or off; vibrate does nothing while it is false.
	 */
	public static boolean vibrationEnabled;
	/**
	 * Counts calls to tickEffects; effects age once per three calls.
	 */
	public static int effectTimer = 0;

	/**
	 * Purchase steps allowed at the next purchase panel, set in checkLevelComplete from the
	 * waypoints no unit reached.
	 */
	public static int purchaseCredits;
	/**
	 * Tech steps chosen in the purchase panel but not yet paid; applyPurchase adds them to tech
	 * and clears them.
	 */
	public static int techSteps;
	public static int energyPrice;

	public static boolean hasSavedGame;

	public static int selectedWorld;

	public static int highestWorld = 0;
	public static boolean topBarDirty;
	public static boolean bottomBarDirty;


	public int linesPerPage;
	public int currentPage;


	public static int menuSelection;
	public static int optionRow;

	private Vector entryNames = null;
	private Vector entryLabels = null;

	// ---- methods ----
	private void confirmSelection() {
		if (menuSelection == 0) {
			stopMusic();
			loadGame();
			topBarDirty = true;
			bottomBarDirty = true;
			repaint();
		}

		if (menuSelection == 1) {
			if (screenState == LEVELMENUSTATE) {
				stopMusic();
				restartLevel();
			}

			else if (highestWorld == 0) {
				selectedWorld = 0;
				stopMusic();
				restartLevel();
			}

			else {
				nextState = LEVELMENUSTATE;
				screenState = 3;
			}

		} else if (menuSelection == 2) {
			itemList = null;
			System.gc();

			loadText("/ins.d");

			int lineHeight = fontHeight + 1;
			linesPerPage = (SCR_H - (5 + (lineHeight + 6) + (fontHeight + 2) + 5) - 12) / lineHeight;

			textLayout.reset();

			if (!GameMidlet.debugLog) {
				itemList = textLayout.layout(textBuffer.toString(), 290);

			} else {
				itemList = textLayout.layout(textBuffer.toString(), 290);
				for (int i = 0; i < itemList.size(); i++) {
					System.out.println(i + ": " + itemList.elementAt(i));
				}
			}

			pageCount = (itemList.size() - 2) / linesPerPage
					+ (((itemList.size() - 2) % linesPerPage > 0) ? 1 : 0);

			currentPage = 0;

			nextState = INSTRUCTIONSMENUSTATE;
			screenState = 3;
		} else if (menuSelection == 3) {
			nextState = OPTIONSMENUSTATE;
			screenState = 3;
		} else if (menuSelection == 4) {
			nextState = 10;
			screenState = 3;
		} else if (menuSelection == 5) {
			screenState = 0;
			gameThread = null;
			GameMidlet.exitGame();
		}
	}

	private void confirmPauseEntry() {
		if (menuSelection == 0) {
			bottomBarDirty = true;
			screenState = resumeState;

			if (screenState == 18) {
				screenState = SCREEN_GAME;
			}

			repaint();
		}

		if (menuSelection == 1) {
			nextState = SCREEN_GAME;
			resetProgress();
			repaint();
		}
		if (menuSelection == 2) {
			nextState = 18;
			screenState = 3;
			repaint();
		}

		if (menuSelection == 3) {
			saveGame();
			stopMusic();
			openMainMenu();
			menuSelection = hasSavedGame ? 0 : 1;
		}
	}

	private void handleKey(int key) {
		updateKeyFlags(key);

		switch (screenState) {
		case MENUSTATE:
			if (leftKeyPressed) {
				if (menuSelection > (hasSavedGame ? 0 : 1)) {
					--menuSelection;
				} else {
					menuSelection = entryNames.size() - 1;
				}
				refreshMenu();
				return;
			}
			if (rightKeyPressed) {
				menuSelection = menuSelection < entryNames.size() - 1 ? menuSelection + 1
						: (hasSavedGame ? 0 : 1);
				refreshMenu();
				return;
			}
			if (fireKeyPressed) {
				confirmSelection();

				if (screenState != 0) {
					refreshMenu();
					return;
				}
			}
			break;
		case LEVELMENUSTATE:
			if (downKeyPressed) {
				if (selectedWorld < highestWorld) {
					++selectedWorld;
				} else {
					selectedWorld = 0;
				}
				refreshMenu();
				return;
			}
			if (upKeyPressed) {
				if (selectedWorld > 0) {
					--selectedWorld;
				} else {
					selectedWorld = highestWorld;
				}
				refreshMenu();
				return;
			}
			if (fireKeyPressed) {
				menuSelection = 1;
				confirmSelection();
				refreshMenu();
				return;
			}
			if (backPressed) {
				nextState = MENUSTATE;
				screenState = 3;
				refreshMenu();
				return;
			}
			break;
		case OPTIONSMENUSTATE:
		// optionRow cycles through 0..2 and picks the option row: 0 for vibration, 1 for music, 2 for
		// sound effects.
		case 18:
			if (upKeyPressed) {
				if (optionRow > 0) {
					--optionRow;
				} else {
					optionRow = 2;
				}
				refreshMenu();
			}
			if (downKeyPressed) {
				if (optionRow < 2) {
					++optionRow;
				} else {
					optionRow = 0;
				}
				refreshMenu();
			}

			// change value case
			if (rightKeyPressed) {
				if (optionRow == 1) {
					musicEnabled = !musicEnabled;
					if (!musicEnabled) {
						stopMusic();
					} else if (screenState == OPTIONSMENUSTATE) {
						playMenuMusic();
					}
				}
				if (optionRow == -1) {
					if (musicVolume < 100) {
						musicVolume += 5;
					}
					setMusicVolume(musicVolume);
				}
				if (optionRow == 2) {
					sfxEnabled = !sfxEnabled;
					applyAudioSettings();
				}
				if (optionRow == -1) {
					if (sfxVolume < 100) {
						sfxVolume += 5;
					}
					applyAudioSettings();
				}
				if (optionRow == 0) {
					vibrationEnabled = !vibrationEnabled;
					if (vibrationEnabled) {
						vibrate(200);
					}
				}
				refreshMenu();
			}
			if (leftKeyPressed) {
				if (optionRow == 1) {
					musicEnabled = !musicEnabled;
					if (!musicEnabled) {
						stopMusic();
					} else if (screenState == OPTIONSMENUSTATE) {
						playMenuMusic();
					}
				}
				if (optionRow == -1) {
					if (musicVolume > 0) {
						musicVolume -= 5;
					}
					setMusicVolume(musicVolume);
				}
				if (optionRow == 2) {
					sfxEnabled = !sfxEnabled;
				}
				if (optionRow == -1) {
					if (sfxVolume > 0) {
						sfxVolume -= 5;
					}
					applyAudioSettings();
				}
				if (optionRow == 0) {
					vibrationEnabled = !vibrationEnabled;
				}
				refreshMenu();
			}

			if (fireKeyPressed) {
				if (optionRow == 0) {
					vibrationEnabled = !vibrationEnabled;
					if (vibrationEnabled) {
						vibrate(200);
					}
				}
				if (optionRow == 1) {
					musicEnabled = !musicEnabled;
					if (!musicEnabled) {
						stopMusic();
					} else if (screenState == OPTIONSMENUSTATE) {
						playMenuMusic();
					}
				}
				if (optionRow == 2) {
					sfxEnabled = !sfxEnabled;
				}
				refreshMenu();
			}

			// cancel: restore the stored settings
			if (backPressed) {
				stopMusic();
				loadSettings();
				if (screenState == OPTIONSMENUSTATE) {
					// Entry 3 is the main-menu entry that opens this screen, so openMainMenu is
					// passed that selection.
					menuSelection = 3;
					openMainMenu();
				}
				if (screenState == 18) {
					pauseGame();
				}
				refreshMenu();
			}
			// confirm: store the settings
			if (exitPressed) {
				saveSettings();
				if (screenState == OPTIONSMENUSTATE) {
					menuSelection = 3;
					openMainMenu();
				}
				if (screenState == 18) {
					pauseGame();
				}
			}

			break;
		case INSTRUCTIONSMENUSTATE:
			if (downKeyPressed) {
				if (currentPage < pageCount - 1) {
					++currentPage;
					refreshMenu();
					return;
				}
				break;
			}
			if (upKeyPressed) {
				if (currentPage > 0) {
					--currentPage;
					refreshMenu();
					return;
				}
				break;
			}
			if (!fireKeyPressed && !backPressed) {
				break;
			}
			menuSelection = 2;
			openMainMenu();
			refreshMenu();
			return;
		case 17:
			if (leftKeyPressed) {
				if (menuSelection > 0) {
					menuSelection--;
				} else {
					menuSelection = entryLabels.size() - 1;
				}
				refreshMenu();
			}
			if (rightKeyPressed) {
				if (menuSelection < entryLabels.size() - 1) {
					menuSelection++;
				} else {
					menuSelection = 0;
				}
				refreshMenu();
			}
			if (fireKeyPressed) {
				confirmPauseEntry();
				refreshMenu();
				return;
			}
			break;
		default:
			break;
		}
	}

	private boolean hitTestButtons(int px, int py) {
		int keyThickness = fontHeight + 2;
		int panelHeight = SCR_H - keyThickness - 4;

		switch (screenState) {
		case MENUSTATE:
		case 17:
			// left arrow, right arrow, then the label between them
			if (isInRect(px, py, pickerLeftX - 6, buttonY - 4, 26, 18)) {
				// A touch goes through the normal key path.
				keyPressed(KEY_NUM4);
				return true;
			}
			if (isInRect(px, py, pickerRightX - 6, buttonY - 4, 26, 18)) {
				this.keyPressed(KEY_NUM6);
				return true;
			}
			// The label area spans from just past the left arrow to the right arrow's x.
			if (isInRect(px, py, pickerLeftX + 26, buttonY - 4, pickerRightX - 6 - (pickerLeftX + 26), 18)) {
				this.keyPressed(KEY_NUM5);
				return true;
			}
		case LEVELMENUSTATE: {
			int rowHeight = fontHeight + 3;
			// This centres highestWorld + 2 rows, a header and the options 0..highestWorld. Example with
			// fontHeight 12 and highestWorld 2: rowHeight 15, (240 - 65) / 2 = 87, and the first
			// option row starts at 107.
			int firstRowY = (SCR_H - (rowHeight * (highestWorld + 2) - 1 + 4 + 2)) / 2;
			int topOfRow = firstRowY + (rowHeight + 5);

			for (int optionIndex = 0; optionIndex <= highestWorld; ++optionIndex) {
				if (isInRect(px, py, 0, topOfRow, SCR_W, rowHeight)) {
					if (this.selectedWorld == optionIndex) {
						keyPressed(KEY_NUM5);
					} else {
						this.selectedWorld = optionIndex;
						repaint();
					}
				}
				topOfRow += rowHeight;
			}
			break;
		}
		case INSTRUCTIONSMENUSTATE:
			if (isInRect(px, py, 0, 0, SCR_W, 120)) {
				this.keyPressed(KEY_NUM2);
				return true;
			}
			if (isInRect(px, py, 0, 120, SCR_W, 120 - (SCR_H - panelHeight))) {
				this.keyPressed(KEY_NUM8);
				return true;
			}
			if (isInRect(px, py, 0, panelHeight, 128, SCR_H - panelHeight)) {
				this.keyPressed(-6);
				return true;
			}
		case OPTIONSMENUSTATE:
		case 18: {
			int titleHeight = keyThickness + 4 + 2;
			int panelTop = (SCR_H - (titleHeight + keyThickness * 3)) / 2;

			int topOfRow = panelTop + (keyThickness + 5);

			// option 1
			if (isInRect(px, py, 0, topOfRow, SCR_W, keyThickness)) {
				if (optionRow == 0) {
					this.keyPressed(KEY_NUM5);
				} else {
					optionRow = 0;
					repaint();
				}
			}
			topOfRow += keyThickness;
			// option 2
			if (isInRect(px, py, 0, topOfRow, SCR_W, keyThickness)) {
				if (optionRow == 1) {
					this.keyPressed(KEY_NUM5);
				} else {
					optionRow = 1;
					repaint();
				}
			}
			// option 3
			if (isInRect(px, py, 0, topOfRow + keyThickness, SCR_W, keyThickness)) {
				if (optionRow == 2) {
					this.keyPressed(KEY_NUM5);
				} else {
					optionRow = 2;
					repaint();
				}
			}
			if (isInRect(px, py, 0, panelHeight, 128, SCR_H - panelHeight)) {
				this.keyPressed(-6);
				return true;
			}
			if (isInRect(px, py, 192, panelHeight, 128, SCR_H - panelHeight)) {
				this.keyPressed(-7);
				return true;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	public final void keyReleased(int keyCode) {

		releasedAction = 9999;

		if (Math.abs(keyCode) != Math.abs(-6)
				&& Math.abs(keyCode) != Math.abs(-7)) {
			releasedAction = getGameAction(keyCode);
		}

		// Diagonal keys clear both of their direction bits.
		if (keyCode == '9') {
			keyMask &= ~(DOWN_PRESSED | RIGHT_PRESSED);
		} else if (keyCode == '3') {
			keyMask &= ~(UP_PRESSED | RIGHT_PRESSED);
		} else if (keyCode == '7') {
			keyMask &= ~(DOWN_PRESSED | LEFT_PRESSED);
		} else if (keyCode == '1') {
			keyMask &= ~(UP_PRESSED | LEFT_PRESSED);
		} else if (keyCode == '8' || releasedAction == DOWN) {
			keyMask &= ~DOWN_PRESSED;
		} else if (keyCode == '2' || releasedAction == UP) {
			keyMask &= ~UP_PRESSED;
		} else if (keyCode == '4' || releasedAction == LEFT) {
			keyMask &= ~LEFT_PRESSED;
		} else if (keyCode == '6' || releasedAction == RIGHT) {
			keyMask &= ~RIGHT_PRESSED;
		} else if (keyCode == '5' || releasedAction == FIRE) {
			keyMask &= ~FIRE_PRESSED;
		}

		keyDown = false;
		handleMenuKey(keyCode);
		updateKeyState(keyCode);
	}

	public final void pointerDragged(int pX, int pY) {
		scrollView(pX, pY);
	}

	public final void pointerPressed(int pX, int pY) {
		// first check modal dialogs
		boolean isProcessed = skipWait();

		// check direction keys
		if (!isProcessed)
			isProcessed = hitTestButtons(pX, pY);

		// check tabs
		if (!isProcessed)
			isProcessed = handlePointerPress(pX, pY);

		// check menu entries and selectors
		if (!isProcessed)
			isProcessed = handleListTouch(pX, pY);

		// hit test for game area
		if (!isProcessed)
			this.handlePointer(pX, pY);

		// left soft key
		if (isInRect(pX, pY, 0, 180, 80, 60)) {
			keyReleased(-6);
		}
		// right soft key
		if (isInRect(pX, pY, 240, 180, 80, 60)) {
			keyReleased(-7);
		}
	}

	private static void drawJaggedLine(Graphics g, int roughness, int x1, int y1, int x2, int y2,
			int color1, int color2) {
		int x = x1;
		int y = y1;

		int deltaX = x2 - x1;
		int deltaY = y2 - y1;

		int stepCount = (Math.abs(deltaX) > Math.abs(deltaY)) ? Math.abs(deltaX) : Math.abs(deltaY);
		int segment = randomIndex(roughness);

		// 16.16 fixed-point step per iteration
		int incrementX = (deltaX << 8 << 8) / (stepCount << 8);
		int incrementY = (deltaY << 8 << 8) / (stepCount << 8);

		int tmpX = x1 << 8;
		int tmpY = y1 << 8;

		for (int i = 1; i <= stepCount; i++) {
			tmpX += incrementX;
			tmpY += incrementY;

			if (segment > 0) {
				segment--;
			} else {
				segment = randomIndex(roughness);

				int tx = (tmpX >> 8) + randomInt(4);
				int ty = (tmpY >> 8) + randomInt(4);

				g.setColor(randomIndex(2) == 0 ? color1 : color2);
				g.drawLine(x, y, tx, ty);

				x = tx;
				y = ty;
			}
		}

	}

	private static void drawTiledImage(Graphics g, int imageId, int x, int y, int width, int height,
			boolean horizontal) {
		int imgWidth = images[imageId].getWidth();
		int imgHeight = images[imageId].getHeight();

		if (horizontal) {
			g.setClip(x, y, width, imgHeight);

			for (int i = x;; i += imgWidth) {
				g.drawImage(images[imageId], i, y, Graphics.TOP | Graphics.LEFT);

				if (i >= x + width)
					break;
			}
		} else {
			g.setClip(x, y, imgWidth, height);

			for (int i = y;; i += imgHeight) {
				g.drawImage(images[imageId], x, i, Graphics.TOP | Graphics.LEFT);

				if (i >= y + height)
					break;
			}
		}

		g.setClip(0, 0, SCR_W, SCR_H);

	}

	private static void drawTiledSprite(Graphics g, int spriteId, int frameIndex, int x, int y,
			int width, int height, boolean horizontal) {
		int frameWidth = sprites[spriteId].getWidth();
		int frameHeight = sprites[spriteId].getHeight();

		if (horizontal) {
			g.setClip(x, y, width, frameHeight);

			for (int i = x;; i += frameWidth) {
				sprites[spriteId].setFrame(frameIndex);
				sprites[spriteId].setPosition(i, y);
				sprites[spriteId].paint(g);

				if (i >= x + width)
					break;
			}
		} else {
			g.setClip(x, y, frameWidth, height);

			for (int i = y;; i += frameHeight) {
				sprites[spriteId].setFrame(frameIndex);
				sprites[spriteId].setPosition(x, i);
				sprites[spriteId].paint(g);

				if (i >= y + height)
					break;
			}
		}

		g.setClip(0, 0, SCR_W, SCR_H);

	}

	private void paintOverlay(Graphics g) {
		// paint state-specific custom drawing elements
		switch (screenState) {
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, SCR_W, SCR_H);
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, SCR_W / 2, SCR_H / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				return;
			}
			break;
		case 16:
			g.setColor(0);
			g.fillRect(0, 0, SCR_W, SCR_H);
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, SCR_W / 2, SCR_H / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}

			// progress bar
			if (loadCount > 0 && loadIndex < loadCount - 1) {
				g.setColor(0);
				g.drawLine(37, 199, 283, 199);
				g.drawLine(37, 208, 283, 208);
				g.drawLine(36, 200, 36, 208);
				g.drawLine(283, 200, 283, 208);

				g.setColor(7033144);
				g.fillRect(37, 200, 246, 8);

				// filled width out of 240 pixels, in 16.16 fixed point
				int progressWidth = (loadIndex << 8 << 8) / (loadCount - 1 << 8) * 61440 >> 8 >> 8;

				g.setColor(16429315);
				g.fillRect(40, 201, progressWidth, 6);

				g.setColor(16711679);
				g.fillRect(40, 202, progressWidth, 2);

				g.setColor(4008470);
				g.fillRect(40 + progressWidth, 201, 240 - progressWidth, 2);

				g.setColor(5256989);
				g.fillRect(40 + progressWidth, 202, 240 - progressWidth, 5);
			}
			break;
		case 19:
			g.setColor(0);
			g.fillRect(0, 0, SCR_W, SCR_H);

			g.setColor(16777215);
			drawCentered(getText("59"), (SCR_H - fontHeight) / 2, g);

			textBuffer.setLength(0);
			textBuffer.append(getText("62"));
			drawLeftText(textBuffer.toString(), SCR_H - fontHeight - 1, g);

			textBuffer.setLength(0);
			textBuffer.append(getText("63"));
			drawRightText(textBuffer.toString(), SCR_H - fontHeight - 1, g);
			return;
		default:
			break;
		}

	}

	private void paintScreen(Graphics g) {
		// redraw current screen upon receiving refresh-event
		switch (screenState) {
		case MENUSTATE:
			this.paintBackdrop(g);
			this.drawItemPicker(g);
			return;
		case 3:
			switch (nextState) {
			case MENUSTATE:
			case LEVELMENUSTATE:
			case OPTIONSMENUSTATE:
			case 10:
			case INSTRUCTIONSMENUSTATE:
				this.paintBackdrop(g);
				this.drawItemPicker(g);
				return;
			case 17:
			case 18:
				this.drawSelectorMenu(g);
				break;
			default:
				break;
			}
			return;
		case LEVELMENUSTATE:
			this.paintBackdrop(g);
			this.drawChoiceMenu(g);
			break;
		case OPTIONSMENUSTATE:
			this.paintBackdrop(g);
			this.drawOptionsMenu(g);
			return;
		case INSTRUCTIONSMENUSTATE:
			this.paintBackdrop(g);
			this.drawTextPage(g);
			return;
		case 17:
			this.drawSelectorMenu(g);
			return;
		case 18:
			this.drawOptionsMenu(g);
			return;
		default:
			break;
		}
	}

	private void paintSideTab(Graphics g, String label, boolean isLeft) {
		int tabHeight = fontHeight + 2;
		int tabWidth = 128;

		int left = (isLeft ? 0 : SCR_W - tabWidth);
		int top = SCR_H - tabHeight - 4;

		g.setClip(0, 0, SCR_W, SCR_H);
		g.setColor(7033144);
		g.fillRect(left, top, tabWidth, tabHeight + 4);

		g.setClip(left, top, tabWidth, tabHeight + 4);

		g.setColor(16777215);
		drawCentered(label.toLowerCase(), SCR_H - tabHeight + 1, g);

		g.setClip(0, 0, SCR_W, SCR_H);

		g.setColor(0);
		g.drawLine(left, top, left + tabWidth - 1, top);
		g.drawLine(left, top + 1, left + tabWidth - 1, top + 1);

		g.setColor(16777215);
		g.drawLine(left, top + 3, left + tabWidth - 1, top + 3);

		// small fonts get a sprite corner, larger ones a plain border
		if (fontHeight + 3 < 25) {
			if (isLeft) {
				sprites[42].setFrame(1);
				sprites[42].setPosition(left + tabWidth, top);
			} else {
				sprites[42].setFrame(0);
				sprites[42].setPosition(left - 14, top);
			}
			sprites[42].paint(g);
		} else {
			if (isLeft) {
				g.setColor(0);
				g.drawLine(left + tabWidth - 1, top, left + tabWidth - 1, SCR_H);
				g.drawLine(left + tabWidth, top, left + tabWidth, SCR_H);
			} else {
				g.setColor(0);
				g.drawLine(left, top, left, SCR_H);
				g.drawLine(left + 1, top, left + 1, SCR_H);
			}
		}
	}

	private void drawBackTab(Graphics g) {
		paintSideTab(g, getText("52"), true);
	}

	private void paintPopup(Graphics g, String message) {
		int centerY = (SCR_H - fontHeight + hudHeight) / 2;

		// paintBackdrop sets boxLeft 40 and boxInsets 80, so the bar runs from x 40 with width 240
		// and is centred on the 320-pixel screen.
		int barWidth = SCR_W - boxInsets;
		int barHeight = fontHeight + 8;
		if (barHeight < 19) {
			barHeight = 19;
		}

		int barY = centerY - (barHeight - fontHeight) / 2 - 2;

		g.setColor(7033144);
		g.fillRect(boxLeft, barY, barWidth, barHeight);

		g.setColor(0);
		g.drawLine(boxLeft + 1, barY, boxLeft + barWidth - 1, barY);
		g.drawLine(boxLeft, barY + 1, boxLeft, barY + barHeight - 1);
		g.drawLine(boxLeft + barWidth, barY + 1, boxLeft + barWidth, barY + barHeight - 1);
		g.drawLine(boxLeft + 1, barY + barHeight, boxLeft + barWidth - 1, barY + barHeight);

		g.setColor(12630202);
		g.drawLine(boxLeft + 1, barY + 2, boxLeft + barWidth - 2, barY + 2);
		g.drawLine(boxLeft + 1, barY + 4, boxLeft + barWidth - 2, barY + 4);
		g.drawLine(boxLeft + 2, barY + 1, boxLeft + 2, barY + barHeight - 2);
		g.drawLine(boxLeft + 4, barY + 1, boxLeft + 4, barY + barHeight - 2);
		g.drawLine(boxLeft + 6, barY + 1, boxLeft + 6, barY + barHeight - 2);
		g.drawLine(boxLeft + barWidth - 2, barY + 2, boxLeft + barWidth - 2, barY + barHeight - 2);
		g.drawLine(boxLeft + 2, barY + barHeight - 2, boxLeft + barWidth - 2, barY + barHeight - 2);

		g.drawImage(images[39], boxLeft - 1, barY - 1, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[38], boxLeft + barWidth + 2, barY - 1, Graphics.TOP | Graphics.RIGHT);

		g.setColor(16777215);
		drawCentered(message.toLowerCase(), centerY, g);

	}

	private void paintBackdrop(Graphics g) {
		boxLeft = 40;
		boxInsets = boxLeft * 2;

		g.setClip(0, 0, SCR_W, SCR_H);
		g.setColor(0);
		g.fillRect(0, 0, SCR_W, SCR_H);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, SCR_W / 2, SCR_H / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private void paintTextInClip(Graphics g, String text, int y, int clipX, int clipWidth) {
		g.setClip(clipX, 0, clipWidth, SCR_H);

		textBuffer.setLength(0);
		textBuffer.append(text.toLowerCase());
		g.setColor(16777215);
		drawCentered(textBuffer.toString(), y + 1, g);
	}

	private void drawHeader(Graphics g, String text, int y) {
		this.paintTextInClip(g, text, y, boxLeft, SCR_W - boxInsets);
	}


    public static final StringBuffer textBuffer = new StringBuffer();
    public static boolean gameOver;
    public int cursor;
    public int cursorIndex;
    public Image rotateImage = null;
    public static int coins;
    public static int gold;
    public static int energy;
    public static int levelInWorld;
    public static int hudHeight = 14;
    public static int menuOffset;

    private void drawMenuRow(Graphics g, String text, int y, boolean highlight) {
        int x = this.boxLeft + 7;
        // The left edge is boxLeft + 7, and boxInsets is subtracted here as the right inset.
        int w = SCR_W - this.boxInsets - 9;
        g.setColor(0);
        g.drawLine(x, y - 2, SCR_W - x + 4, y - 2);
        g.setColor(10785407);
        g.drawLine(x, y - 1, SCR_W - x + 4, y - 1);
        g.setColor(0);
        if (highlight) {
            g.setColor(16419586);
            g.fillRect(x, y - 1, w, fontHeight + 2);
            g.setColor(15750144);
            g.drawLine(x, y - 1, SCR_W - x + 4, y - 1);
            g.setColor(16777215);
        }
        drawCentered(text.toLowerCase(), y, g);
    }

    private void drawSplitRow(Graphics g, String left, String right, int y, boolean highlight) {
        int x = this.boxLeft + 7;
        int w = SCR_W - this.boxInsets - 9;
        g.setClip(x, 0, w, SCR_H);
        g.setColor(0);
        g.drawLine(x, y - 1, SCR_W - x + 4, y - 1);
        g.setColor(10785407);
        g.drawLine(x, y, SCR_W - x + 4, y);
        g.setColor(0);
        if (highlight) {
            g.setColor(16419586);
            g.fillRect(x, y, w, fontHeight + 1);
            g.setColor(15750144);
            g.drawLine(x, y, SCR_W - x + 4, y);
            g.setColor(16777215);
        }
        drawLeftText(left.toLowerCase(), y, g);
        g.setClip(this.boxLeft, 0, SCR_W - this.boxInsets, SCR_H);
        drawRightText(right.toLowerCase(), y, g);
        g.setColor(0);
    }

    // Bottom bar showing the selected entry name between two arrows
    private void drawItemPicker(Graphics g) {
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
        g.drawLine(23, SCR_H - menuOffset - 1, 297, SCR_H - menuOffset - 1);
        g.drawLine(23, SCR_H - menuOffset - 2, 297, SCR_H - menuOffset - 2);
        g.setColor(12630202);
        g.drawLine(23, top + 3, 297, top + 3);
        g.drawLine(23, SCR_H - menuOffset - 4, 297, SCR_H - menuOffset - 4);
        int textY = top + (25 - fontHeight) / 2;
        g.setColor(5256989);
        g.fillRect(38, textY - 1, 244, fontHeight + 1);
        g.setColor(4008470);
        g.drawLine(38, textY - 1, 281, textY - 1);
        g.drawLine(38, textY + fontHeight, 281, textY + fontHeight);
        g.setClip(38, top, 244, 25);
        g.setColor(16777215);
        drawCentered(this.entryNames.elementAt(menuSelection).toString(), textY, g);
        g.setClip(0, 0, SCR_W, SCR_H);
        this.pickerLeftX = 25;
        this.buttonY = top + 8;
        sprites[41].setFrame(0);
        sprites[41].setPosition(this.pickerLeftX, this.buttonY);
        sprites[41].paint(g);
        this.pickerRightX = 282;
        sprites[41].setFrame(1);
        sprites[41].setPosition(this.pickerRightX, this.buttonY);
        sprites[41].paint(g);
    }

    // Framed panel with one page of the text list and an optional page counter
    private void drawTextPage(Graphics g) {
        int firstLine = this.currentPage * this.linesPerPage;
        this.itemList.size();
        int lineHeight = fontHeight + 1;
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
        g.drawImage(images[39], 9, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], 312, 4, Graphics.TOP | Graphics.RIGHT);
        paintTextInClip(g, getText("41"), 9, 10, 300);
        g.setColor(0);
        g.drawLine(17, 11 + lineHeight, 307, 11 + lineHeight);
        int listTop = 4 + (lineHeight + 4);
        sprites[51].setFrame(1);
        sprites[51].setPosition(155, 5 + listTop);
        sprites[51].paint(g);
        g.setClip(0, 0, SCR_W, SCR_H);
        g.setColor(16777215);
        this.textLayout.centered = false;
        this.textLayout.alignment = Graphics.HCENTER;
        this.textLayout.drawItems(this.itemList, firstLine, 20, 5 + listTop + 6, 290, panelHeight - lineHeight - 7 - 12, g);
        sprites[51].setFrame(0);
        sprites[51].setPosition(155, 5 + listTop + 6 + this.linesPerPage * lineHeight);
        sprites[51].paint(g);
        drawBackTab(g);
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.currentPage + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            paintSideTab(g, textBuffer.toString(), false);
        }
    }

    private void drawOptionsMenu(Graphics g) {
        int rowHeight = fontHeight + 2;
        int titleHeight = rowHeight + 4 + 2;
        drawBackTab(g);
        paintSideTab(g, getText("51"), false);
        g.setClip(this.boxLeft - 1, 0, SCR_W - this.boxLeft + 2, SCR_H);
        int panelHeight = titleHeight + rowHeight + rowHeight + rowHeight;
        int panelY = (SCR_H - panelHeight) / 2;
        int panelWidth = SCR_W - this.boxInsets;
        g.setColor(7033144);
        g.fillRect(this.boxLeft, panelY, panelWidth, panelHeight);
        g.setColor(0);
        g.drawLine(this.boxLeft + 1, panelY, this.boxLeft + panelWidth - 1, panelY);
        g.drawLine(this.boxLeft, panelY + 1, this.boxLeft, panelY + panelHeight - 1);
        g.drawLine(this.boxLeft + panelWidth, panelY + 1, this.boxLeft + panelWidth, panelY + panelHeight - 1);
        g.drawLine(this.boxLeft + 1, panelY + panelHeight, this.boxLeft + panelWidth - 1, panelY + panelHeight);
        g.setColor(12630202);
        g.drawLine(this.boxLeft + 1, panelY + 2, this.boxLeft + panelWidth - 2, panelY + 2);
        g.drawLine(this.boxLeft + 1, panelY + 4, this.boxLeft + panelWidth - 2, panelY + 4);
        g.drawLine(this.boxLeft + 2, panelY + 1, this.boxLeft + 2, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + 4, panelY + 1, this.boxLeft + 4, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + 6, panelY + 1, this.boxLeft + 6, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + panelWidth - 2, panelY + 2, this.boxLeft + panelWidth - 2, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + 2, panelY + panelHeight - 2, this.boxLeft + panelWidth - 2, panelY + panelHeight - 2);
        g.drawImage(images[39], this.boxLeft - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], this.boxLeft + panelWidth + 2, panelY - 1, Graphics.TOP | Graphics.RIGHT);
        drawHeader(g, getText("39"), panelY + 4);
        int rowY = panelY + (rowHeight + 5);
        System.out.println(new StringBuffer().append("selectedOptionsMenuItem: ").append(optionRow).toString());
        g.setColor(61440);
        // With fontHeight 12, rowHeight is 14. optionRow 1 then puts highlightY at rowY + 13, so
        // only the second row (rowY + 14) falls in range and the third (rowY + 28) does not.
        int highlightY = rowY + optionRow * rowHeight - 1;
        g.setColor(0);
        // A row is highlighted when its y lies in [highlightY, highlightY + rowHeight]. Rows are
        // rowHeight apart, so only row number optionRow matches, and an optionRow outside 0 to 2
        // highlights no row.
        drawSplitRow(g, getText("46"), vibrationEnabled ? getText("53") : getText("54"), rowY, rowY >= highlightY && rowY <= highlightY + rowHeight);
        int secondRowY = rowY + rowHeight;
        drawSplitRow(g, getText("47"), musicEnabled ? getText("53") : getText("54"), secondRowY, secondRowY >= highlightY && secondRowY <= highlightY + rowHeight);
        int thirdRowY = secondRowY + rowHeight;
        drawSplitRow(g, getText("49"), sfxEnabled ? getText("53") : getText("54"), thirdRowY, thirdRowY >= highlightY && thirdRowY <= highlightY + rowHeight);
    }

    // Bottom bar showing the selected entry label between two arrows
    private void drawSelectorMenu(Graphics g) {
        g.setClip(0, 0, SCR_W, SCR_H);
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
        g.drawLine(23, SCR_H - menuOffset - 1, 297, SCR_H - menuOffset - 1);
        g.drawLine(23, SCR_H - menuOffset - 2, 297, SCR_H - menuOffset - 2);
        g.setColor(12630202);
        g.drawLine(23, top + 3, 297, top + 3);
        g.drawLine(23, SCR_H - menuOffset - 4, 297, SCR_H - menuOffset - 4);
        int textY = top + (25 - fontHeight) / 2;
        g.setColor(5256989);
        g.fillRect(38, textY - 1, 244, fontHeight + 1);
        g.setColor(4008470);
        g.drawLine(38, textY - 1, 281, textY - 1);
        g.drawLine(38, textY + fontHeight, 281, textY + fontHeight);
        g.setClip(38, top, 244, 25);
        g.setColor(16777215);
        drawCentered(this.entryLabels.elementAt(menuSelection).toString(), textY, g);
        g.setClip(0, 0, SCR_W, SCR_H);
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
        // The height covers a title row, highestWorld + 1 option rows and the frame. With fontHeight
        // 12 (rowHeight 15) and highestWorld 2: 15 * 4 - 1 + 6 = 65.
        int panelHeight = rowHeight * (highestWorld + 2) - 1 + 4 + 2;
        drawBackTab(g);
        g.setClip(this.boxLeft - 1, 0, SCR_W - this.boxLeft + 2, SCR_H);
        int panelY = (SCR_H - panelHeight) / 2;
        int panelWidth = SCR_W - this.boxInsets;
        g.setColor(7033144);
        g.fillRect(this.boxLeft, panelY, panelWidth, panelHeight);
        g.setColor(0);
        g.drawLine(this.boxLeft + 1, panelY, this.boxLeft + panelWidth - 1, panelY);
        g.drawLine(this.boxLeft, panelY + 1, this.boxLeft, panelY + panelHeight - 1);
        g.drawLine(this.boxLeft + panelWidth, panelY + 1, this.boxLeft + panelWidth, panelY + panelHeight - 1);
        g.drawLine(this.boxLeft + 1, panelY + panelHeight, this.boxLeft + panelWidth - 1, panelY + panelHeight);
        g.setColor(12630202);
        g.drawLine(this.boxLeft + 1, panelY + 2, this.boxLeft + panelWidth - 2, panelY + 2);
        g.drawLine(this.boxLeft + 1, panelY + 4, this.boxLeft + panelWidth - 2, panelY + 4);
        g.drawLine(this.boxLeft + 2, panelY + 1, this.boxLeft + 2, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + 4, panelY + 1, this.boxLeft + 4, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + 6, panelY + 1, this.boxLeft + 6, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + panelWidth - 2, panelY + 2, this.boxLeft + panelWidth - 2, panelY + panelHeight - 2);
        g.drawLine(this.boxLeft + 2, panelY + panelHeight - 2, this.boxLeft + panelWidth - 2, panelY + panelHeight - 2);
        g.drawImage(images[39], this.boxLeft - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], this.boxLeft + panelWidth + 2, panelY - 1, Graphics.TOP | Graphics.RIGHT);
        drawHeader(g, getText("11"), panelY + 4);
        int rowY = panelY + (rowHeight + 5);
        // One row is drawn per index from 0 to highestWorld. Only indexes 0 to 3 have labels; higher
        // indexes still advance rowY and take up panel space.
        for (int index = 0; index <= highestWorld; index++) {
            switch (index) {
                case 0:
                    drawMenuRow(g, getText("8"), rowY, index == selectedWorld);
                    break;
                case 1:
                    drawMenuRow(g, getText("7"), rowY, index == selectedWorld);
                    break;
                case 2:
                    drawMenuRow(g, getText("6"), rowY, index == selectedWorld);
                    break;
                case 3:
                    drawMenuRow(g, getText("5"), rowY, index == selectedWorld);
                    break;
                default:
                    break;
            }
            rowY += rowHeight;
        }
    }

    private void drawScreen(Graphics g) {
        switch (screenState) {
            // In state 3 the map is drawn only when nextState is 17 or 18. For any other nextState this
            // method paints nothing.
            case 3:
                if (nextState != 17 && nextState != 18) {
                    break;
                }
                drawGame(g);
                return;
            case SCREEN_GAME:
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
            case MENU_LIST:
            case MENU_PANEL_SLIDE:
                drawGame(g);
                paintPanel(g);
                break;
            default:
                break;
        }
    }

    // Icon sprite on the left, then a filled box with a right-hand end cap
    private static void drawCounterBox(Graphics g, int frame, int x, int y, int width, int height) {
        sprites[29].setFrame(frame);
        sprites[29].setPosition(x - 15, y);
        sprites[29].paint(g);
        g.setColor(4008470);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height - 1);
        // The end cap starts exactly where the box ends.
        g.drawImage(images[31], x + width, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLevelCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(levelInWorld + 1);
        int length = messageBuffer.length();
        drawCounterBox(g, 0, 20, y, width, 10);
        int textX = 20 + (width - length * (charWidth + 1)) / 2;
        // This centres text of height digitHeight vertically in the 10-pixel box.
        drawTextAt(messageBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawEnergyCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(energy);
        int length = messageBuffer.length();
        int x = (SCR_W - width + 15) / 2;
        drawCounterBox(g, 1, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawGoldCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(gold);
        int length = messageBuffer.length();
        int x = 315 - width;
        drawCounterBox(g, 2, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawPowerCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(availablePower);
        int length = messageBuffer.length();
        int x = 205 - width;
        if (x > (SCR_W - width + 15) / 2) {
            x = (SCR_W - width + 15) / 2;
        }
        drawCounterBox(g, 3, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawCoinCounter(Graphics g, int y, int width) {
        messageBuffer.setLength(0);
        messageBuffer.append(coins);
        int length = messageBuffer.length();
        int x = 315 - width;
        drawCounterBox(g, 4, x, y, width, 10);
        int textX = x + (width - length * (charWidth + 1)) / 2;
        drawTextAt(messageBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    // Map area between the bars; the bars are redrawn only when flagged
    private void drawGame(Graphics g) {
        g.setClip(0, hudHeight, SCR_W, SCR_H - 2 * hudHeight);
        g.setClip(0, hudHeight, SCR_W, SCR_H - 2 * hudHeight);
        this.layers.paint(g, -cameraX, -cameraY + hudHeight);
        g.setClip(0, hudHeight, SCR_W, SCR_H - 2 * hudHeight);
        drawMapObjects(g);
        drawEffects(g);
        drawCursor(g);
        paintParticles(g);
        paintProjectiles(g);
        paintArcs(g);
        if (topBarDirty) {
            g.setClip(0, 0, SCR_W, hudHeight);
            g.setColor(7033144);
            g.fillRect(0, 0, SCR_W, hudHeight);
            g.setColor(12630202);
            g.drawLine(0, hudHeight - 3, SCR_W, hudHeight - 3);
            g.setColor(0);
            g.drawLine(0, hudHeight - 1, SCR_W, hudHeight - 1);
            g.setClip(0, 0, SCR_W, hudHeight);
            drawLevelCounter(g, 1, 40);
            drawEnergyCounter(g, 1, 40);
            drawGoldCounter(g, 1, 40);
            topBarDirty = false;
        }
        // Each bar is painted only while its flag is set, and the flag is cleared right after. A
        // changed counter therefore shows only once topBarDirty or bottomBarDirty is set again.
        if (bottomBarDirty) {
            g.setClip(0, SCR_H - hudHeight, SCR_W, hudHeight);
            g.setColor(7033144);
            g.fillRect(0, SCR_H - hudHeight, SCR_W, hudHeight);
            g.setColor(12630202);
            g.drawLine(0, SCR_H - hudHeight + 2, SCR_W, SCR_H - hudHeight + 2);
            g.setColor(0);
            g.drawLine(0, SCR_H - hudHeight, SCR_W, SCR_H - hudHeight);
            g.setClip(0, SCR_H - hudHeight, SCR_W, hudHeight);
            drawPowerCounter(g, SCR_H - hudHeight + 3, 40);
            drawCoinCounter(g, SCR_H - hudHeight + 3, 80);
            bottomBarDirty = false;
        }
        paintBottomBar(g);
    }

    private void drawStateMessage(Graphics g) {
        g.setColor(0);
        paintPopup(g, getText("61"));
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // In portrait orientation only a "rotate the device" picture is shown
        if (getWidth() < getHeight()) {
            if (this.rotateImage == null) {
                this.rotateImage = loadImage("/rot.png");
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (this.rotateImage != null) {
                g.drawImage(this.rotateImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        drawScreen(g);
        paintScreen(g);
        paintOverlay(g);
    }

    private static void resetSettings() {
        sfxEnabled = true;
        sfxVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
    }

    // Writes the current settings as the first record if the store is empty
    private static void createSettingsRecord() {
        try {
            recordStore = RecordStore.openRecordStore("A", true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(sfxEnabled);
                out.writeByte(sfxVolume);
                out.writeBoolean(musicEnabled);
                out.writeByte(musicVolume);
                out.writeBoolean(vibrationEnabled);
                out.writeInt(highestWorld);
                recordStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        } finally {
            try {
                // Already closed unless the write failed; closing it twice throws, which is ignored.
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    // Reads the settings record; on any failure falls back to defaults and stores them
    private void loadSettings() {
        boolean loaded = true;
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            int nextRecordId = enumeration.nextRecordId();
            byte[] record = recordStore.getRecord(nextRecordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            sfxEnabled = in.readBoolean();
            sfxVolume = in.readByte();
            musicEnabled = in.readBoolean();
            musicVolume = in.readByte();
            vibrationEnabled = in.readBoolean();
            highestWorld = in.readInt();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            loaded = false;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // A record that exists but cannot be parsed also ends up here. createSettingsRecord then
        // adds nothing, because it only writes into an empty store, so saveSettings writes the
        // defaults over it.
        if (!loaded) {
            // highestWorld is not part of the reset, so after a failed load it keeps its current
            // value, which is 0 unless something set it earlier.
            resetSettings();
            createSettingsRecord();
            saveSettings();
        }
    }


	public int scrollY = 0;
	public static int tileCol;
	public static int tileRow;
	public static int levelCount;
	public static int maxValue = 9999;
	public static boolean rightPressed;
	public int drawY = 0;

	/* Sound */
	public static boolean sfxEnabled;
	private int soundPriority = 0;
	private Player[] sfxPlayers = new Player[2]; // Max 2 SFX
	private String[] sfxNames = new String[2];
	private boolean[] sfxPlaying = new boolean[2]; // Track if SFX is playing

	public Menu menu = null;


	public static int[] turretY = new int[200];
	public static int[] turretType = new int[200];
	public static int[] turretLevel = new int[200];
	public static int[] turretRange = new int[200];
	public static int[] turretDamage = new int[200];
	public static int[] turretCooldown = new int[200];
	public static int[] turretCounter = new int[200];
	public static int[] turretShotSpeed = new int[200];
	public static int[] turretPower = new int[200];
	public static int[] turretLayer = new int[200];
	public static int[] turretDelay = new int[200];

	public static int tech;

	/* Bullets */
	public static int[] unitX = new int[40];
	public static int[] unitY = new int[40];
	public static byte[] unitJitterY = new byte[40];
	public static byte[] unitType = new byte[40];
	public static byte[] unitSpeed = new byte[40];
	public static int[] unitFineY = new int[40];
	public static byte[] unitWaypoint = new byte[40];
	public static int[] unitHealth = new int[40];
	public static int furthestWaypoint;

	/* Projectiles */
	public static int scriptIndex;
	public static int[] projectileType = new int[30];
	public static int[] projectileStartX = new int[30];
	public static int[] projectileStartY = new int[30];
	public static int[] projectileEndX = new int[30];
	public static int[] projectileEndY = new int[30];
	public static int[] projectileTime = new int[30];
	public static int[] projectileX = new int[30];
	public static int[] projectileY = new int[30];
	public static int[] projectileSpeed = new int[30];
	public static int[] projectileDamage = new int[30];
	public static int[] projectileEnemy = new int[30];

	public int pendingWave;

	/* Methods */
	private static void saveSettings() {
		 try {
	         recordStore = RecordStore.openRecordStore("A", false);
	         ByteArrayOutputStream out = new ByteArrayOutputStream();
	         DataOutputStream w = new DataOutputStream(out);

	         w.writeBoolean(sfxEnabled);
	         w.writeByte(sfxVolume);
	         w.writeBoolean(musicEnabled);
	         w.writeByte(musicVolume);
	         w.writeBoolean(vibrationEnabled);
	         
	         w.writeInt(highestWorld);
	         
	         byte[] bytes = out.toByteArray();
	         recordStore.setRecord(1, bytes, 0, bytes.length);
	         recordStore.closeRecordStore();
	         return;
		 } catch (Exception e) {
			 return;
		 } finally {
			 try {
				 recordStore.closeRecordStore();
			 } catch (Exception e) {
			 }
		 }
		
	}
	
	// An id of -1979 marks an empty slot; only its id is stored
	private void writeGameState(DataOutputStream out) throws IOException {
	    out.writeInt(selectedWorld);
	    out.writeInt(levelInWorld);
	    out.writeInt(resumeState);

	    out.writeInt(focusX);
	    out.writeInt(focusY);
	    out.writeInt(cameraX);
	    out.writeInt(cameraY);

	    out.writeInt(coins);
	    out.writeInt(gold);

	    out.writeInt(energy);
	    out.writeInt(tech);

	    out.writeInt(scriptIndex);
	    // These loop counts of MAX_UNITS, 30 and 200 must match the array sizes and the matching loops in
	    // readGameState.
	    for (int i = 0; i < MAX_UNITS; i++) {
	        out.writeInt(unitX[i]);
	        if (unitX[i] == -1979) continue;
	        out.writeInt(unitY[i]);
	        out.writeByte(unitJitterX[i]);
	        out.writeByte(unitJitterY[i]);
	        out.writeByte(unitType[i]);
	        out.writeByte(unitDelay[i]);
	        out.writeByte(unitSpeed[i]);
	        out.writeByte(unitDirection[i]);
	        out.writeByte(unitLayer[i]);
			out.writeByte(unitWaypoint[i]);
			out.writeInt(unitHealth[i]);
	        out.writeInt(unitSlowTimer[i]);
	    }

	    out.writeInt(furthestWaypoint);
	    for (int i = 0; i < 30; i++) {
	        out.writeInt(projectileType[i]);
	        if (projectileType[i] != -1979) {
	            out.writeInt(projectileStartX[i]);
	            out.writeInt(projectileStartY[i]);
	            out.writeInt(projectileEndX[i]);
	            out.writeInt(projectileEndY[i]);
	            out.writeInt(projectileTime[i]);
	            out.writeInt(projectileX[i]);
	            out.writeInt(projectileY[i]);
	            out.writeInt(projectileSpeed[i]);
	            out.writeInt(projectileDamage[i]);
	            out.writeInt(projectileEnemy[i]);
	        }
	    }

	    for (int i = 0; i < 200; i++) {
	        out.writeInt(turretX[i]);
	        if (turretX[i] == -1979) continue;
	        out.writeInt(turretY[i]);
	        // Type, level and start delay are written as single bytes, so they survive only within -128
	        // to 127.
	        out.writeByte(turretType[i]);
	        out.writeByte(turretLevel[i]);
	        out.writeInt(turretCounter[i]);
	        out.writeByte(turretDelay[i]);
	        out.writeBoolean(turretCharging[i]);
	    }
	    for (int row = 0; row < mapCols; row++) {
			for (int col = 0; col < mapRows; col++) {
				out.writeByte(levelData[row][col]);
			}
		}
	    out.writeInt(purchaseCredits);
	    out.writeInt(pendingWave);
	}


	private void saveGame() {
	    clearSavedGame();
	    try {
	        gameStore = RecordStore.openRecordStore("C", true);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        writeGameState(new DataOutputStream(out));
	        byte[] data = out.toByteArray();
	        gameStore.addRecord(data, 0, data.length);
	        gameStore.closeRecordStore();
	    } catch (Exception e) {
	        clearSavedGame();
	    } finally {
	        try {
	            if (gameStore != null)
	                gameStore.closeRecordStore();
	        } catch (Exception e) {
	        }
	    }
	}

	private static void clearSavedGame() {
	    try {
	        RecordStore.deleteRecordStore("C");
	    } catch (Exception e) {}
	}


	private void readGameState(DataInputStream in) throws IOException {
	    selectedWorld = in.readInt();
	
	    resetProgress();
	    
	    levelInWorld = in.readInt();
	    resumeState = in.readInt();
	    // The loading screen resumes in nextState, the state the game was saved from.
	    nextState = resumeState;

	    focusX = in.readInt();
	    focusY = in.readInt();
	    cameraX = in.readInt();
	    cameraY = in.readInt();

		coins = in.readInt();
	    gold = in.readInt();

	    energy = in.readInt();
	    tech = in.readInt();

	    scriptIndex = in.readInt();
	    for (int i = 0; i < MAX_UNITS; i++) {
	        unitX[i] = in.readInt();
	        if (unitX[i] == -1979) continue;

	        unitY[i] = in.readInt();
	        unitJitterX[i] = in.readByte();
	        unitJitterY[i] = in.readByte();
	        unitType[i] = in.readByte();
	        unitDelay[i] = in.readByte();
	        unitSpeed[i] = in.readByte();
	        unitDirection[i] = in.readByte();
	        unitLayer[i] = in.readByte();
	        unitWaypoint[i] = in.readByte();
	        unitHealth[i] = in.readInt();
        	unitSlowTimer[i] = in.readInt();

	        unitFineX[i] = unitX[i] * 10;
	        unitFineY[i] = unitY[i] * 10;

			assignSprite(i);
			measureSprite(i);
	    }

	    
	    furthestWaypoint = in.readInt();
	    for (int i = 0; i < 30; i++) {
	        projectileType[i] = in.readInt();
	        if (projectileType[i] == -1979) continue;

	        projectileStartX[i] = in.readInt();
	        projectileStartY[i] = in.readInt();
	        projectileEndX[i] = in.readInt();
	        projectileEndY[i] = in.readInt();
	        projectileTime[i] = in.readInt();
	        projectileX[i] = in.readInt();
	        projectileY[i] = in.readInt();
	        projectileSpeed[i] = in.readInt();
	        projectileDamage[i] = in.readInt();
	        projectileEnemy[i] = in.readInt();
	    }

	    // The order list is rebuilt from scratch: every live tower is put back through
	    // insertSorted as it is read.
	    clearIntArray(turretOrder);
        for (int i = 0; i < 200; i++) {
	        turretX[i] = in.readInt();
	        if (turretX[i] == -1979) continue;

	        turretY[i] = in.readInt();
	        turretType[i] = in.readByte();
        	turretLevel[i] = in.readByte();
	        turretCounter[i] = in.readInt();
	        turretDelay[i] = in.readByte();
	        turretCharging[i] = in.readBoolean();

	        // Fields not stored in the save are rebuilt from type/level
	        turretRange[i] = getTowerRange(turretType[i], turretLevel[i]);
	        turretDamage[i] = getTowerDamage(turretType[i], turretLevel[i]);
	        turretCooldown[i] = getCooldown(turretType[i], turretLevel[i]);
	        turretShotSpeed[i] = getShotSpeed(turretType[i]);
	        turretPower[i] = getTowerPower(turretType[i], turretLevel[i]);
	        turretLayer[i] = getTargetLayer(turretType[i]);
	        assignTowerSprite(i);
	        measureTowerSprite(i);
	        turretOrder[i] = i;
	        insertSorted(i);
	    }

	    // The loop bounds come from mapCols and mapRows at load time, so they must equal the
	    // values in force when the save was written, or the last reads fall out of step.
	    for (int row = 0; row < mapCols; row++) {
	        for (int col = 0; col < mapRows; col++) {
	            levelData[row][col] = in.readByte();
	        }
	    }
	    
	    purchaseCredits = in.readInt();
	    pendingWave = in.readInt();
	    
	    availablePower = totalPower();
	}
	
	private void loadGame() {
	    try {
	        gameStore = RecordStore.openRecordStore("C", false);
	        RecordEnumeration re = gameStore.enumerateRecords(null, null, false);
	        int id = re.nextRecordId();
	        byte[] data = gameStore.getRecord(id);
	        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
	        readGameState(in);
	        gameStore.closeRecordStore();
	    } catch (Exception e) {} finally {
	        try {
	            if (gameStore != null)
	                gameStore.closeRecordStore();
	        } catch (Exception e) {
	        }
	    }
	}

	
	private static boolean hasSavedGame() {
	    boolean result = false;
	    try {
	        gameStore = RecordStore.openRecordStore("C", false);
	        RecordEnumeration re = gameStore.enumerateRecords(null, null, false);
	        result = re.numRecords() > 0;
	        gameStore.closeRecordStore();
	        gameStore = null;

			System.gc();
	    } catch (Exception e) {
	    	result = false;
	    }
	    
	    try {
            if (gameStore != null)
            	gameStore.closeRecordStore();
        } catch (Exception e) {
        	
        }
	    
	    gameStore = null;
	    System.gc();

	    return result;
	}

	private void clearHighScores() {
		highScoreNames.removeAllElements();
		highScoreValues.removeAllElements();
	}
	
	private void resetHighScores() {
		clearHighScores();
		addHighScore("pilot", 1000);
		addHighScore("pilot", 5000);
		addHighScore("pilot", 10000);
		addHighScore("pilot", 15000);
		addHighScore("pilot", 20000);
		sortHighScores(highScoreValues, highScoreNames);
	}
	
	private void addHighScore(String name, int score) {
		highScoreNames.addElement(name);
		highScoreValues.addElement(new Integer(score));
	}
	
	private static void swapScores(Vector valuesVec, Vector namesVec, int i, int j) {
	    Integer currentValue = (Integer) valuesVec.elementAt(i);
	    Integer nextValue = (Integer) valuesVec.elementAt(j);
	    String currentName = (String) namesVec.elementAt(i);
	    String nextName = (String) namesVec.elementAt(j);

	    Integer tempValue = new Integer(currentValue.intValue());
	    String tempName = new String(currentName);

	    valuesVec.setElementAt(nextValue, i);
	    namesVec.setElementAt(nextName, i);
	    valuesVec.setElementAt(tempValue, j);
	    namesVec.setElementAt(tempName, j);
	    System.gc();
	}

	// Sorts descending and keeps the best five
	private void sortHighScores(Vector valuesVec, Vector namesVec) {
		for (int i = 0; i < valuesVec.size() - 1; i++) {
			for (int j = i + 1; j < valuesVec.size(); j++) {
				Integer currentValue = (Integer) valuesVec.elementAt(i);
				Integer nextValue = (Integer) valuesVec.elementAt(j);
				if (nextValue.intValue() > currentValue.intValue()) {
					swapScores(valuesVec, namesVec, i, j);
				}
			}
		}
		while (valuesVec.size() > 5) {
			valuesVec.removeElementAt(5);
			namesVec.removeElementAt(5);
		}
	}

	
	private void loadHighScores() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try {
			rs = RecordStore.openRecordStore("B", false);
			if (rs.getNumRecords() > 0) {
				clearHighScores();
				try {
					String name;
					int score;
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					do {
						byte[] b = rs.getRecord(re.nextRecordId());
						bais = new ByteArrayInputStream(b);
						dis = new DataInputStream(bais);
						dis.reset();
						name = dis.readUTF();
						score = dis.readInt();
						addHighScore(name, score);
						bais = null;
						dis = null;
					} while (re.hasNextElement());
					System.gc();
					sortHighScores(highScoreValues, highScoreNames);
				} catch (RecordStoreNotOpenException e) {
				}
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	private static void collectGarbage() {
		System.gc();
	}

	private static Image loadImage(String fileName) {
		Image img = null;
		collectGarbage();
		try {
			img = Image.createImage(fileName);
		} catch (Throwable ex) {
		}
		collectGarbage();
		return img;
	}

	private static Sprite createSprite(Image img, int frames, int animations) {
		Sprite tmpSprite = null;
        try {
			int w = img.getWidth() / frames;
			int h = img.getHeight() / animations;

			tmpSprite = new Sprite(img, w, h);
		} catch (Exception e) {
		}
		return tmpSprite;
	}

	
	private boolean loadText(String fileName) {
		boolean flg = false;
		int ch;
		textBuffer.setLength(0);
		try {
			InputStream is = getClass().getResourceAsStream(fileName);
			InputStreamReader r = new InputStreamReader(is);
			ch = r.read();
			while (ch != -1) {
				textBuffer.append((char) ch);
				ch = r.read();
			}
			r.close();
			flg = true;
			collectGarbage();
		} catch (Exception ex) {

		}
		String str = decodeUtf8(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(str);
		collectGarbage();

		return flg;
	}

	
	/**
	 * The visible area is the 320 by 240 screen minus the HUD strip at the bottom. Edges that only
	 * touch it count as visible: with cameraX at 0, x equal to 320 is still on screen.
	 */
	private static boolean isOnScreen(int x, int y, int width, int height) {
	    if (x > cameraX + SCR_W)
	        return false;
	    if (x + width < cameraX)
	        return false;
	    if (y > cameraY + SCR_H - hudHeight)
	        return false;
	    if (y + height < cameraY)
	        return false;
	    return true;
	}

	
	public final static boolean isInRect(int targetX, int targetY, int rectX, int rectY, int width, int height) {
		if (targetX < rectX || targetX > rectX + width || targetY < rectY
				|| targetY > rectY + height) {
			return false;
		}
		return true;
	}

	
	private static int randomInt(int n) {
		return random.nextInt() % n;
	}

	private static int randomIndex(int size) {
		return Math.abs(random.nextInt() % size);
	}

	/* SOUND CALLS*/
	public final void playerUpdate(Player player, String event, Object eventData) {
	    if (event == PlayerListener.STARTED) {
	        for (int i = 0; i < 2; i++) {
	            if (player == sfxPlayers[i]) {
	                sfxPlaying[i] = true;
	            }
	        }
	    }
	    if (event == PlayerListener.END_OF_MEDIA) {
	        for (int i = 0; i < 2; i++) {
	            if (player == sfxPlayers[i]) {
	                sfxPlaying[i] = false;
	            }
	        }
	    }
	}

	private void playSound(int channel, int type, int soundPriorityParam) {
	    if (!sfxEnabled) return;
	    String fileName = lookupSound(type);
	    try {
	        // Don't interrupt a playing SFX of equal or higher priority
	        for (int j = 0; j < 2; j++) {
	            if (sfxPlayers[j] != null && sfxPlaying[j]) {
	                if (soundPriorityParam <= soundPriority)
	                    return;
	            }
	        }

	        // Stop existing SFX if filename changed
	        if (sfxNames[channel] != fileName && sfxPlayers[channel] != null) {
	            stopPlayer(sfxPlayers[channel]);
	            closePlayer(sfxPlayers[channel]);
	            sfxPlayers[channel] = null;
	        }

	        if (sfxPlayers[channel] == null) {
	            InputStream is = getClass().getResourceAsStream(fileName);
	            sfxNames[channel] = fileName;
	            sfxPlayers[channel] = Manager.createPlayer(is, "audio/x-wav");
	            sfxPlayers[channel].addPlayerListener(this);
	            sfxPlayers[channel].realize();
	            sfxPlayers[channel].prefetch();
	        } else {
	            stopPlayer(sfxPlayers[channel]);
	            sfxPlayers[channel].setMediaTime(0);
	        }

	        VolumeControl vc = (VolumeControl) sfxPlayers[channel].getControl("VolumeControl");
	        vc.setLevel(sfxVolume);
	        sfxPlayers[channel].start();
	        soundPriority = soundPriorityParam;

	    } catch (Exception e) {
	        // Silently ignore sound errors
	    }
	}
	
	private void playMusic(String fileName, int loopCount) {
	    if (!musicEnabled) return;

	    stopMusic();

	    try {
	        InputStream is = getClass().getResourceAsStream(fileName);
	        musicPlayer = Manager.createPlayer(is, "audio/midi");
	        musicPlayer.realize();
	        musicPlayer.prefetch();

	        setMusicVolume(musicVolume);
	        musicPlayer.setLoopCount(loopCount);
	        musicPlayer.start();
	        
	    } catch (Exception e) {
	        // Silently ignore
	    }
	}

	
	private void setMusicVolume(int volume) {
	    if (musicPlayer != null) {
	        VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
	        vc.setLevel(volume);
	    }
	}
	
	
	/**
	 * Applies the sound-effect setting to the effect players that are already loaded.
	 */
	private void applyAudioSettings() {
	    for (int j = 0; j < 2; j++) {
	        if (sfxPlayers[j] != null) {
	            try {
	                VolumeControl vc = (VolumeControl) sfxPlayers[j].getControl("VolumeControl");
	                vc.setLevel(sfxEnabled ? sfxVolume : 0);
	            } catch (Exception e) {
	            }
	        }
	    }
	}
	
	private boolean isMusicPlaying() {
	    if (musicPlayer == null) return false;
	    return (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
	}
	
	private static void vibrate(int duration) {
		// Vibration is gated by vibrationEnabled; the duration is in
		// milliseconds.
		if (vibrationEnabled) {
			try {
				DeviceControl.startVibra(100, duration);
			} catch (Exception ex) {
			}
		}
	}
	
	
	public final void stopMusic() {
	    try {
	        if (musicPlayer != null) {
	            musicPlayer.stop();
	            musicPlayer.deallocate();
	            musicPlayer.close();
	            musicPlayer = null;
	            collectGarbage();
	        }
	    } catch (Exception e) {
	        // Silent fail
	    }
	}
	private static void stopPlayer(Player player) {
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (Exception ex) {
				}
			}
			// Wait until the player has actually left the started state
			while (player.getState() == Player.STARTED) {
			}
		}
	}

	private static void closePlayer(Player player) {
		player.close();
	}
	/* SOUND CALLS*/
	
	private void initMenu() {
        contentWidth = SCR_W - 2 * margin;
    	int rowHeight = font.getHeight() + 2 * getRowPadding();
        int maxRows = 200 / rowHeight;
        int numRows = maxRows > 6 ? 6 : maxRows;
        int menuHeight = numRows * rowHeight;

        menu = new Menu("StarDefence", this,
                font,
                -6, -7,
                1,
                margin, (SCR_H - menuHeight) / 2,
                contentWidth, menuHeight,
                getWidth(), getHeight());
        
        menu.setLabelX(margin + 7);
        menu.setLabelY((SCR_H - menuHeight) / 2 + fontHeight + 3 + 1);
        menu.setValueX(margin + 7);
        menu.setValueY(menu.labelY + 2 * getPadding() + font.getHeight() + 2);
        
        menu.textColor = 0xFFFFFF;
        menu.highlightColor = 0xFFFFFF;

        menu.infoX = margin + 10;
        menu.infoY = SCR_H - menuHeight + 3 * font.getHeight() + fontHeight + 3;
        menu.infoWidth = contentWidth - 20;
        menu.infoColor = 0xFA8B02;
    }
	 


  public static final StringBuffer workBuffer = new StringBuffer();
  public static int frameCounter;
  public static int frameDelay;
  public static int nextScreen;
  public static int previousScreen;
  public static int splashTime = 3000;
  public static int scoreLimit = 9999;
  public static boolean pauseRequested = false;
  public static boolean soundOn;
  public static boolean repaintNeeded;
  public static boolean loaded;
  public int menuCursor;
  public int scrollTarget = 0;
  public Image bufferImage = null;
  public int touchX;
  public int touchY;
  public int touchState;
  public static RecordStore settingsStore = null;
  public static RecordStore saveStore = null;
  public static int levelCols;
  public static int levelRows;
  public static boolean levelUpFlag;

  public final void paintDialog(Graphics graphics) {
    paintBackdrop(graphics);

    int ROWS = 200 / (getRowPadding() * 2 + font.getHeight());
    ROWS = ROWS > 6 ? 6 : ROWS;
    int START_Y = (SCR_H - ROWS * (getRowPadding() * 2 + font.getHeight())) / 2 - 4;
    int END_Y = START_Y
        + ROWS * (getRowPadding() * 2 + font.getHeight()) + 6;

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
    String title = getText("55");
    paintTextInClip(graphics, title, START_Y + 4, margin + getPadding(), SCR_W
        - margin);
    graphics.setColor(0);
    graphics.drawLine(margin + 7, START_Y + 4 + fontHeight + 3, margin + contentWidth
        - 3, START_Y + 4 + fontHeight + 3);
    graphics.setColor(0xFFFFFF);
{
    // markers on the top and bottom edge
    graphics.setClip(0, 0, SCR_W, SCR_H);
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
    graphics.fillRect(xpos + 7, ypos + 2, endX - xpos - 9, height - 2);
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

  public final String getLabel(int n) {
    switch (n) {
      case 0:
        return getText("34");
      case 1:
        return getText("33");
      case 2:
        return getText("32");
      case 3:
        return getText("31");
      case 4:
        return getText("30");
      case 5:
        return getText("29");
      case 6:
        return getText("28");
      case 7:
        return getText("27");
      case 8:
        return getText("26");
      case 9:
        return getText("25");

      case 10:
        return getText("52");
      case 11:
        return getText("24");
      case 12:
        return getText("23");
    }
    return null;
  }

  public final void showScreen() {
    // show canvas
    Display.getDisplay(GameMidlet.midlet).setCurrent(this);

    // init menu
    menu = null;

    // free resources
    collectGarbage();

    menuSelection = 4;

    // notify
    openMainMenu();
  }



  // level space
  public static byte[][] levelData = null;

  // unload current level from memory
  private static void clearMap() {
    levelData = null;
    collectGarbage();
  }

  private static void resizeMap(int newWidth, int newHeight) {
    // set new values
    mapPixelWidth = newWidth;
    mapPixelHeight = newHeight;

    // update cols
    mapCols = (mapPixelWidth + 10) / 20;
    mapRows = (mapPixelHeight + 10) / 20;

    // new space
    clearMap();
    levelData = new byte[mapCols][mapRows];
  }

  private static void setTile(int col, int row, byte type) {
    if (col < 0) {
      return;
    }
    if (row < 0) {
      return;
    }
    if (col >= mapCols) {
      return;
    }
    if (row >= mapRows) {
      return;
    }
    levelData[col][row] = type;
  }

  private static boolean containsTile(int col, int row, int cw, int rh,
                                      byte type) {
    if (col < 0) {
      return false;
    }
    if (row < 0) {
      return false;
    }
    if (col >= mapCols) {
      return false;
    }
    if (row >= mapRows) {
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
    collectGarbage();
  }

  private void loadLevel(int level) {
    try {
      unloadLayers();
      layers = new LayerManager();
      InputStream in = getClass()
          .getResourceAsStream(new StringBuffer().append("/").append(level)
          .append(".b").toString());
      DataInputStream stream = new DataInputStream(in);
      // header: section count and map size in cells
      char sectionCount = stream.readChar();
      levelCols = stream.readChar();
      levelRows = stream.readChar();
      resizeMap(levelCols * 20, levelRows * 20);
      for (int section = 0; section < sectionCount; section++) {
        stream.readChar();
        switch (section) {
          case 0: {
            // ground tiles, column by column
            stream.readChar();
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
              waypointX[pointIndex] = stream.readInt();
              waypointY[pointIndex] = stream.readInt();
            }
            short objectCount = stream.readShort();
            for (int j = 0; j < objectCount; j++) {
              byte kind = (byte) stream.readChar();
              addScriptEntry(stream.readChar(), stream.readChar(), kind, (byte) stream.readChar(),
                  (byte) stream.readChar(), (byte) stream.readChar());
            }
            break;
          }
          default:
            break;
        }
      }
      layers.append(tileLayer);
      stream.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  // animated effects
  public static int[] effectType = new int[50];

  private static void resetEffects() {
    clearIntArray(effectType);
  }

  private static int countActiveEffects() {
    int cnt = 0;
    for (int i = 49; i >= 0; i--) {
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
    effectAge[index] = -anim;
  }

  private static void tickEffects() {
    effectTimer++;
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
          if (!isOnScreen(effectX[i], effectY[i], 40, 22)) {
            break;
          }
          sprites[34].setFrame(effectAge[i] % 2);
          sprites[34].setPosition(effectX[i] - cameraX, effectY[i] -
              cameraY + hudHeight);
          sprites[34].paint(graphics);
          break;
        case 1:
          if (!isOnScreen(effectX[i], effectY[i], 20, 17)) {
            break;
          }
          sprites[12].setFrame(effectAge[i] % 4);
          sprites[12].setPosition(effectX[i] - cameraX,
              effectY[i] - cameraY + hudHeight);
          sprites[12].paint(graphics);
          break;
        case 2:
          if (!isOnScreen(effectX[i], effectY[i], 11, 8)) {
            break;
          }
          sprites[14].setFrame(effectAge[i] % 4);
          sprites[14].setPosition(effectX[i] - cameraX,
              effectY[i] - cameraY + hudHeight);
          sprites[14].paint(graphics);
          break;
        case 3:
          if (!isOnScreen(effectX[i], effectY[i], 11, 9)) {
            break;
          }
          sprites[32].setFrame(effectAge[i] % 3);
          sprites[32].setPosition(effectX[i] - cameraX,
              effectY[i] - cameraY + hudHeight);
          sprites[32].paint(graphics);
          break;
        case 4:
          if (!isOnScreen(effectX[i], effectY[i], 13, 11)) {
            break;
          }
          sprites[30].setFrame(effectAge[i] % 3);
          sprites[30].setPosition(effectX[i] - cameraX,
              effectY[i] - cameraY + hudHeight);
          sprites[30].paint(graphics);
          break;
        case 5:
          if (!isOnScreen(effectX[i], effectY[i], 22, 23)) {
            break;
          }
          sprites[28].setFrame(effectAge[i] % 3);
          sprites[28].setPosition(effectX[i] - cameraX,
              effectY[i] - cameraY + hudHeight);
          sprites[28].paint(graphics);
          break;
        case 6:
          if (!isOnScreen(effectX[i], effectY[i], 22, 21)) {
            break;
          }
          sprites[26].setFrame(effectAge[i] % 3);
          sprites[26].setPosition(effectX[i] - cameraX,
              effectY[i] - cameraY + hudHeight);
          sprites[26].paint(graphics);
          break;
        case 7:
          if (!isOnScreen(effectX[i], effectY[i], 32, 35)) {
            break;
          }
          sprites[24].setFrame(effectAge[i] % 3);
          sprites[24].setPosition(effectX[i] - cameraX, effectY[i]
              - cameraY + hudHeight);
          sprites[24].paint(graphics);
          break;
        case 8:
          if (!isOnScreen(effectX[i], effectY[i], 32, 36)) {
            break;
          }
          sprites[22].setFrame(effectAge[i] % 3);
          sprites[22].setPosition(effectX[i] - cameraX, effectY[i]
              - cameraY + hudHeight);
          sprites[22].paint(graphics);
          break;
        default:
          break;
      }
    }
  }


  public static int energySteps;
  public static int techPrice;

  private static void initPurchase() {
    int m = countUnlocked();
    energyPrice = 7;
    techPrice = 12;
    for (int i = 1; i < m; i++) {
      energyPrice *= 2;
      techPrice *= 2;
    }
    energySteps = 0;
    techSteps = 0;
  }

  private static void resetPurchase() {
    purchaseCredits = 0;
    energySteps = 0;
    techSteps = 0;
  }

  private static void applyPurchase() {
    // The total spent is energySteps * energyPrice + techSteps * techPrice. energy is then capped at
    // 100, while tech has no cap.
    addGold(-energySteps * energyPrice);
    addGold(-techSteps * techPrice);
    energy += energySteps;
    if (energy > 100) {
      energy = 100;
    }
    tech += techSteps;
    // This runs after tech has grown, so a move that crosses a five-step boundary with a 1
    // in barPattern raises the flag in the same call.
    if (unlockedCount < countUnlocked()) {
      levelUpFlag = true;
    }
    energySteps = 0;
    techSteps = 0;
    screenState = SCREEN_GAME;
  }

  public static int[] turretWidth = new int[200];
  public static int[] turretHeight = new int[200];
  public static int[] turretFrameRow = new int[200];

  // tower flags
  public static boolean[] turretCharging = new boolean[200];

  /**
   * Only turretX and turretOrder are cleared here. The other tower arrays keep stale values until a
   * slot is reused.
   */
  private static void clearLists() {
    clearIntArray(turretX);
    clearIntArray(turretOrder);
    selectedUnit = -1979;
    availablePower = totalPower();
  }


  public static Sprite[] turretSprite = new Sprite[200];

  // tower indices sorted by y
  public static int[] turretOrder = new int[200];

  public static int selectedUnit;

  // gameplay
  public static int unlockedCount;

  // power
  public static int availablePower;

  // unlock pattern, one entry per five steps
  private static int countUnlocked() {
    int count = 0;
    // Entries 0 through tech / 5 inclusive are summed, stopping at the pattern's 16
    // entries. tech 12 sums entries 0-2 for 1, and 15 sums entries 0-3 for 2.
    for (int i = 0; i < barPattern.length && tech / 5 >= i; i++) {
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
        return 20
            + 20
            * (level < 2 ? level + 1 : 2);
    }
  }

  private static int getTowerDamage(int i, int level) {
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
      if (level == 1) {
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

  private static int getShotSpeed(int i) {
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

  private static int getTowerPrice(int i, int level) {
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

  private static int getTowerPower(int i, int level) {
    switch (i) {
      case 0:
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

  private static int getTargetLayer(int i) {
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

  private static int getSpriteIndex(int i) {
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

  private static int assignTowerSprite(int index) {
    switch (turretType[index]) {
      case 0:
        turretSprite[index] = sprites[4];
        break;
      case 1:
        turretSprite[index] = sprites[6];
        break;
      case 2:
        turretSprite[index] = sprites[8];
        break;
      case 3:
        turretSprite[index] = sprites[7];
        break;
      case 4:
        turretSprite[index] = sprites[5];
        break;
      case 5:
        turretSprite[index] = sprites[3];
        break;
      default:
        break;
    }
    return -1;
  }

  private String getTitle(int row) {
    switch (row) {
      case 0:
        return getText("17");
      case 1:
        return getText("16");
      case 2:
        return getText("15");
      case 3:
        return getText("14");
      case 4:
        return getText("13");
      case 5:
        return getText("12");
      default:
        return "";
    }
  }

  /**
   * Appends after the used entries and bubbles the new index down. A single pass keeps the list
   * ascending by turretY as long as it was sorted before.
   */
  private static void insertSorted(int n) {
    int c = countUsed(turretOrder);
    // insert
    turretOrder[c] = n;
    // sort
    for (int i = c; i > 0; i--) {
      if (turretY[turretOrder[i]] < turretY[turretOrder[i - 1]]) {
        swapEntries(turretOrder, i, i - 1);
      }
    }
  }

  private static void removeFromList(int n) {
    // find element
    for (int i = 0; i < 200; i++) {
      if (turretOrder[i] == n) {
        turretOrder[i] = -1979;
      }
    }
    // compact struct
    compactArray(turretOrder);
  }

  private static void measureTowerSprite(int unit) {
    turretWidth[unit] = turretSprite[unit].getWidth();
    turretHeight[unit] = turretSprite[unit].getHeight();
  }

  private byte placeTower(int x, int y, int type) {
    int building;
    if ((building = findFree(turretX)) == -1) {
      return 0;
    }
    // check power limit
    if ((availablePower < getTowerPower(type, 0) && type != 0)) {
      return 2;
    }
    // check cost
    if (gold < getTowerPrice(type, 0)) {
      return 1;
    }
    turretType[building] = type;
    turretLevel[building] = 0;
    turretRange[building] = getTowerRange(turretType[building],
        turretLevel[building]);
    turretDamage[building] = getTowerDamage(turretType[building],
        turretLevel[building]);
    turretCooldown[building] = getCooldown(turretType[
        building], turretLevel[building]);
    turretCounter[building] = turretCooldown[building];
    turretShotSpeed[building] = getShotSpeed(turretType[building]);
    turretPower[building] = getTowerPower(turretType[
        building], turretLevel[building]);
    turretLayer[building] = getTargetLayer(turretType[building]);
    turretDelay[building] = 12;
    turretCharging[building] = false;
    // sprite
    assignTowerSprite(building);
    measureTowerSprite(building);
    // position
    turretX[building] = x + 20 - turretWidth[building] / 2;
    turretY[building] = y + 20 - turretHeight[building] / 2 - 0;
    turretFrameRow[building] = 0;
    // insertSorted orders by turretY, so the position must be stored first.
    insertSorted(building);
    addGold(-getTowerPrice(type, 0));
    setSelectedUnit(building);
    // set map data
    setTile(x / 20, y / 20, (byte) 2);
    setTile(x / 20 + 1, y / 20, (byte) 2);
    setTile(x / 20, y / 20 + 1, (byte) 2);
    setTile(x / 20 + 1, y / 20 + 1, (byte) 2);
    availablePower = totalPower();
    // fx
    addEffect(0, turretX[building] + turretWidth[building] / 2 - 20,
        turretY[building] + turretHeight[building] - 11, 0, 8);
    addEffect(0, turretX[building] + turretWidth[building] / 2 - 20,
        turretY[building] + turretHeight[building] - 22, 1, 6);
    addEffect(0, turretX[building] + turretWidth[building] / 2 - 20,
        turretY[building] + turretHeight[building] - 33, 2, 4);
    addEffect(0, turretX[building] + turretWidth[building] / 2 - 20,
        turretY[building] + turretHeight[building] - 44, 3, 2);
    // sound
    playSound(0, 4, 0);
    return 0;
  }


    // Game canvas: tower upgrades and sales, the tower update loop, and the slide-in
    // build/upgrade panels with their key and pointer handling.
   
   public static Image mainImage;
   public static final StringBuffer buff = new StringBuffer();
   public int cursorY = 0;
   public static int limitValue = 9999;
   public static int counterValue = 0;
   public static int stateValue = 0;
   /**
    * Per-unit parallel arrays with 200 slots. A slot is free while turretX holds -1979, which also
    * means "no unit" for selectedUnit, turretOrder and findUnitAt. turretX/turretY serve as the
    * unit's pixel position and turretWidth/turretHeight as its size, halved to reach the center.
    */
   public static int[] turretX = new int[200];
   public static int panelMode;
   public static int cursorRow;
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static boolean panelClosing;
   public static int detailX;
   public static int detailTextY;
   public static int detailWidth;
   public static int detailHeight;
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
   public static int targetLayer;
   public static String labelText;
   public static boolean hideTop;
   public static boolean hideBottom;
   public static Image panelImage = null;
   public static Image detailImage = null;
   public byte panelError;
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
   public static int frameY;
   public static int frameHeight;
   public static int[] unitWidth = new int[40];
   public static int[] unitHeight = new int[40];


   private byte upgradeUnit(int unit) {
      int nextCost = getTowerPower(turretType[unit], turretLevel[unit] + 1);
      int curCost = getTowerPower(turretType[unit], turretLevel[unit]);
      if(availablePower < nextCost - curCost && turretType[unit] != 0) {
         return 2;
      } else {
         int costDelta = getTowerPrice(turretType[unit], turretLevel[unit] + 1) - getTowerPrice(turretType[unit], turretLevel[unit]);
         if(gold < costDelta) {
            return 1;
         } else {
            // The level must rise before the stats are reread. turretPower must hold the new
            // power before totalPower runs.
            ++turretLevel[unit];
            turretRange[unit] = getTowerRange(turretType[unit], turretLevel[unit]);
            turretDamage[unit] = getTowerDamage(turretType[unit], turretLevel[unit]);
            turretCooldown[unit] = getCooldown(turretType[unit], turretLevel[unit]);
            turretShotSpeed[unit] = getShotSpeed(turretType[unit]);
            turretPower[unit] = nextCost;
            addGold(-costDelta);
            setSelectedUnit(unit);
            availablePower = totalPower();
            addEffect(0, turretX[unit] + turretWidth[unit] / 2 - 20, turretY[unit] + turretHeight[unit] - 11, 0, 8);
            addEffect(0, turretX[unit] + turretWidth[unit] / 2 - 20, turretY[unit] + turretHeight[unit] - 22, 1, 6);
            addEffect(0, turretX[unit] + turretWidth[unit] / 2 - 20, turretY[unit] + turretHeight[unit] - 33, 2, 4);
            addEffect(0, turretX[unit] + turretWidth[unit] / 2 - 20, turretY[unit] + turretHeight[unit] - 44, 3, 2);
            playSound(0, 4, 0);
            return 0;
         }
      }
   }

   private static byte sellUnit(int unit) {
      if(turretType[unit] == 0 && availablePower < getTowerPower(turretType[unit], turretLevel[unit])) {
         return 2;
      } else {
         addGold(getTowerPrice(turretType[unit], turretLevel[unit]) / 4 * 3);
         setTile((turretX[unit] + turretWidth[unit] / 2 - 20) / 20, (turretY[unit] + 0 + turretHeight[unit] / 2 - 20) / 20, (byte)0);
         setTile((turretX[unit] + turretWidth[unit] / 2) / 20, (turretY[unit] + 0 + turretHeight[unit] / 2 - 20) / 20, (byte)0);
         setTile((turretX[unit] + turretWidth[unit] / 2 - 20) / 20, (turretY[unit] + 0 + turretHeight[unit] / 2) / 20, (byte)0);
         setTile((turretX[unit] + turretWidth[unit] / 2) / 20, (turretY[unit] + 0 + turretHeight[unit] / 2) / 20, (byte)0);
         turretX[unit] = -1979;
         removeFromList(unit);
         setSelectedUnit(-1979);
         availablePower = totalPower();
         return 0;
      }
   }

   private static void drawRangeRings(int unit) {
      for(int radius = turretRange[unit]; radius >= 20; radius -= 10) {
         int arc;
         setArcTimers(arc = addArc(turretX[unit] + turretWidth[unit] / 2, turretY[unit] + turretHeight[unit] / 2, radius, radius, randomInt(360), 300 + randomInt(30), 65280, -1979, true), 2, 10 * (radius % 20 == 0? -1 : 1));
         setArcGroup(unit, arc);
      }

   }

   private static void setSelectedUnit(int unit) {
      // The previous selection's rings go first, while selectedUnit still names it.
      removeArcGroup(selectedUnit);
      if(unit != -1979) {
         drawRangeRings(unit);
      }

      selectedUnit = unit;
   }

   /**
    * true sums the power of type-0 units; false sums those of all other types.
    */
   private static int sumPower(boolean playerSide) {
      int total = 0;

      for(int slot = 0; slot < 200; ++slot) {
         if(turretX[slot] != -1979) {
            if(turretType[slot] == 0 && playerSide) {
               total += turretPower[slot];
            } else if(turretType[slot] != 0 && !playerSide) {
               total += turretPower[slot];
            }
         }
      }

      return total;
   }

   /**
    * availablePower is the power of every type-0 unit minus that of every other unit. Two
    * type-0 units at 10 and one tower at 15 give 5. Recompute it after any unit changes type, cost
    * or is freed.
    */
   private static int totalPower() {
      int total = 0;

      for(int slot = 0; slot < 200; ++slot) {
         if(turretX[slot] != -1979) {
            if(turretType[slot] == 0) {
               total += turretPower[slot];
            } else {
               total -= turretPower[slot];
            }
         }
      }

      return total;
   }

   private static int findUnitAt(int pointX, int pointY) {
      for(int slot = 0; slot < 200; ++slot) {
         if(turretX[slot] == pointX + 20 - turretWidth[slot] / 2 && turretY[slot] == pointY + 20 - turretHeight[slot] / 2 - 0) {
            return slot;
         }
      }

      return -1979;
   }

   private static void measureOffset(int unit, int bullet) {
      int dx = turretX[unit] - unitX[bullet];
      int dy = turretY[unit] - unitY[bullet];
      Math.abs(dx);
      Math.abs(dy);
   }

   private static void fireUnitShot(int unit, int bullet) {
      int srcX = turretX[unit];
      int srcY = turretY[unit];
      int dstX = unitX[bullet] + unitWidth[bullet] / 2;
      int dstY = unitY[bullet] + unitHeight[bullet] / 2;
      if(turretType[unit] == 5) {
         switch(turretLevel[unit]) {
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

         dstX = turretX[unit] + turretWidth[unit] / 2 + turretRange[unit];
         dstY = turretY[unit] + turretHeight[unit] / 2 + turretRange[unit] - 10;
      } else if(turretType[unit] == 4) {
         switch(turretLevel[unit]) {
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
         srcX += turretWidth[unit] / 2;
         srcY += turretHeight[unit] / 2;
      }

      spawnShot(srcX, srcY, dstX, dstY, turretType[unit], turretDamage[unit], turretShotSpeed[unit], unit, bullet);
   }

   private static void updateTowers() {
      for(int slot = 0; slot < 200; ++slot) {
         if(turretX[slot] != -1979) {
            // Until the start delay turretDelay reaches zero the unit neither counts down its
            // cooldown nor is drawn.
            if(turretDelay[slot] > 0) {
               --turretDelay[slot];
            } else {
               --turretCounter[slot];
               if(turretType[slot] == 0) {
                  if(turretCounter[slot] <= 0) {
                     turretCounter[slot] = turretCooldown[slot];
                     addEffect(2, turretX[slot] + 13, turretY[slot] + 5, 0, 4);
                  }
               } else if(turretCounter[slot] <= 0 || turretCounter[slot] == turretCooldown[slot] / 2) {
                  int target;
                  if((target = findUnitIn(turretX[slot] + turretWidth[slot] / 2 - turretRange[slot], turretY[slot] + turretHeight[slot] / 2 - turretRange[slot], turretX[slot] + turretWidth[slot] / 2 + turretRange[slot], turretY[slot] + turretHeight[slot] / 2 + turretRange[slot], turretLayer[slot], 0)) != -1) {
                     measureOffset(slot, target);
                     if(!turretCharging[slot] && (turretType[slot] == 4 || turretType[slot] == 5) && turretCounter[slot] <= turretCooldown[slot] / 3) {
                        if(turretType[slot] == 4) {
                           switch(turretLevel[slot]) {
                           case 0:
                              addEffect(3, turretX[slot] + 17, turretY[slot] + 10, 0, turretCooldown[slot] / 2 * 40 / 120);
                              break;
                           case 1:
                              addEffect(4, turretX[slot] + 16, turretY[slot] + 9, 0, turretCooldown[slot] / 2 * 40 / 120);
                              break;
                           case 2:
                              addEffect(5, turretX[slot] + 11, turretY[slot] + 1, 0, turretCooldown[slot] / 2 * 40 / 120);
                           }
                        } else if(turretType[slot] == 5) {
                           switch(turretLevel[slot]) {
                           case 0:
                              addEffect(6, turretX[slot] + 16, turretY[slot] + 0, 0, turretCooldown[slot] / 3 * 40 / 120 + 2);
                              break;
                           case 1:
                              addEffect(7, turretX[slot] + 13, turretY[slot] - 7, 0, turretCooldown[slot] / 3 * 40 / 120 + 2);
                              break;
                           case 2:
                              addEffect(8, turretX[slot] + 13, turretY[slot] - 12, 0, turretCooldown[slot] / 3 * 40 / 120 + 2);
                           }
                        }

                        turretCharging[slot] = true;
                        if(turretCounter[slot] != turretCooldown[slot] / 3) {
                           turretCounter[slot] = turretCooldown[slot] / 3;
                        }
                     }

                     if(turretCounter[slot] <= 0 && (turretCharging[slot] || turretType[slot] != 4 && turretType[slot] != 5)) {
                        fireUnitShot(slot, target);
                        turretCounter[slot] = turretCooldown[slot];
                        turretCharging[slot] = false;
                     }
                  } else if(turretCharging[slot]) {
                     turretCharging[slot] = false;
                  }
               }
            }
         }
      }

   }

   private static void drawTowers(Graphics graphics) {
      for(int slot = 0; slot < 200; ++slot) {
         // Entries of -1979 are skipped, not taken as the end, so all 200 are visited in
         // turretOrder's draw order.
         if(turretOrder[slot] != -1979 && turretDelay[turretOrder[slot]] == 0 && isOnScreen(turretX[turretOrder[slot]], turretY[turretOrder[slot]], turretWidth[turretOrder[slot]], turretHeight[turretOrder[slot]])) {
            // Frames come three per turretFrameRow value, one per level 0 to 2: level 1 with
            // turretFrameRow 2 is frame 7.
            turretSprite[turretOrder[slot]].setFrame(turretLevel[turretOrder[slot]] + turretFrameRow[turretOrder[slot]] * 3);
            turretSprite[turretOrder[slot]].setPosition(turretX[turretOrder[slot]] - cameraX, turretY[turretOrder[slot]] - cameraY + hudHeight);
            turretSprite[turretOrder[slot]].paint(graphics);
         }
      }

   }

   private void loadTowerStats() {
      int type = selectedUnit == -1979? cursorRow : turretType[selectedUnit];
      int upgradeLevel;
      starCount = upgradeLevel = selectedUnit == -1979? 0 : turretLevel[selectedUnit];
      mainIconIndex = getSpriteIndex(type);
      iconWidth = sprites[mainIconIndex].getWidth();
      iconHeight = sprites[mainIconIndex].getHeight();
      labelText = getTitle(type);
      targetLayer = getTargetLayer(type);
      valueA = getTowerDamage(type, upgradeLevel);
      valueB = getTowerRange(type, upgradeLevel);
      valueC = type == 0? 0 : 200 - getCooldown(type, upgradeLevel);
      valueD = getTowerPower(type, upgradeLevel);
      goldAmount = getTowerPrice(type, upgradeLevel);
      if(upgradeLevel + 1 < 3) {
         statA = getTowerDamage(type, upgradeLevel + 1);
         statB = getTowerRange(type, upgradeLevel + 1);
         statC = type == 0? 0 : 200 - getCooldown(type, upgradeLevel + 1);
         statD = getTowerPower(type, upgradeLevel + 1);
         goldTotal = getTowerPrice(type, upgradeLevel + 1);
      }

   }

   private static void resetPanelLayout() {
      panelX = 20;
      bottomMargin = 0;
      bottomMargin = 18;
      textBuffer.setLength(0);
      textBuffer.append("00000");
      buttonWidth = textBuffer.length() * (charWidth + 1);
   }

   private void openScreen(int mode) {
      this.panelError = 0;
      this.messageTimer = 0;
      panelMode = mode;
      cursorRow = 0;
      this.loadTowerStats();
      unlockedCount = countUnlocked();
      switch(panelMode) {
      case 0:
      case 3:
         panelWidth = SCR_W - images[33].getWidth() - (buttonWidth + 5);
         panelHeight = 18 + fontHeight + 4 + 4 + 1 + 52 + 3 + fontHeight + 2;
         break;
      case 1:
      default:
         break;
      case 2:
         panelWidth = 35 + 2 * (buttonWidth + 4) + 20 + 2 + 18;
         panelHeight = 45;
         // A row whose map bound is already reached (75 for tech, 100 for energy, the
         // bounds handleInput enforces) is hidden. The panel then loses 13 pixels and the cursor
         // moves to the remaining row.
         hideTop = tech >= 75;
         hideBottom = energy >= 100;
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
            if(barPattern[index] == 1) {
               total += 7;
            } else {
               total += 4;
            }
         }

         panelWidth = 18 + total;
         panelHeight = 82;
      }

      panelY = SCR_H;
      screenState = 22;
      detailX = -1979;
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
      panelMode = 1;
      this.renderScreen();
      detailTextY = 9 + fontHeight + 1;
      // The detail panel slides out of the panel's right edge, 5 pixels per step, from
      // detailRightX - detailWidth to detailRightX. Any detailX other than -1979 marks it as
      // shown.
      detailRightX = panelX + panelWidth + 1;
      detailWidth = buttonWidth + 2;
      detailHeight = 60;
      detailX = detailRightX - detailWidth;
      screenState = 22;
      if(detailImage != null) {
         detailImage = null;
         System.gc();
      }

      detailImage = Image.createImage(detailWidth + 1, detailHeight + 1);
      Graphics graphics = detailImage.getGraphics();
      graphics.setFont(font);
      paintDetailFrame(graphics);
      this.paintDetailText(graphics);
      detailClosing = false;
   }

   private static void closeDetailScreen() {
      screenState = 22;
      detailClosing = true;
   }

   private void updateBuildPanel() {
      if(screenState == 21) {
         this.messageTimer -= 40;
         if(this.messageTimer < 0) {
            this.messageTimer = 0;
            this.panelError = 0;
            this.renderScreen();
            screenState = 20;
            this.repaint();
         }
      }

      if(screenState == 22) {
         if(detailX == -1979) {
            if(panelClosing) {
               bottomBarDirty = true;
               panelY += 30;
               if(panelY >= SCR_H) {
                  panelY = SCR_H;
                  screenState = SCREEN_GAME;
               }

               this.repaint();
               this.serviceRepaints();
            } else {
               panelY -= 30;
               if(panelY <= SCR_H - panelHeight - bottomMargin + 5) {
                  panelY = SCR_H - panelHeight - bottomMargin + 5;
                  screenState = 20;
               }

               bottomBarDirty = true;
               this.repaint();
               this.serviceRepaints();
            }
         }

         if(detailX != -1979) {
            if(detailClosing) {
               detailX -= 5;
               if(detailX > detailRightX - detailWidth) {
                  return;
               }

               detailX = -1979;
               panelMode = 3;
               this.renderScreen();
            } else {
               detailX += 5;
               if(detailX >= detailRightX) {
                  detailX = detailRightX;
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
      if(this.panelError != 0) {
         this.panelError = 0;
         this.messageTimer = 0;
         this.renderScreen();
         this.refreshMenu();
      }

      if(screenState == 20) {
         updateKeyFlags(key);
         if(leftKeyPressed) {
            switch(panelMode) {
            case 0:
               if(cursorRow - 1 >= 0) {
                  --cursorRow;
               }

               this.loadTowerStats();
               break;
            case 1:
               closeDetailScreen();
               break;
            case 2:
               if(cursorRow == 1 && energySteps > 0) {
                  --energySteps;
               } else if(cursorRow == 0 && techSteps > 0) {
                  --techSteps;
               }
               break;
            case 3:
               panelMode = 4;
               break;
            default:
            }

            this.renderScreen();
            this.refreshMenu();
         }

         if(rightKeyPressed) {
            switch(panelMode) {
            case 0:
               if(cursorRow + 1 <= unlockedCount) {
                  ++cursorRow;
               }

               this.loadTowerStats();
               break;
            case 1:
            default:
               break;
            case 2:
               // Row 1 items cost energyPrice each and row 0 items cost techPrice each. A step is allowed
               // only if the gold left after the current choice covers one more, the total stays
               // below purchaseCredits, and the map bound holds. For example, energyPrice 10, techPrice 20,
               // energySteps 2 and techSteps 1 spend 40, so gold 55 still allows one more row-1
               // item.
               spent = energyPrice * energySteps + techPrice * techSteps;
               count = energySteps + techSteps;
               if(cursorRow == 1 && gold - spent >= energyPrice && count < purchaseCredits && energy + energySteps < 100) {
                  ++energySteps;
               } else if(cursorRow == 0 && gold - spent >= techPrice && count < purchaseCredits && tech + techSteps < 75) {
                  ++techSteps;
               }
               break;
            case 3:
               if(turretLevel[selectedUnit] + 1 < 3) {
                  this.openDetailScreen();
               }
               break;
            case 4:
               panelMode = 3;
            }

            this.renderScreen();
            this.refreshMenu();
         }

         if(upKeyPressed) {
            switch(panelMode) {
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
            this.refreshMenu();
         }

         if(downKeyPressed) {
            switch(panelMode) {
            case 2:
               if(!hideTop && !hideBottom) {
                  ++cursorRow;
                  if(cursorRow > 1) {
                     cursorRow = 0;
                  }
               }
            default:
               this.renderScreen();
               this.refreshMenu();
            }
         }

         if(fireKeyPressed) {
            switch(panelMode) {
            case 0:
               this.panelError = placeTower(focusX, focusY, cursorRow);
               break;
            case 1:
               this.panelError = this.upgradeUnit(selectedUnit);
               break;
            case 2:
               applyPurchase();
               break;
            case 3:
            default:
               break;
            case 4:
               this.panelError = sellUnit(selectedUnit);
            }

            if(this.panelError == 0) {
               this.closeScreen(panelMode == 4 || panelMode == 2);
            } else {
               textBuffer.setLength(0);
               if(this.panelError == 1) {
                  textBuffer.append(this.getText("10").toLowerCase());
               } else {
                  textBuffer.append(this.getText("9").toLowerCase());
               }

               this.textLayout.reset();
               if(!GameMidlet.charWrap) {
                  this.itemList = this.textLayout.layout(textBuffer.toString(), panelWidth - 36);
               } else {
                  this.itemList = this.textLayout.splitChars(textBuffer.toString(), panelWidth - 36);
               }

               this.renderScreen();
               this.messageTimer = 920;
               screenState = 21;
            }

            this.refreshMenu();
         }

         if(backPressed || zeroKeyPressed && panelMode == 5) {
            this.closeScreen(true);
            this.refreshMenu();
         }

      }
   }

   private boolean handlePointer(int pointerX, int pointerY) {
      // Taps count only while a panel is fully open, and are turned into key presses so one path
      // handles both.
      if(screenState != 20) {
         return false;
      } else {
         switch(panelMode) {
         case 0:
         case 3:
            if(isInRect(pointerX, pointerY, panelX + arrowLeftX, panelY + arrowY, 13, 9)) {
               this.keyPressed(KEY_NUM4);
            }

            if(isInRect(pointerX, pointerY, panelX + arrowRightX, panelY + arrowY, 13, 9)) {
               this.keyPressed(KEY_NUM6);
            }

            if(isInRect(pointerX, pointerY, panelX + iconDrawX, panelY + iconDrawY, sprites[mainIconIndex].getWidth(), sprites[mainIconIndex].getHeight())) {
               this.keyPressed(KEY_NUM5);
            }

            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(-6);
            }
            return true;
         case 1:
            if(isInRect(pointerX, pointerY, panelX + arrowLeftX, panelY + arrowY, 13, 9)) {
               this.keyPressed(KEY_NUM4);
            }

            if(isInRect(pointerX, pointerY, panelX + iconDrawX, panelY + iconDrawY, sprites[mainIconIndex].getWidth(), sprites[mainIconIndex].getHeight())) {
               this.keyPressed(KEY_NUM5);
            }

            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(-6);
            }
            return true;
         case 2:
            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(KEY_NUM5);
            }

            if(isInRect(pointerX, pointerY, panelX + priceXA, panelY + rowY, 10, 10)) {
               cursorRow = 0;
               this.keyPressed(KEY_NUM4);
            }

            if(isInRect(pointerX, pointerY, panelX + priceXB, panelY + rowY, 10, 10)) {
               cursorRow = 0;
               this.keyPressed(KEY_NUM6);
            }

            if(isInRect(pointerX, pointerY, panelX + priceXA, panelY + rowYBottom, 10, 10)) {
               cursorRow = 1;
               this.keyPressed(KEY_NUM4);
            }

            if(isInRect(pointerX, pointerY, panelX + priceXB, panelY + rowYBottom, 10, 10)) {
               cursorRow = 1;
               this.keyPressed(KEY_NUM6);
            }
            break;
         case 4:
            if(isInRect(pointerX, pointerY, panelX + arrowRightX, panelY + arrowY, 13, 9)) {
               this.keyPressed(KEY_NUM6);
            }

            if(isInRect(pointerX, pointerY, panelX + iconDrawX, panelY + iconDrawY, sprites[mainIconIndex].getWidth(), sprites[mainIconIndex].getHeight())) {
               this.keyPressed(KEY_NUM5);
            }

            if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
               this.keyPressed(-6);
            }
            return true;
         case 5:
            break;
         default:
            if(screenState == MENU_LIST) {
               sprites[51].getWidth();
               sprites[51].getHeight();
               if(isInRect(pointerX, pointerY, 0, frameY, SCR_W, frameHeight / 4)) {
                  if(this.currentPage > 0) {
                     this.keyPressed(KEY_NUM2);
                  }
               }

               if(isInRect(pointerX, pointerY, 0, frameY + frameHeight / 4 * 3, SCR_W, frameHeight / 4)) {
                  if(this.currentPage < this.pageCount - 1) {
                     this.keyPressed(KEY_NUM8);
                  }
               }

               if(isInRect(pointerX, pointerY, 0, 0, SCR_W, frameY)) {
                  this.keyPressed(KEY_NUM5);
               }

               return true;
            }
            return false;
         }

         if(isInRect(pointerX, pointerY, 0, 222, 20, 18)) {
            this.keyPressed(KEY_NUM5);
         }

         return true;
      }
   }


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
    private static final int MAX_SCRIPT_ENTRIES = 60;

    public static final StringBuffer lineBuffer = new StringBuffer();
    public static int frameTicks;
    public static int idleTicks;
    public int pointerX;
    public int pointerY;
    public int dragX = 0;
    public int dragY = 0;
    public int innerWidth = SCR_W - 2 * margin;
    public static int contentTop;
    public static int contentHeight;
    // -1979 in frameX means the list frame is hidden
    public static int frameX;
    public static int frameWidth;
    public static int panelSlideX;
    public static int listPanelY;
    public static int panelTravel;
    public static boolean frameHidden;
    public static int listOffsetX;
    public static int listOffsetY;
    public static int listWidth;
    public static int listHeight;
    public static boolean listLowered;
    public static int waveTimer;
    public static int cursorFrame;
    public static int animTimer;
    public static int halfView = 100;
    public static int cursorWidth;
    public static int moveCooldown = 0;
    public static byte[] unitJitterX = new byte[MAX_UNITS];
    public static int[] unitDelay = new int[MAX_UNITS];
    // positions in tenths of a pixel
    public static int[] unitFineX = new int[MAX_UNITS];
    // 1 left, 2 right, 3 up, 4 down
    public static byte[] unitDirection = new byte[MAX_UNITS];
    /**
     * Set from layerOf.
     */
    public static byte[] unitLayer = new byte[MAX_UNITS];
    public static Sprite[] unitSprites = new Sprite[MAX_UNITS];
    public static int[] unitSlowTimer = new int[MAX_UNITS];
    public static int spawnClock;
    public static int unitAnimFrame;
    public static int[] scriptUnitCount = new int[MAX_SCRIPT_ENTRIES];
    public static byte[] scriptUnitType = new byte[MAX_SCRIPT_ENTRIES];
    public static byte[] scriptDelay = new byte[MAX_SCRIPT_ENTRIES];
    public static byte[] scriptGap = new byte[MAX_SCRIPT_ENTRIES];
    public static byte[] scriptWaypoint = new byte[MAX_SCRIPT_ENTRIES];
    public static boolean moveLeft;
    public static boolean moveRight;
    public static boolean moveUp;
    public static boolean moveDown;
    public static boolean fireDown;
    public static int difficulty;
    public static int[] waypointX = new int[15];

    private void closePanel()
    {
        panelClosing = true;
        screenState = MENU_PANEL_SLIDE;
        playSound(1, 1, 0);
    }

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
                    frameX = -frameWidth;
                }

                repaint();
                serviceRepaints();

                return;
            }

            // background slides out, then the previous state returns
            panelSlideX -= 30;
            if (panelSlideX <= -panelTravel) {
                panelSlideX = -panelTravel;
                screenState = nextState;
            }

            bottomBarDirty = true;
        } else if (panelClosing) {
            frameX -= 30;
            if (frameX <= -frameWidth) {
                frameX = -1979;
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

        updateKeyFlags(key);

        if (upKeyPressed) {
            if (currentPage > 0) {
                currentPage--;
            }

            refreshMenu();
        }

        if (downKeyPressed) {
            if (currentPage < pageCount - 1) {
                currentPage++;
            }

            refreshMenu();
        }

        if (fireKeyPressed) {
            closePanel();

            refreshMenu();
        }
    }

    private boolean handleListTouch(int x, int y)
    {
        if (screenState == MENU_LIST) {
            // upper quarter of the frame pages back
            if (isInRect(x, y, 0, frameY, SCR_W, frameHeight / 4)) {
                if (currentPage > 0) {
                    keyPressed(KEY_NUM2);
                }
            }

            // lower quarter of the frame pages forward
            if (isInRect(x, y, 0, frameY + ((frameHeight / 4) * 3), SCR_W, frameHeight / 4)) {
                if (currentPage < pageCount - 1) {
                    keyPressed(KEY_NUM8);
                }
            }

            // area above the frame confirms
            if (isInRect(x, y, 0, 0, SCR_W, frameY)) {
                keyPressed(KEY_NUM5);
            }

            return true;
        }

        return false;
    }

    private static void paintPanelBackground(Graphics graphics)
    {
        graphics.drawImage(images[IMG_PANEL_BACK], panelSlideX, listPanelY, Graphics.TOP | Graphics.LEFT);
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

        int pageStart = currentPage * linesPerPage;

        graphics.setClip(0, 0, SCR_W, SCR_H);
        graphics.setColor(0xFFFFFF);

        // draw list items
        if (listLowered) {
            textLayout.centered = true;
            textLayout.alignment = Graphics.HCENTER;
            textLayout.drawItems(itemList, pageStart, frameX +
                    listOffsetX, frameY + (frameHeight / 3), listWidth,
                    listHeight, graphics);
            return;
        }

        textLayout.centered = false;
        textLayout.alignment = Graphics.HCENTER;
        textLayout.drawItems(itemList, pageStart, frameX +
                listOffsetX, frameY + listOffsetY, listWidth,
                listHeight, graphics);
    }

    private void paintPanel(Graphics graphics)
    {
        graphics.setClip(0, hudHeight, SCR_W, SCR_H - hudHeight);

        // The background is drawn first, so the frame and list lie on top of it.
        paintPanelBackground(graphics);

        if (frameX != -1979) {
            paintPanelFrame(graphics);

            paintListItems(graphics);
        }
        graphics.setClip(0, hudHeight, SCR_W, SCR_H - (2 * hudHeight));
    }

    private static void resetView()
    {
        focusX = halfView;
        focusY = halfView;
        cameraX = 0;
        cameraY = 0;

        gold = 200;
        energy = 100;
        tech = 0;
        waveTimer = 0;

        cursorFrame = 0;
        animTimer = 120;

        cursorWidth = sprites[SPR_CURSOR].getWidth();
    }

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

        if (cameraX > (mapPixelWidth - SCR_W)) {
            cameraX = mapPixelWidth - SCR_W;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > ((mapPixelHeight - SCR_H) +
                (2 * hudHeight))) {
            cameraY = (mapPixelHeight - SCR_H) + (2 * hudHeight);
        }
    }

    private static void addCoins(int amount)
    {
        coins += amount;
        bottomBarDirty = true;
    }

    private static void addGold(int amount)
    {
        gold += amount;
        topBarDirty = true;
    }

    private static void spendEnergy(int amount)
    {
        vibrate(200);
        energy -= amount;

        if (energy < 0) {
            energy = 0;
        }

        topBarDirty = true;
    }

    private static boolean canMoveTo(boolean checkUnit)
    {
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

            if (cursorFrame == 2) {
                cursorFrame = -1;
            } else if (cursorFrame == -1) {
                cursorFrame = 0;
            } else {
                cursorFrame = (cursorFrame + 1) % 3;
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

        if ((moveCooldown <= 0) && keyDown) {
            moveCooldown = 5;
        }

        if (!keyDown) {
            moveCooldown = 0;
        }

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
            keyMask = 0;

            if (selectedUnit != -1979)
                openScreen(3);
            else {
                if (canMoveTo(false)) {
                    openScreen(0);
                }
            }
        }

        if (zeroKeyPressed) {
            keyMask = 0;
            openScreen(5);
            refreshMenu();
        }
    }

    private void paintBottomBar(Graphics graphics)
    {
        if ((screenState != 17) && (screenState != 18) &&
                (screenState != 3)) {
            graphics.setClip(0, hudHeight, SCR_W, SCR_H);
            // The bar image rests on the bottom edge of the screen.
            graphics.drawImage(images[IMG_HUD], 0, SCR_H, Graphics.BOTTOM | Graphics.LEFT);

            sprites[SPR_HUD].setFrame((screenState ==
                    SCREEN_GAME) ? 0 : 1);

            sprites[SPR_HUD].setPosition(5, 229);
            sprites[SPR_HUD].paint(graphics);

            graphics.setClip(0, hudHeight, SCR_W, SCR_H -
                    (2 * hudHeight));
        }
    }

    private void drawCursor(Graphics graphics)
    {
        if (screenState == SCREEN_GAME) {
            sprites[SPR_CURSOR].setFrame(canMoveTo(true) ? Math.abs(cursorFrame) : 3);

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

    private static byte layerOf(byte type)
    {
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
        unitWaypoint[i]++;

        if (furthestWaypoint < unitWaypoint[i]) {
            furthestWaypoint = unitWaypoint[i];
        }

        if (waypointX[unitWaypoint[i]] == -1979) {
            return;
        }

        int offset = 0;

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

        unitDelay[slot] = (level * 20) +
                randomInt(20) /
                        ((level == 1) ? 2 : 1);

        unitSpeed[slot] = 10;
        unitSlowTimer[slot] = 0;
        unitWaypoint[slot] = target;

        assignSprite(slot);
        measureSprite(slot);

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
                unitX[slot] = levelCols * 20;

                break;
            case 2:
                unitX[slot] = -unitWidth[slot];

                break;
            case 3:
                unitY[slot] = levelRows * 20;

                break;
            case 4:
                unitY[slot] = -unitHeight[slot];

                break;
            default:
                break;
        }

        unitFineX[slot] = unitX[slot] * 10;

        unitFineY[slot] = unitY[slot] * 10;

        unitLayer[slot] = layerOf(type);
        unitHealth[slot] = maxHealthOf(type);
    }

    private static int findUnitIn(int minX, int minY, int maxX, int maxY,
                                  int kind, int start)
    {
        for (int index = start; index < MAX_UNITS; index++) {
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
                addCoins((unitType[unit] *
                        (countUsed(waypointX) -
                                unitWaypoint[unit])) *
                        (difficulty + 1));

                addGold(rewardOf(unitType[unit]));

                if (unitType[unit] != 1) {
                    addEffect(1,
                            unitX[unit] +
                                    (unitWidth[unit] / 2) -
                                    10,
                            unitY[unit] +
                                    (unitHeight[unit] / 2) -
                                    8, 0,
                            4);
                }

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
                            (unitX[index] > (levelCols * 20)) ||
                            (unitY[index] > (levelRows * 20))) {
                        spendEnergy(unitType[index]);
                        unitX[index] = -1979;
                    }
                } else {
                    // only the first waiting unit is checked for release
                    if (kindPending) {
                        kindPending = false;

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
                if (unitType[index] == 1) {
                    unitSprites[index].setFrame(unitAnimFrame /
                            3);
                } else {
                    if (unitType[index] == 5) {
                        shadowW = 5;
                        shadowH = 5;
                    } else if (unitType[index] == 7) {
                        shadowW = 15;
                        shadowH = 11;
                    }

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

    private static void resetScript()
    {
        clearIntArray(scriptUnitCount);
        scriptIndex = -1;
    }

    /**
     * slot must be below MAX_SCRIPT_ENTRIES.
     */
    private static void addScriptEntry(int slot, int count, byte kind, byte delay,
                                  byte gap, byte waypoint)
    {
        scriptUnitCount[slot] = count;
        scriptUnitType[slot] = kind;
        scriptDelay[slot] = delay;
        scriptGap[slot] = gap;
        scriptWaypoint[slot] = waypoint;
    }



    public static boolean isReady;
    public static int[] projectileTower = new int[30];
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
    public static boolean transitioning;

    // Runs the wave script up to the next wave break; -1 when the script is exhausted
    private static int runScript() {
        resetUnits();

		int firstWave = 0;
        byte carry = 0;

		do {
            // scriptIndex is the cursor into the script table and persists between calls; each
            // pass of the loop consumes one entry.
            scriptIndex++;
            if (scriptIndex == 0)
                firstWave = 1;

            if ((scriptIndex == MAX_SCRIPT_ENTRIES) || (scriptUnitCount[scriptIndex] == -1979))
                return -1;

            // scriptUnitCount holds how many units this entry spawns; an entry with 0 or less spawns
            // none.
            for (int i = 0; i < scriptUnitCount[scriptIndex]; i++) {
                byte delay = scriptDelay[scriptIndex];
                // The first unit of an entry takes the value carried from the previous entry's
                // last unit instead of its own delay. The first entry of a call carries 0.
                if (i == 0)
                    delay = carry;
                // Example: entries with gaps 4 then 0 give the second entry's first unit a delay
                // of 4, and the gap of 0 ends the wave.
                if (i == scriptUnitCount[scriptIndex] - 1)
                    carry = scriptGap[scriptIndex];
                spawnUnit(scriptUnitType[scriptIndex], delay, scriptWaypoint[scriptIndex]);
            }

        } while (scriptGap[scriptIndex] != 0);

		if (firstWave != 0)
            return 0;
		else
            return scriptIndex;
    }

    private static void clearProjectiles() {
        clearIntArray(projectileType);
    }

    private static void spawnShot(int sx, int sy, int ex, int ey, int type, int damage, int speed, int tower, int enemy) {
        int s;
        if ((s = findFree(projectileType)) == -1)
            return;
        projectileStartX[s] = sx;
        projectileStartY[s] = sy;
        projectileEndX[s] = ex;
        projectileEndY[s] = ey;
        projectileTime[s] = 0;
        projectileX[s] = sx;
        projectileY[s] = sy;
        projectileType[s] = type;
        projectileSpeed[s] = speed;
        projectileDamage[s] = damage;
        projectileTower[s] = tower;
        projectileEnemy[s] = enemy;
    }

    // Moves the effect along its line in 8.8 fixed point, step units from the start
    private static void moveProjectile(int s, int step) {
        int dx = projectileEndX[s] - projectileStartX[s];
        int dy = projectileEndY[s] - projectileStartY[s];
        int maxd;
        if (Math.abs(dx) > Math.abs(dy))
            maxd = Math.abs(dx);
        else
            maxd = Math.abs(dy);
        if (step >= maxd) {
            projectileX[s] = projectileEndX[s];
            projectileY[s] = projectileEndY[s];
            return;
        }
		int px = ((dx << 8) << 8) / (maxd << 8);
        int py = ((dy << 8) << 8) / (maxd << 8);
        int rx = projectileStartX[s] << 8;
        int ry = projectileStartY[s] << 8;
        for (int i = 1; i <= step; i++) {
            rx += px;
            ry += py;
        }
        projectileX[s] = rx >> 8;
        projectileY[s] = ry >> 8;
    }

    private void updateProjectiles() {
        for (int i = 0; i < 30; i++) {
            if (projectileType[i] != -1979) {
                // An effect has landed only when its position equals the end point exactly;
                // moveProjectile snaps to the end once step reaches the line length.
                if ((projectileX[i] == projectileEndX[i]) && (projectileY[i] == projectileEndY[i])) {
                    damageUnit(projectileEnemy[i], projectileType[i], projectileDamage[i]);
				if (projectileType[i] == 5) {
						int hitUnit = projectileEnemy[i];
						while ((hitUnit = findUnitIn(projectileStartX[i] - (projectileEndX[i] - projectileStartX[i]),
								projectileStartY[i] - (projectileEndY[i] - projectileStartY[i]),
                                projectileStartX[i] + (projectileEndX[i] - projectileStartX[i]), projectileStartY[i] + (projectileEndY[i] - projectileStartY[i]), 3, hitUnit + 1)) != -1)
                            damageUnit(hitUnit, projectileType[i], projectileDamage[i]);
                    }
                    projectileType[i] = -1979;
                } else {
					// Types 2 to 4 home on their target: while slot projectileEnemy is occupied, the
					// end point follows the centre of that object.
					if ((projectileType[i] == 2 || projectileType[i] == 3 || this.projectileType[i] == 4) && (unitX[projectileEnemy[i]] != -1979)) {
                        projectileEndX[i] = unitX[projectileEnemy[i]] + unitWidth[projectileEnemy[i]] / 2;
                        projectileEndY[i] = unitY[projectileEnemy[i]] + unitHeight[projectileEnemy[i]] / 2;
                        if (projectileType[i] != 4 ) {
                            int vx = randomIndex(3) * 4 * (projectileStartX[i] - projectileX[i] > 0 ? projectileSpeed[i] : -projectileSpeed[i]);
                            int vy = randomIndex(3) * 4 * (projectileStartY[i] - projectileY[i] > 0 ? projectileSpeed[i] : -projectileSpeed[i]);
                            addParticle(projectileX[i], projectileY[i], vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + randomIndex(1), 16759127);
                        }
                    }
                    if (projectileType[i] == 5 && projectileX[i] - projectileStartX[i] > 10) {
                        addArc(projectileStartX[i], projectileStartY[i], projectileX[i] - projectileStartX[i], projectileY[i] - projectileStartY[i], 0, 360, 65535, 3, true);
					}
                    if (projectileType[i] == 4 && unitX[projectileEnemy[i]] == -1979)
                        projectileType[i] = -1979;
					projectileTime[i] += projectileSpeed[i];
					// Type 4 never moves along the line. Instead it snaps to the end once
					// projectileTime reaches 15: at speed 3 that is the fifth tick, and damage follows
					// on the next.
					if (projectileType[i] != 4)
                        moveProjectile(i, projectileTime[i]);
                    if (projectileType[i] == 4 && projectileTime[i] >= 15) {
                        projectileX[i] = projectileEndX[i];
                        projectileY[i] = projectileEndY[i];
                    }
                }
            }
        }
    }

    private static void paintProjectiles(Graphics g) {
        for (int i = 0; i < 30; i++) {
            switch (projectileType[i]) {
                // Type 1 is drawn at a corner offset of the tower that fired it, chosen by the quadrant
                // the effect has moved into relative to its start.
                case 1:
                    int cornerX = 0;
                    int cornerY = 0;
					if (projectileX[i] > projectileStartX[i]) {
                        if (projectileY[i] > projectileStartY[i]) {
                            cornerX = 17;
                            cornerY = 16;
                        } else {
                            cornerX = 17;
                            cornerY = 2;
                        }
                    } else {
                        if (projectileY[i] > projectileStartY[i]) {
                            cornerX = 3;
                            cornerY = 16;
                        } else {
                            cornerX = 3;
                            cornerY = 2;
                        }
                    }
                    if (isOnScreen(turretX[projectileTower[i]] + cornerX, turretY[projectileTower[i]] + cornerY, 6, 7)) {
                        // Cycles through 3 frames, one per movement step; projectileSpeed must be
                        // nonzero here.
                        sprites[20].setFrame((projectileTime[i] / projectileSpeed[i]) % 3);
                        sprites[20].setPosition(turretX[projectileTower[i]] - cameraX + cornerX, turretY[projectileTower[i]] - cameraY + hudHeight + cornerY);
                        sprites[20].paint(g);
                    }
                    break;
                case 2:
                    if (isOnScreen(projectileX[i] - 3, projectileY[i] - 3, 7, 7)) {
                        sprites[1].setFrame(turretLevel[projectileTower[i]]);
                        sprites[1].setPosition(projectileX[i] - cameraX - 3, projectileY[i] - cameraY + hudHeight - 3);
                        sprites[1].paint(g);
                    }
                    break;
                case 3:
                    if (isOnScreen(projectileX[i] - 3, projectileY[i] - 3, 7, 7)) {
                        sprites[9].setFrame(turretLevel[projectileTower[i]]);
                        sprites[9].setPosition(projectileX[i] - cameraX - 3, projectileY[i] - cameraY + hudHeight - 3);
										sprites[9].paint(g);
                    }
                    break;
                case 4:
                    for (int j = 0; j <= turretLevel[projectileTower[i]]; j++)
                        drawJaggedLine(g, 8, projectileStartX[i] - cameraX, projectileStartY[i] - cameraY + hudHeight, projectileEndX[i] - cameraX, projectileEndY[i] - cameraY + hudHeight, 16759127, 16777215);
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
        // updateProjectiles ignores the result.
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
                if (sparkLife[i] <= 0) {
                    sparkX[i] = -1979;
                } else {
                    sparkLife[i]--;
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
                    g.fillRect(sparkX[i] - cameraX - sparkSize[i] / 2, sparkY[i] - cameraY + hudHeight  - sparkSize[i] / 2, sparkSize[i], sparkSize[i]);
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
                flashGroup[j] = -1979;
                flashBlinkTimer[j] = -1979;
				flashToggleTimer[j] = -1979;
				return j;
            }
        }
        return -1;
    }

    private static void setArcTimers(int j, int onTime, int offTime) {
        flashBlinkOn[j] = onTime;
        flashOffTime[j] = flashBlinkOn[j];
        flashBlinkOff[j] = offTime;
		flashBlinkTimer[j] = flashBlinkOn[j];
	}

	private static void updateArcs() {
        for (int g = flashX.length - 1; g >= 0; g--) {
            if (flashX[g] != -1979) {
                if (flashLife[g] != -1979) {
                    if (flashLife[g] <= 0) {
                        flashX[g] = -1979;
                        continue;
                    }
                    if (flashVisible[g])
                        flashLife[g]--;
                }
                if (flashToggleTimer[g] != -1979 && --flashToggleTimer[g] <= 0) {
                    flashVisible[g] = !flashVisible[g];
                    flashToggleTimer[g] = flashVisible[g] ? flashOnTime[g] : flashOffTime[g];
                }
                if (flashBlinkTimer[g] != -1979 && --flashBlinkTimer[g] <= 0) {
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
                g.drawArc(flashX[i] - flashRadiusX[i] - cameraX, flashY[i] - flashRadiusY[i] - cameraY + hudHeight, flashRadiusX[i] * 2, flashRadiusY[i] * 2, flashStartAngle[i], flashArcLength[i]);
            }
        }

    }

    private static void setArcGroup(int group, int j) {
        flashGroup[j] = group;
    }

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
        optionRow = 0;
        loadSettings();
        entryNames = new Vector();
        entryNames.addElement(getText("38"));
        entryNames.addElement(getText("37"));
        entryNames.addElement(getText("41"));
        entryNames.addElement(getText("39"));
        entryNames.addElement(getText("42"));
        entryNames.addElement(getText("43"));
        entryLabels = new Vector();
        entryLabels.addElement(getText("38"));
        entryLabels.addElement(getText("44"));
        entryLabels.addElement(getText("39"));
        entryLabels.addElement(getText("45"));
        resetHighScores();
        loadHighScores();
        screenState = 1;
        screenState = 19;
    }

    public final void showNotify() {
        repaint();
    }

    public final void hideNotify() {
        if(screenState == SCREEN_GAME) {
            topBarDirty = true;
            bottomBarDirty = true;
            pauseGame();
        }
    }

    private void restartLevel() {
        resetProgress();
        nextState = SCREEN_GAME;
    }

    private void resetProgress() {
        initSound();
        levelInWorld = 0;
        coins = 0;
        levelUpFlag = false;
        topBarDirty = true;
        bottomBarDirty = true;
        enterLoadingState();
    }

    private void enterLoadingState() {
        System.gc();
        initLevel();
        screenState = 13;
        repaint();
    }

    private void openMainMenu() {
        hasSavedGame = hasSavedGame();

        if (menuSelection != 0 || hasSavedGame)
        ;
		else menuSelection = 1;

        unloadLayers();

        beginTransition();

        nextState = MENUSTATE;
        repaint();
        serviceRepaints();
    }

    private void pauseGame() {
        menuSelection = 0;
        // resumeState records the state to return to. States 20 and 22 resume as 7 in panel mode 2 and
        // as 5 otherwise.
        resumeState = screenState;
        if((resumeState == 20 || resumeState == 22) && panelMode == 2)
            resumeState = 7;
        if(resumeState == 20 || resumeState == 22)
            resumeState = SCREEN_GAME;
        beginTransition();
        nextState = 17;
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
        clearIntArray(waypointX);
        resetScript();
        loadLevel(selectedWorld);
    }

    private void initLevel() {
        // -1979 in pendingWave means no level text is pending; checkLevelComplete stores a wave
        // index here for updateState.
        pendingWave = -1979;
        clearMap();
        resetUnits();
        resetWorld();
        clearLists();
        resetView();
        resetPanelLayout();
        resetPurchase();
        clearProjectiles();
        resetEffects();
        topBarDirty = true;
        bottomBarDirty = true;
    }

    /**
     * Callers set nextState right after this call to choose the state entered once the slide finishes.
     */
    private static void beginTransition() {
        menuOffset = -25;
        transitioning = false;
        screenState = 3;
    }

    private String getWorldFile() {
        String worldFile = null;
        switch(selectedWorld) {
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

    private String getLevelFile(int i) {
        String levelFile = null;
        switch(selectedWorld) {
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
    	
    	// An energy of 0 or less ends the game with the losing result.
    	if (energy <= 0) {
    		nextState = 15;
            loadText("/13.d");
            gameOverSound();
            showMessage(false, false);
            return;
    	}
    	if (countUsed(unitX) == 0 && countActiveEffects() == 0) {
    			
            resetEffects();
            
            // Counts collected items beyond furthestWaypoint.
            purchaseCredits = countUsed(waypointX) - furthestWaypoint;
            int k = runScript();
            if(k == -1) {
                nextState = selectedWorld < 3 ? 6 : 14;
                getWorldFile();
                solvedGameSound();
                showMessage(false, false);
                return;
            } else if(k != 0) {
                clearProjectiles();
                boolean flag = false;
                if(selectedWorld == 0 && levelInWorld == 0) {
                    loadText("/2.d");
                } else if(selectedWorld == 0 && levelInWorld == 1) {
                    loadText("/14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(getText("58").toLowerCase());
                    flag = true;
                }
                if(purchaseCredits > 0 && (tech < 75 || energy < 100)) {

                    nextState = 7;
                } else {

                    nextState = SCREEN_GAME;
                }
                levelInWorld++;
                resumeState = nextState;
                pendingWave = k;
                showMessage(true, flag);
                saveGame();
                topBarDirty = true;
                bottomBarDirty = true;
                return;
            }
            saveGame();
            pendingWave = k;
            
    	}
    	
    }

    private void updateGameEnd() {
        switch(screenState) {
            case 14: 
            case 15:
                clearSavedGame();
                initMenu();
                if(menu.acceptsScore(coins)) {
                    menu.setScore(coins);
                    Display.getDisplay(GameMidlet.instance).setCurrent(menu);
                    menu.start();
                    Thread.yield();
                } else {
                    menu = null;
                    collectGarbage();
                }
                openMainMenu();
                menuSelection = hasSavedGame ? 0 : 1;
                break;
        }
    }

    private void updateState() {
        switch(screenState) {
            case SCREEN_GAME: 
                if(pendingWave != -1979) {
                    String s = getLevelFile(pendingWave);
                    if(s != null) {
                        pendingWave = -1979;
                        nextState = SCREEN_GAME;
                        showMessage(true, false);
                        return;
                    }
                    pendingWave = -1979;
                } else if(levelUpFlag) {
                    textBuffer.setLength(0);
                    textBuffer.append(getText("4"));
					levelUpFlag = false;
                    nextState = SCREEN_GAME;
                    showMessage(true, true);
                }
                updateCursor();
                updateUnits();
                checkLevelComplete();
                updateTowers();
                updateProjectiles();
                tickEffects();
                updateParticles();
                updateArcs();
                break;

            case 6: 
                // The highest world reached is stored as highestWorld and saved.
                selectedWorld++;
                if(highestWorld < selectedWorld) {
                    highestWorld = selectedWorld;
                    saveSettings();
                }
                levelInWorld = 0;
                nextState = SCREEN_GAME;
                enterLoadingState();
                return;

            case 7: 
            	initPurchase();
                openScreen(2);
                return;

            case 21: 
            case 22:
                updateBuildPanel();
                return;

            case MENU_PANEL_SLIDE: 
                updatePanelTransition();
                return;
        }
    }

    private void updateTransition() {
        if(!transitioning) {
            menuOffset += 5;
            bottomBarDirty = true;
            if(menuOffset >= 10) {
                transitioning = true;
                screenState = nextState;
            }
        } else {
            menuOffset -= 5;
            bottomBarDirty = true;
            if(menuOffset <= -37) {
                transitioning = false;
                screenState = nextState;
            }
        }
        if(screenState == 10) {
            screenState = 0;
            initMenu();
            Display.getDisplay(GameMidlet.instance).setCurrent(menu);
            menu.start();
            Thread.yield();
        }
    }


    /**
     * Lays textBuffer out in the message frame and starts its slide-in (state 24). The picture
     * (image 36) stands on the screen's bottom edge and the frame comes out from behind it; a
     * lowered list starts a third of the way down the frame, for one-line messages.
     */
    private void showMessage(boolean sound, boolean lowered) {
        panelTravel = images[IMG_PANEL_BACK].getWidth();
        listPanelY = SCR_H - images[IMG_PANEL_BACK].getHeight();
        frameWidth = 315 - panelTravel / 3;
        frameHeight = 110;
        frameY = SCR_H - hudHeight - 4 - frameHeight;
        listOffsetX = panelTravel - panelTravel / 3 + 4;
        listOffsetY = 12;
        listWidth = frameWidth - listOffsetX - 8;
        listHeight = frameHeight - (lowered ? frameHeight / 3 : listOffsetY) - 12;
        listLowered = lowered;
        textLayout.reset();
        if (!GameMidlet.charWrap) {
            itemList = textLayout.layout(textBuffer.toString(), listWidth);
        } else {
            itemList = textLayout.splitChars(textBuffer.toString(), listWidth);
        }
        linesPerPage = listHeight / (fontHeight + 1);
        pageCount = (itemList.size() + linesPerPage - 1) / linesPerPage;
        currentPage = 0;
        frameX = -1979;
        frameHidden = false;
        panelClosing = false;
        panelSlideX = -panelTravel;
        screenState = MENU_PANEL_SLIDE;
        if (sound) {
            playSound(1, 0, 0);
        }
    }

    /**
     * Draws the panel of panelMode into panelImage and places the touch areas handlePointer reads.
     * While panelError is set the panel shows the message in itemList instead.
     */
    private void renderScreen() {
        Graphics g = panelImage.getGraphics();
        g.setFont(font);
        g.setColor(0x6B5138);
        g.fillRect(0, 0, panelWidth, panelHeight);
        g.setColor(0);
        g.drawRect(0, 0, panelWidth, panelHeight);
        g.setColor(0xC0B8BA);
        g.drawRect(2, 2, panelWidth - 4, panelHeight - 4);
        g.setColor(0xFFFFFF);
        if (panelError != 0) {
            textLayout.centered = true;
            textLayout.alignment = Graphics.HCENTER;
            textLayout.drawItems(itemList, 0, 18, 6, panelWidth - 36, panelHeight - 12, g);
            return;
        }
        int top = 10 + fontHeight;
        int valueX = panelWidth - buttonWidth - 3;
        switch (panelMode) {
        case 2:
            // Tech (row 0) and energy (row 1): the value after buying, and the price of the steps
            // chosen between the arrows. A hidden row moves its touch area off the screen.
            rowY = hideTop ? -1979 : 6;
            rowYBottom = hideTop ? 6 : hideBottom ? -1979 : 19;
            priceXA = 35 + buttonWidth + 6;
            priceXB = priceXA + buttonWidth + 14;
            for (int row = 0; row < 2; row++) {
                int y = row == 0 ? rowY : rowYBottom;
                if (y < 0) {
                    continue;
                }
                if (row == cursorRow) {
                    g.setColor(0xFA8B02);
                    g.fillRect(4, y - 1, panelWidth - 7, 12);
                }
                drawInfoRow(g, row == 0 ? 3 : 1, String.valueOf(row == 0 ? tech + techSteps : energy + energySteps), 12, y);
                sprites[41].setFrame(0);
                sprites[41].setPosition(priceXA, y);
                sprites[41].paint(g);
                drawTextAt("$" + (row == 0 ? techSteps * techPrice : energySteps * energyPrice), priceXA + 12, y + 1, g);
                sprites[41].setFrame(1);
                sprites[41].setPosition(priceXB, y);
                sprites[41].paint(g);
            }
            // steps left to buy
            drawInfoRow(g, 0, "x" + (purchaseCredits - techSteps - energySteps), 12, panelHeight - 13);
            break;
        case 5:
            // Energy, power and score, then the tech bar: one segment per five points, the wide
            // segments unlock a tower type.
            drawInfoRow(g, 1, energy + "/100", 9, 8);
            drawInfoRow(g, 3, String.valueOf(availablePower), 9, 22);
            drawInfoRow(g, 4, String.valueOf(coins), 9, 36);
            drawTextAt(tech + "/75", 9, 52, g);
            int x = 9;
            for (int index = 0; index < 16; index++) {
                g.setColor(tech / 5 >= index ? 0xFA8B02 : 0x3D2A16);
                g.fillRect(x, 64, barPattern[index] == 1 ? 6 : 3, 12);
                x += barPattern[index] == 1 ? 7 : 4;
            }
            break;
        default:
            // Name and price (the refund when selling), the tower between its arrows, its level,
            // what it can hit, and its damage, range, speed and power.
            g.drawString(labelText.toLowerCase(), 8, 5, Graphics.TOP | Graphics.LEFT);
            drawTextAt("$" + (panelMode == 4 ? goldAmount / 4 * 3 : goldAmount), valueX, 6, g);
            g.setColor(0);
            g.drawLine(7, top - 3, panelWidth - 4, top - 3);
            iconDrawX = 23;
            iconDrawY = top + 2;
            arrowY = iconDrawY + (iconHeight - 9) / 2;
            arrowLeftX = panelMode == 4 || panelMode == 0 && cursorRow == 0 ? -1979 : 6;
            arrowRightX = panelMode == 1 || panelMode == 0 && cursorRow >= unlockedCount
                    || panelMode == 3 && starCount >= 2 ? -1979 : iconDrawX + iconWidth + 4;
            sprites[mainIconIndex].setFrame(starCount);
            sprites[mainIconIndex].setPosition(iconDrawX, iconDrawY);
            sprites[mainIconIndex].paint(g);
            for (int index = 0; index < 2; index++) {
                sprites[41].setFrame(index);
                sprites[41].setPosition(index == 0 ? arrowLeftX : arrowRightX, arrowY);
                sprites[41].paint(g);
            }
            for (int index = 0; index < 3; index++) {
                g.setColor(index <= starCount ? 0xFA8B02 : 0x3D2A16);
                g.fillRect(iconDrawX + index * 8, iconDrawY + iconHeight + 4, 6, 4);
            }
            sprites[57].setFrame(targetLayer);
            sprites[57].setPosition(iconDrawX + iconWidth + 21, iconDrawY);
            sprites[57].paint(g);
            int step = (60 - top) / 4;
            for (int index = 0; index < 4; index++) {
                g.drawImage(images[44 + index], valueX - 3, top + index * step, Graphics.TOP | Graphics.RIGHT);
                drawTextAt(String.valueOf(index == 0 ? valueA : index == 1 ? valueB : index == 2 ? valueC : valueD),
                        valueX, top + index * step, g);
            }
        }
    }

    private static void drawInfoRow(Graphics g, int icon, String text, int x, int y) {
        sprites[29].setFrame(icon);
        sprites[29].setPosition(x, y);
        sprites[29].paint(g);
        drawTextAt(text, x + 18, y + 1, g);
    }

    /**
     * The upgrade detail slides out from under the panel's right edge, so it is drawn first.
     */
    private static void drawDialogScreen(Graphics g) {
        g.setClip(0, 0, SCR_W, SCR_H);
        if (detailX != -1979) {
            g.drawImage(detailImage, detailX, panelY, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintDetailFrame(Graphics g) {
        g.setColor(0x6B5138);
        g.fillRect(0, 0, detailWidth, detailHeight);
        g.setColor(0);
        g.drawRect(0, 0, detailWidth, detailHeight);
    }

    /**
     * The upgrade's price, then the next level's stats beside the panel's current ones.
     */
    private void paintDetailText(Graphics g) {
        int step = (detailHeight - detailTextY) / 4;
        drawTextAt("$" + (goldTotal - goldAmount), 2, 6, g);
        drawTextAt(String.valueOf(statA), 2, detailTextY, g);
        drawTextAt(String.valueOf(statB), 2, detailTextY + step, g);
        drawTextAt(String.valueOf(statC), 2, detailTextY + 2 * step, g);
        drawTextAt(String.valueOf(statD), 2, detailTextY + 3 * step, g);
    }

    private void drawMapObjects(Graphics g) {
        drawTowers(g);
        paintUnits(g);
        paintHealthBars(g);
    }
}

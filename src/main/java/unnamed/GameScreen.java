package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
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
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public static Image splashLogo;
	public static final StringBuffer buffer = new StringBuffer();

	public static final StringBuffer buffer2 = new StringBuffer();

	public static Image[] imageCache = new Image[61];

	public static Sprite[] spriteCache = null;

	public int cursorX = 0;

	public int cursorY = 0;

	public static int digitCellW;

	public static int digitCellH;

	public Hashtable resourceCache = new Hashtable();

	public static Font font = Font.getFont(0, 0, 8);

	public static int fontSize = GameScreen.font.getHeight();

	public static int screenState;

	public static int target;

	public static int menuMode;

	public static int duration = 3000;

	private static long lastFrameTimeMs = 0L;

	public Thread gameThread;

	/**
	 * 9999 means no game action. It is used because game action codes are small integers.
	 */
	public static int lastPressedAction = 9999;

	public static int keyMask = 0;

	public static boolean keyHandled = false;

	public static int lastKeyCode = 0;

	public static boolean softRightPressed;

	public static boolean softLeftPressed;

	public static boolean firePressed;

	public static boolean leftPressed;

	public static boolean rightPressed;

	public static boolean upPressed;

	public static boolean downPressed;

	public static boolean selectPressed;

	public int lastWindowX;

	public int lastWindowY;

	public int row = 0;

	public int col = 0;

	public Image screenImage = null;

	public int splashLoadY;

	public int centerX;

	public int centerY;

	public int screenWidth = 320;

	public static RecordStore recordStore = null;

	public static RecordStore gameStore = null;

	public Vector highScoreNames = new Vector();

	public Vector highScoreValues = new Vector();

	public static final Random rnd = new Random();

	public static boolean musicRequested;

	public static byte musicVolume;

	private int soundIndex = 0;

	private Player[] soundPlayers = new Player[2];

	private String[] soundNames = new String[2];

	private boolean[] soundPending = new boolean[2];

	public static boolean musicEnabled;

	public static byte sfxVolume;

	private Player musicPlayer = null;

	public static boolean audioBusy;

	public MessageBox messageBox = null;

	public int margin = 5;

	/**
	 * 320 - 2 * 5 = 310 px of usable width.
	 */
	public int contentWidth = 320 - 2 * margin;

	public static int mapCols;

	public static int mapHeight;

	public static byte[][] map = (byte[][]) null;

	public LayerManager layerManager;

	public TiledLayer tileLayer;

	public static int[] effectType = new int[50];

	public static int[] effectX = new int[50];

	public static int[] effectY = new int[50];

	public static int[] effectAge = new int[50];

	public static int[] effectLife = new int[50];

	public static int effectCount = 0;

	public static int waypointX;

	public static int spawnTimer;

	public static int spawnCount;

	public static int waveCount;

	public static int spawnIndex;

	public static int[] unitHealth = new int[200];

	public static int[] particleVX = new int[200];

	public static int[] particleVY = new int[200];

	public static int[] particleLife = new int[200];

	public static int[] unitTileX = new int[200];

	public static int[] unitTileY = new int[200];

	public static int[] unitWorldX = new int[200];

	public static int[] unitWorldY = new int[200];

	public static int[] attackTimer = new int[200];

	public static int[] unitAnimFrame = new int[200];

	public static int[] unitSpeed = new int[200];

	public static int[] unitType = new int[200];

	public static int[] unitDirection = new int[200];

	public static int[] unitState = new int[200];

	public static int[] unitTimer = new int[200];

	public static boolean[] unitActive = new boolean[200];

	public static int[] laneY = { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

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

	public static int levelCount;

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

	public static int frameCounter;

	public static boolean mapDirty;

	public static int cursorTileX;

	public static int cursorTileY;

	public static int screenX;

	public static int manaY;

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

	public static int[] enemyFrame = new int[200];

	public static Image[] enemyImage = new Image[200];

	public static int[] enemyReward = new int[200];

	public static int[] enemyTargetX = new int[200];

	public static int[] enemyTargetY = new int[200];

	public static int[] enemyDelay = new int[200];

	public static int[] enemyState = new int[200];

	public static int[] enemyTimer = new int[200];

	public static int[] enemySlow = new int[200];

	public static int[] enemyArmor = new int[200];

	public static boolean[] enemyAlive = new boolean[200];

	public static int[] enemyPathIndex = new int[200];

	public static int[] enemyOffsetX = new int[200];

	public static int[] enemyOffsetY = new int[200];

	public static int[] enemyPoison = new int[200];

	public static int[] enemyFreeze = new int[200];

	public static int[] enemyBonus = new int[200];

	public static int[] enemyLevel = new int[200];

	public static boolean assetsLoaded = false;

	public static boolean gamePaused;

	public static boolean levelComplete;

	public static boolean gameOver;

	public static boolean waveActive;

	public static boolean fastForward;

	public static boolean showGrid;

	public static int tileWidth;

	public static int tileHeight;

	public static int mapOffset = 0;

	public static int viewCols;

	public static int viewRows;

	public static int mapPixelWidth;

	public static int mapPixelHeight;

	public static boolean scrollingX;

	public static boolean scrollingY;

	/**
	 * Height of both the top and bottom bars of the play screen, in pixels.
	 */
	public static int GAME_FONT_HEIGHT = 14;

	public static int[] markX = new int[15];

	public static int[] markY = new int[15];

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
	 * imageCache[] array.
	 */
	private void loadImages(final byte[] ids) {
		final int count = ids.length;
		cursorX = count;
		for (int i = 0; i < count; i++) {
			cursorY = i;
			// cursorX and cursorY carry the image count and current index for painting progress.
			// serviceRepaints shows the progress before the blocking load.
			this.repaint();
			this.serviceRepaints();
			System.gc();
			// Each image is read from a resource named after its id, e.g. "/29", and stored at
			// that id in imageCache.
			imageCache[ids[i]] = loadImage("/" + ids[i]);
		}
	}

	/**
	 * Starts the menu music, loads all images and builds their sprites.
	 */
	private void loadAssets() {
		playMenuMusic();
		final byte[] ids = new byte[] { 0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4,
				6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53,
				55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34,
				32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12 };
		loadImages(ids);
		// Allocates a fresh 61-slot array, one per imageCache slot. It must run before the
		// assignments below.
		createSprites();
		// Same 14-cell division as drawDigitText.
		digitCellW = imageCache[10].getWidth() / 14;
		digitCellH = imageCache[10].getHeight();
		spriteCache[11] = createSprite(imageCache[11], 2, 1);
		spriteCache[13] = createSprite(imageCache[13], 4, 1);
		spriteCache[15] = createSprite(imageCache[15], 4, 1);
		spriteCache[17] = createSprite(imageCache[17], 4, 1);
		spriteCache[19] = createSprite(imageCache[19], 4, 1);
		spriteCache[21] = createSprite(imageCache[21], 4, 1);
		spriteCache[23] = createSprite(imageCache[23], 4, 1);
		spriteCache[25] = createSprite(imageCache[25], 4, 1);
		spriteCache[4] = createSprite(imageCache[4], 3, 1);
		spriteCache[6] = createSprite(imageCache[6], 3, 1);
		spriteCache[8] = createSprite(imageCache[8], 3, 1);
		spriteCache[7] = createSprite(imageCache[7], 3, 3);
		spriteCache[5] = createSprite(imageCache[5], 3, 1);
		spriteCache[3] = createSprite(imageCache[3], 3, 1);
		spriteCache[29] = createSprite(imageCache[29], 5, 1);
		spriteCache[35] = createSprite(imageCache[35], 2, 1);
		spriteCache[41] = createSprite(imageCache[41], 2, 1);
		spriteCache[51] = createSprite(imageCache[51], 2, 1);
		spriteCache[43] = createSprite(imageCache[43], 2, 1);
		spriteCache[49] = createSprite(imageCache[49], 2, 1);
		spriteCache[57] = createSprite(imageCache[57], 2, 2);
		spriteCache[54] = createSprite(imageCache[54], 2, 1);
		spriteCache[60] = createSprite(imageCache[60], 4, 1);
		spriteCache[52] = createSprite(imageCache[52], 2, 1);
		spriteCache[50] = createSprite(imageCache[50], 2, 1);
		spriteCache[42] = createSprite(imageCache[42], 2, 1);
		spriteCache[40] = createSprite(imageCache[40], 2, 1);
		spriteCache[34] = createSprite(imageCache[34], 2, 1);
		spriteCache[32] = createSprite(imageCache[32], 3, 1);
		spriteCache[30] = createSprite(imageCache[30], 3, 1);
		spriteCache[28] = createSprite(imageCache[28], 3, 1);
		spriteCache[26] = createSprite(imageCache[26], 3, 1);
		spriteCache[24] = createSprite(imageCache[24], 3, 1);
		spriteCache[22] = createSprite(imageCache[22], 3, 1);
		spriteCache[1] = createSprite(imageCache[1], 3, 1);
		spriteCache[9] = createSprite(imageCache[9], 3, 1);
		spriteCache[20] = createSprite(imageCache[20], 3, 1);
		spriteCache[18] = createSprite((imageCache[18]), 2, 4);
		spriteCache[16] = createSprite((imageCache[16]), 2, 4);
		spriteCache[14] = createSprite((imageCache[14]), 4, 1);
		spriteCache[12] = createSprite((imageCache[12]), 4, 1);
		assetsLoaded = true;
	}

	private static void createSprites() {
		spriteCache = new Sprite[61];
	}

	/**
	 * Looks up a string by its key in the "/s.b" resource. Returns null if the
	 * key is absent or the resource cannot be read.
	 */
	private String _single_get_string_resource(final String key) {
		String value = null;
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(
					BundleManager.rewriteResource2("/s.b"));
			final DataInputStream dis = new DataInputStream(is);
			// The resource is a count followed by key/value pairs written with writeUTF. The scan
			// is linear and the first matching key wins.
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
	private String getCompressedStringResource(final String key) {
		String value = null;
		if (resourceCache.containsKey(key)) {
			value = (String) resourceCache.get(key);
		} else {
			value = _single_get_string_resource(key);
			// Hashtable cannot hold null values
			if (value != null) {
				resourceCache.put(key, value);
			}
		}
		return value;
	}

	/**
	 * Maps a sound number to its resource path.
	 */
	private static String lookupSound(final int soundNumber) {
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
		stopMusic();
		playSound(0, 0, 0);
	}

	private void solvedGameSound() {
		playMusic("/mlc.mid", 1);
	}

	private void gameOverSound() {
		playMusic("/mgo.mid", 1);
	}

	/**
	 * Starts the looping menu music unless music is already playing.
	 */
	private void playMenuMusic() {
		// Checking first keeps a second call from restarting music that is already playing.
		if (!isMusicPlaying()) {
			playMusic("/mm.mid", -1);
		}
	}

	/**
	 * Draws the specified text to the screen so that it's centered horizontally.
	 * Does not do any wordwrapping.
	 */
	private static void drawCenteredText(final String s, final int y,
			final Graphics g) {
		int clipX = g.getClipX();
		int clipW = g.getClipWidth();
		// Centered within the current clip rather than the whole screen. Text wider than the clip
		// starts left of it.
		int x = clipX + (clipW - font.stringWidth(s)) / 2;
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawLeftText(final String s, final int y,
			final Graphics g) {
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
		// Keeps a 3 px inset from the clip's right edge, mirroring drawLeftText.
		x += clipW - font.stringWidth(s) - 3;
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the specified string with the fixed-width digit strip image;
	 * characters not in the strip leave a small gap.
	 */
	private static void drawDigitText(final String s, int x, final int y,
			final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		final String digitSet = "1234567890/x$%";
		final Image digitFontImage = imageCache[10];
		// The strip holds 14 equal cells, one per character of digitSet.
		final int w0 = imageCache[10].getWidth() / 14;
		final int h0 = imageCache[10].getHeight();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			final int index = digitSet.indexOf(c);
			if (index < 0) {
				x += 3;
				continue;
			}
			g.setClip(x, y, w0, h0);
			// The strip is shifted left by index cells and clipped to one cell, so only that glyph
			// shows; '0' is at index 9 and is drawn from x - 9 * w0.
			g.drawImage(digitFontImage, x - w0 * index, y, Graphics.TOP
					| Graphics.LEFT);
			x += w0 + 1;
		}
		// The caller's clip is restored because the loop narrowed it to each glyph.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Decodes UTF-8 bytes into a string, skipping byte order marks.
	 */
	private static String decodeUtf8(final byte[] source) {
		// A decoded string never has more chars than the input has bytes, so this array cannot
		// overflow.
		final char[] destination = new char[source.length];
		int dest_idx = 0;
		for (int i = 0; i < source.length; i++) {
			int a = ((int) source[i]) & 0xff;
			if (a < 0x80) {
				// Fast path
			} else if (a < 0xE0) {
				// A two-byte sequence keeps the low 5 bits of the lead byte and 6 of the next, so
				// C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
				final int b0 = ((int) source[++i]) & 0xff;
				final int b1 = a & 0x1f;
				final int b2 = b1 << 6;
				final int b3 = b2 | (b0 & 0x3f);
				a = b3;
			} else {
				// Lead bytes from 0xE0 up take two continuation bytes, so EF BB BF gives 0xF000 |
				// 0xEC0 | 0x3F = 0xFEFF, which the check below drops.
				final int b0 = ((int) source[++i]) & 0xff;
				final int b1 = a & 0xf;
				final int b2 = b1 << 12;
				final int b3 = b0 & 0x3f;
				final int b4 = b3 << 6;
				final int b5 = b2 | b4;
				final int b6 = ((int) source[++i]) & 0xff;
				final int b7 = b6 & 0x3f;
				final int b8 = b5 | b7;
				a = b8;
			}
			if (a == 0xfeff) {
				continue;
			}
			destination[dest_idx++] = (char) a;
		}
		return new String(destination, 0, dest_idx);
	}

	public final void run() {
		// The loop ends once gameThread is reassigned, and handleMenuKey only starts this thread
		// after the sound prompt is answered.
		while (gameThread == Thread.currentThread()) {
			Thread.yield();
			final long rightNow = System.currentTimeMillis();
			// Frames are throttled to one every 40 ms; each splash countdown subtracts 40 per
			// frame, so the 3000 ms wait takes about 75 frames.
			if ((rightNow - lastFrameTimeMs) < 40) {
				continue;
			}
			// Nothing updates while another displayable is current, so timers and the countdown
			// pause with the canvas hidden.
			if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) {
				continue;
			}
			switch (screenState) {
			case 1:
				if (duration > 0) {
					duration -= 40;
				} else {
					splashLogo = null;
					System.gc();
					// The old logo reference is dropped and collected first, so the two images
					// need not be held at once.
					splashLogo = loadImage("/s.png");
					screenState = 16;
					duration = 3000;
					this.repaint();
				}
				break;
			case 14:
			case 15:
				updateLoading();
				break;
			case 16:
				// If loadAssets throws, assetsLoaded stays false and loading is retried on the
				// next frame.
				if (!assetsLoaded) {
					playMenuMusic();
					loadAssets();
				}
				if (duration > 0) {
					duration -= 40;
					break;
				}
				finishLoading();
				// The continue skips the lastFrameTimeMs update, so the next state gets its first
				// frame without waiting another 40 ms.
				continue;
			case 7:
			case 6:
			case 5:
			case 21:
			case 24:
			case 22:
				updateState();
			// The states above fall through to this repaint after updateState.
			case 13:
				this.repaint();
				break;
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
		// Soft keys are compared by absolute value, so both -6 and 6 match. While keyHandled is
		// false every flag is cleared.
		softRightPressed = keyHandled && Math.abs(keyCode) == Math.abs(-6);
		softLeftPressed = keyHandled && Math.abs(keyCode) == Math.abs(-7);
		firePressed = keyHandled
				&& (keyCode == KEY_NUM5 || lastPressedAction == FIRE);
		leftPressed = keyHandled
				&& (keyCode == KEY_NUM4 || lastPressedAction == LEFT);
		rightPressed = keyHandled
				&& (keyCode == KEY_NUM6 || lastPressedAction == RIGHT);
		upPressed = keyHandled && (keyCode == KEY_NUM2 || lastPressedAction == UP);
		downPressed = keyHandled
				&& (keyCode == KEY_NUM8 || lastPressedAction == DOWN);
		selectPressed = keyHandled && (keyCode == KEY_NUM0);
	}

	/**
	 * Clears the current key state.
	 */
	private void resetKeys() {
		lastKeyCode = 9999;
		// 9999 matches no key code or game action tested here. lastPressedAction must be reset
		// before updateKeyFlags, or fire and direction flags would survive through it.
		lastPressedAction = 9999;
		updateKeyFlags(9999);
	}

	private void clearKeysAndRepaint() {
		resetKeys();
		this.repaint();
	}

	/**
	 * Handles a key press for the current screen state: updates the key mask
	 * during play and leaves the paused screen.
	 */
	private void processKey(final int keyCode) {
		updateKeyFlags(keyCode);
		switch (screenState) {
		case 5:
		case 20:
		case 23:
			if (keyCode == KEY_NUM9) {
				// Diagonal keys set two direction bits and clear the opposite pair. Plain left and
				// right clear their opposite; plain up and down do not.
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
				keyMask += FIRE_PRESSED;
			}
			if (softLeftPressed && screenState != 23 && screenState != 24) {
				pauseGame();
				return;
			}
			break;
		case 13:
			if (firePressed) {
				screenState = target;
				// Fire on this screen returns to state 7 only when target is 7; any other target
				// resumes play in state 5.
				if (screenState != 7) {
					screenState = 5;
				}
				clearKeysAndRepaint();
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
		if (screenState != 5) {
			return;
		}
		if (mapPixelWidth > 320) {
			// Dragging left lowers the pointer x and so raises screenX. The clamp keeps it in 0 ..
			// mapPixelWidth - 320, e.g. 0 .. 160 for a 480 px map.
			screenX += lastWindowX - newWindowX;
			if (screenX < 0) {
				screenX = 0;
			}
			if (screenX > mapPixelWidth - 320) {
				screenX = mapPixelWidth - 320;
			}
		}
		// The visible map height is 240 minus the top and bottom bars, 240 - 2 * 14 = 212 with the
		// default bar height.
		if (mapPixelHeight > 240 - 2 * GAME_FONT_HEIGHT) {
			manaY += lastWindowY - newWindowY;
			if (manaY < 0) {
				manaY = 0;
			}
			// With a 300 px map, manaY is limited to 300 - 212 = 88.
			if (manaY > mapPixelHeight - 240 + 2 * GAME_FONT_HEIGHT) {
				manaY = mapPixelHeight - 240 + 2 * GAME_FONT_HEIGHT;
			}
		}
		// Stored after every call, even when nothing scrolled, so the next move is measured from
		// here.
		lastWindowX = newWindowX;
		lastWindowY = newWindowY;
		this.repaint();
	}

	/**
	 * Handles a pointer press: during play it moves the cursor to the tapped
	 * tile, or acts on it when it is already there.
	 */
	private boolean handlePointerPress(int x, int y) {
		switch (screenState) {
		case 5:
			// The 20 x 18 box in the bottom-left corner of the 320 x 240 screen.
			if (isInside(x, y, 0, 222, 20, 18)) {
				setMenuAction(5);
				clearKeysAndRepaint();
				return true;
			}
			if (!isInside(x, y, 0, 0, 320, GAME_FONT_HEIGHT)
					&& !isInside(x, y, 0, 240 - GAME_FONT_HEIGHT, 320, GAME_FONT_HEIGHT)) {
				lastWindowX = x;
				lastWindowY = y;
				int oldTileX = cursorTileX;
				int oldTileY = cursorTileY;
				// Snaps to a 20 px step after a 10 px shift: with screenX 0, x 55 gives 45 / 20 *
				// 20 = 40. Negative sums round toward zero and are clamped below.
				cursorTileX = (x + screenX - 10) / 20 * 20;
				cursorTileY = (y - GAME_FONT_HEIGHT + manaY - 10) / 20 * 20;
				if (cursorTileX < 0) {
					cursorTileX = 0;
				}
				// The cursor origin is kept at least 40 px inside the right and bottom edges of
				// the map.
				if (cursorTileX > mapPixelWidth - 40) {
					cursorTileX = mapPixelWidth - 40;
				}
				if (cursorTileY < 0) {
					cursorTileY = 0;
				}
				if (cursorTileY > mapPixelHeight - 40) {
					cursorTileY = mapPixelHeight - 40;
				}
				// A second tap on the cursor's current tile is sent on as key code 53, the same
				// code as KEY_NUM5, which sets firePressed.
				if (oldTileX == cursorTileX && oldTileY == cursorTileY) {
					keyPressed(53);
				} else {
					selectIndex(tileIndex(cursorTileX, cursorTileY));
				}
				return true;
			}
			// Taps on the top or bottom bar, outside the box above, act as key -7, which pauses
			// play through processKey.
			keyPressed(-7);
			return true;
		case 13:
			keyPressed(53);
			return true;
		default:
			lastWindowX = x;
			lastWindowY = y;
			return false;
		}
	}

	/**
	 * Handler for keypresses on the game canvas.
	 */
	public final void keyPressed(int keyCode) {
		keyHandled = true;
		lastKeyCode = keyCode;
		lastPressedAction = 9999;
		// Soft keys skip getGameAction, so lastPressedAction stays 9999 and a soft key never also
		// counts as a direction or fire.
		if (Math.abs(lastKeyCode) != Math.abs(-6)
				&& Math.abs(lastKeyCode) != Math.abs(-7)) {
			lastPressedAction = this.getGameAction(lastKeyCode);
		}
		// processKey runs last and works on the flags as updated for this key.
		updateListInput(lastKeyCode);
		handleInput(lastKeyCode);
		handleKey(lastKeyCode);
		processKey(lastKeyCode);
	}

	/**
	 * Handles keys on the splash screens and the sound prompt.
	 */
	private void handleMenuKey(final int keyCode) {
		switch (screenState) {
		case 1:
		case 16:
			if (firePressed) {
				// A zero duration makes run() leave this splash on its next frame. In state 16 the
				// assets are still loaded first.
				duration = 0;
				return;
			}
			break;
		case 19: // sound prompt
			// Right soft key turns music on and left soft key turns it off. Both save the choice
			// and start the splash countdown. Any other key leaves the prompt showing.
			if (Math.abs(keyCode) == Math.abs(-6)) {
				musicEnabled = true;
				musicRequested = true;
				saveSettings2();
				screenState = 1;
				duration = 3000;
			}
			if (Math.abs(keyCode) == Math.abs(-7)) {
				musicEnabled = false;
				musicRequested = false;
				saveSettings2();
				screenState = 1;
				duration = 3000;
			}
			clearKeysAndRepaint();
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
		switch (screenState) {
		case 1:
		case 16:
			// Same effect as pressing fire on a splash screen.
			duration = 0;
			return true;
		}
		return false;
	}
}

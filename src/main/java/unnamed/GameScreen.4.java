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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener  {	

	public static Image backgroundImage;
	public static final StringBuffer textBuffer = new StringBuffer();
	public static final StringBuffer messageBuffer = new StringBuffer();
	public static Image[] images = new Image[61];
	public static Sprite[] sprites = null;
	public int scrollY = 0;
	public int tileIndex = 0;
	public static int tileCol;
	public static int tileRow;
	public Hashtable cache = new Hashtable();
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	public static int levelCount;
	public static int level;
	public static int menuMode;
	public static int duration = 3000;
	public static int maxValue = 9999;
	public static boolean keyHandled = false;
	public static int flag = 0;
	public static boolean leftPressed;
	public static boolean actionPressed;
	public static boolean backPressed;
	public static boolean cancelHeld;
	public static boolean exitPressed;
	public static boolean gameOver;
	public static boolean busy;
	public static boolean rightPressed;
	public int cursor;
	public int cursorIndex;
	public int drawY = 0;
	public static RecordStore recordStore = null;
	public static RecordStore gameStore = null;
	public Vector highScoreNames = new Vector();
	public Vector highScoreValues = new Vector();
	public static final Random random = new Random();

	/* Sound */
	public static boolean sfxEnabled;
	public static byte sfxVolume;
	private int soundPriority = 0;
	private Player[] sfxPlayers = new Player[2]; // Max 2 SFX
	private String[] sfxNames = new String[2];
	private boolean[] sfxPlaying = new boolean[2]; // Track if SFX is playing
	public static boolean musicEnabled;
	public static byte musicVolume;
	private Player musicPlayer = null;
	public static boolean hintsEnabled;

	public Menu menu = null;
	public int margin = 5;
	/**
	 * With the default margin of 5 this is 310; initMenu recomputes it.
	 */
	public int contentWidth = 320 - 2 * margin;

	public static int mapCols;
	public static int mapHeight;
	public static byte[][] level_data = null;
	public static int animTick;

	/* Enemies */
	public static int[] enemyId = new int[200];
	public static int[] enemyHp = new int[200];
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
	public static int[] enemyOrder = new int[200];

	public static int focusX;
	public static int focusY;
	public static int cameraX2;
	public static int cameraY2;
	public static int coins;
	public static int gold;
	public static int cursorTileX;
	public static int cursorTileY;
	public static int availablePower;

	/* Bullets */
	public static int[] bulletId = new int[40];
	public static int[] bulletX = new int[40];
	public static byte[] bulletType = new byte[40];
	public static byte[] bulletDir = new byte[40];
	public static byte[] bulletSpeed = new byte[40];
	public static int[] bulletDamage = new int[40];
	public static byte[] bulletFlag = new byte[40];
	public static int[] bulletPxX = new int[40];
	public static int[] bulletPxY = new int[40];
	public static byte[] bulletLife = new byte[40];
	public static byte[] bulletFrame = new byte[40];
	public static byte[] bulletTarget = new byte[40];
	public static int[] bulletStartX = new int[40];
	public static int[] bulletStartY = new int[40];
	public static int bulletCount;

	/* Visual Effects */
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
	public static int[] effectParam = new int[30];

	public static int selectedOption;
	public static int levelInWorld;
	public static int bestScore = 0;
	public static int hudHeight = 14;
	public int gameSeconds;

	/* Methods */
	private static void saveSettings2() {
		 try {
	         recordStore = BundleManager.rewriteOpenRecordStore2("A", false);
	         ByteArrayOutputStream out = new ByteArrayOutputStream();
	         DataOutputStream w = new DataOutputStream(out);

	         w.writeBoolean(sfxEnabled);
	         w.writeByte(sfxVolume);
	         w.writeBoolean(musicEnabled);
	         w.writeByte(musicVolume);
	         w.writeBoolean(hintsEnabled);
	         
	         w.writeInt(bestScore);
	         
	         byte[] bytes = out.toByteArray();
	         // setRecord overwrites record 1, so the store must already hold that record;
	         // otherwise an exception is thrown and nothing is saved.
	         recordStore.setRecord(1, bytes, 0, bytes.length);
	         recordStore.closeRecordStore();
	         return;
		 } catch (Exception e) {
			 return;
		 }
		
	}
	
	// An id of -1979 marks an empty slot; only its id is stored
	private void writeGameState(DataOutputStream out) throws IOException {
	    out.writeInt(selectedOption);
	    out.writeInt(levelInWorld);
	    out.writeInt(menuMode);

	    out.writeInt(focusX);
	    out.writeInt(focusY);
	    out.writeInt(cameraX2);
	    out.writeInt(cameraY2);

	    out.writeInt(coins);
	    out.writeInt(gold);

	    out.writeInt(cursorTileX);
	    out.writeInt(cursorTileY);

	    out.writeInt(effectCount);
	    // These loop counts of 40, 30 and 200 must match the array sizes and the matching loops in
	    // readGameState.
	    for (int i = 0; i < 40; i++) {
	        out.writeInt(bulletId[i]);
	        if (bulletId[i] == -1979) continue;
	        out.writeInt(bulletX[i]);
	        out.writeByte(bulletType[i]);
	        out.writeByte(bulletDir[i]);
	        out.writeByte(bulletSpeed[i]);
	        // An int written as one byte; only values from -128 to 127 come back unchanged.
	        out.writeByte(bulletDamage[i]);
	        out.writeByte(bulletFlag[i]);
	        out.writeByte(bulletLife[i]);
	        out.writeByte(bulletFrame[i]);
			out.writeByte(bulletTarget[i]);
			out.writeInt(bulletStartX[i]);
	        out.writeInt(bulletStartY[i]);
	    }

	    out.writeInt(bulletCount);
	    for (int i = 0; i < 30; i++) {
	        out.writeInt(effectType2[i]);
	        if (effectType2[i] != -1979) {
	            out.writeInt(effectStartX[i]);
	            out.writeInt(effectStartY[i]);
	            out.writeInt(effectEndX[i]);
	            out.writeInt(effectEndY[i]);
	            out.writeInt(effectTime[i]);
	            out.writeInt(effectX3[i]);
	            out.writeInt(effectY2[i]);
	            out.writeInt(effectSpeed[i]);
	            out.writeInt(effectColor[i]);
	            out.writeInt(effectParam[i]);
	        }
	    }

	    for (int i = 0; i < 200; i++) {
	        out.writeInt(enemyId[i]);
	        if (enemyId[i] == -1979) continue;
	        out.writeInt(enemyHp[i]);
	        // Column, row and level are written as single bytes, so they survive only within -128
	        // to 127.
	        out.writeByte(enemyCol[i]);
	        out.writeByte(enemyRow[i]);
	        out.writeInt(enemyMaxHp[i]);
	        out.writeByte(enemyLevel[i]);
	        out.writeBoolean(enemyAlive[i]);
	    }
	    for (int row = 0; row < mapCols; row++) {
			for (int col = 0; col < mapHeight; col++) {
				out.writeByte(level_data[row][col]);
			}
		}
	    out.writeInt(animTick);
	    out.writeInt(gameSeconds);
	}


	private void saveGame() {
	    // Deleting the store first leaves it holding exactly one record, which is the one loadGame
	    // reads.
	    clearSavedGame();
	    try {
	        gameStore = BundleManager.rewriteOpenRecordStore2("C", true);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        writeGameState(new DataOutputStream(out));
	        byte[] data = out.toByteArray();
	        gameStore.addRecord(data, 0, data.length);
	        gameStore.closeRecordStore();
	    } catch (Exception e) {
	        // On any failure the store is deleted again, so a half-written save never remains.
	        clearSavedGame();
	    } finally {
	        try {
	            // The store may already be closed here; the exception from closing it twice is
	            // ignored.
	            if (gameStore != null)
	                gameStore.closeRecordStore();
	        } catch (Exception e) {
	        }
	    }
	}

	private static void clearSavedGame() {
	    try {
	        RecordStore.deleteRecordStore(BundleManager.rewriteDeleteRecordStore2("C"));
	    } catch (Exception e) {}
	}


	/**
	 * The read order must mirror writeGameState field for field; any added, dropped or resized
	 * field shifts every later read and corrupts the rest of the load.
	 */
	private void readGameState(DataInputStream in) throws IOException {
	    selectedOption = in.readInt();
	
	    // Runs after the first field and before all the others, so everything read below takes
	    // effect after it.
	    prepareRestart();
	    
	    levelInWorld = in.readInt();
	    level = in.readInt();

	    focusX = in.readInt();
	    focusY = in.readInt();
	    cameraX2 = in.readInt();
	    cameraY2 = in.readInt();

		coins = in.readInt();
	    gold = in.readInt();

	    cursorTileX = in.readInt();
	    cursorTileY = in.readInt();

	    effectCount = in.readInt();
	    for (int i = 0; i < 40; i++) {
	        bulletId[i] = in.readInt();
	        if (bulletId[i] == -1979) continue;

	        bulletX[i] = in.readInt();
	        bulletType[i] = in.readByte();
	        bulletDir[i] = in.readByte();
	        bulletSpeed[i] = in.readByte();
	        bulletDamage[i] = in.readByte();
	        bulletFlag[i] = in.readByte();
	        bulletLife[i] = in.readByte();
	        bulletFrame[i] = in.readByte();
	        bulletTarget[i] = in.readByte();
	        bulletStartX[i] = in.readInt();
        	bulletStartY[i] = in.readInt();

	        // Pixel positions are not stored; they are rebuilt as ten times the stored values, so
	        // a stored 12 gives 120.
	        bulletPxX[i] = bulletId[i] * 10;
	        bulletPxY[i] = bulletX[i] * 10;

			assignSprite(i);
			measureSprite(i);
	    }

	    
	    bulletCount = in.readInt();
	    for (int i = 0; i < 30; i++) {
	        effectType2[i] = in.readInt();
	        if (effectType2[i] == -1979) continue;

	        effectStartX[i] = in.readInt();
	        effectStartY[i] = in.readInt();
	        effectEndX[i] = in.readInt();
	        effectEndY[i] = in.readInt();
	        effectTime[i] = in.readInt();
	        effectX3[i] = in.readInt();
	        effectY2[i] = in.readInt();
	        effectSpeed[i] = in.readInt();
	        effectColor[i] = in.readInt();
	        effectParam[i] = in.readInt();
	    }

	    // The order list is rebuilt from scratch: every live enemy is put back through
	    // insertSorted as it is read.
	    clearArray(enemyOrder);
        for (int i = 0; i < 200; i++) {
	        enemyId[i] = in.readInt();
	        if (enemyId[i] == -1979) continue;

	        enemyHp[i] = in.readInt();
	        enemyCol[i] = in.readByte();
        	enemyRow[i] = in.readByte();
	        enemyMaxHp[i] = in.readInt();
	        enemyLevel[i] = in.readByte();
	        enemyAlive[i] = in.readBoolean();

	        // Fields not stored in the save are rebuilt from col/row
	        enemyTileX[i] = getTowerRange(enemyCol[i], enemyRow[i]);
	        enemyTileY[i] = getUpgradeCost(enemyCol[i], enemyRow[i]);
	        enemyCenterX[i] = getCooldown(enemyCol[i], enemyRow[i]);
	        enemyKind[i] = getTypeFlag(enemyCol[i]);
	        enemyCenterY[i] = getBuildCost(enemyCol[i], enemyRow[i]);
	        enemyFrame[i] = getSlotIndex(enemyCol[i]);
	        assignSprite2(i);
	        measureSprite2(i);
	        enemyOrder[i] = i;
	        insertSorted(i);
	    }

	    // The loop bounds come from mapCols and mapHeight at load time, so they must equal the
	    // values in force when the save was written, or the last reads fall out of step.
	    for (int row = 0; row < mapCols; row++) {
	        for (int col = 0; col < mapHeight; col++) {
	            level_data[row][col] = in.readByte();
	        }
	    }
	    
	    animTick = in.readInt();
	    gameSeconds = in.readInt();
	    
	    // Recomputed after loading rather than read from the save.
	    availablePower = totalValue();
	}
	
	private void loadGame() {
	    try {
	        // Any exception stops the load where it happens, leaving the fields already read in
	        // place and the rest unchanged.
	        gameStore = BundleManager.rewriteOpenRecordStore2("C", false);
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
	        gameStore = BundleManager.rewriteOpenRecordStore2("C", false);
	        RecordEnumeration re = gameStore.enumerateRecords(null, null, false);
	        // Any failure, including a missing store, reports no saved game.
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
	    // Copies are taken before the slots are overwritten, so each swap exchanges names and
	    // values as a pair.
	    String tempName = new String(currentName);

	    valuesVec.setElementAt(nextValue, i);
	    namesVec.setElementAt(nextName, i);
	    valuesVec.setElementAt(tempValue, j);
	    namesVec.setElementAt(tempName, j);
	    System.gc();
	}

	// Sorts descending and keeps the best five
	private void sortHighScores(Vector valuesVec, Vector namesVec) {
		// Uses a strict greater-than, so equal scores keep their relative order. The defaults 1000
		// to 20000, added in ascending order, end up as 20000 down to 1000.
		for (int i = 0; i < valuesVec.size() - 1; i++) {
			for (int j = i + 1; j < valuesVec.size(); j++) {
				Integer currentValue = (Integer) valuesVec.elementAt(i);
				Integer nextValue = (Integer) valuesVec.elementAt(j);
				if (nextValue.intValue() > currentValue.intValue()) {
					swapScores(valuesVec, namesVec, i, j);
				}
			}
		}
		// Extra entries are trimmed from both vectors together so names and values stay paired.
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
			rs = BundleManager.rewriteOpenRecordStore2("B", false);
			// Existing scores are cleared only when the store has records, so the do-while always
			// has at least one record to read.
			if (rs.getNumRecords() > 0) {
				clearHighScores();
				try {
					String name;
					int score;
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					do {
						byte[] b = rs.getRecord(re.nextRecordId());
						bais = new ByteArrayInputStream(b);
						(dis = new DataInputStream(bais)).reset();
						// Each record holds a UTF name followed by an int score.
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
			// Any failure, including a missing resource, returns null; callers must check.
			img = Image.createImage(BundleManager.rewriteResource2(fileName));
		} catch (Throwable ex) {
		}
		collectGarbage();
		return img;
	}

	private static Sprite createSprite(Image img, int frames, int animations) {
		Sprite tmpSprite = null;
        try {
			// Frame size uses integer division, so leftover pixels are dropped. A null image or a
			// zero count makes this return null.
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
			InputStream is = getClass().getResourceAsStream(BundleManager.rewriteResource2(fileName));
			InputStreamReader r = new InputStreamReader(is);
			ch = r.read();
			while (ch != -1) {
				textBuffer.append((char) ch);
				ch = r.read();
			}
			flg = true;
			collectGarbage();
		} catch (Exception ex) {

		}
		// Runs even when the read failed, on whatever was buffered; the return value is the only
		// sign of failure.
		String str = decodeText(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(str);
		collectGarbage();

		return flg;
	}

	
	/**
	 * The visible area is the 320 by 240 screen minus the HUD strip at the bottom. Edges that only
	 * touch it count as visible: with cameraX2 at 0, x equal to 320 is still on screen.
	 */
	private static boolean isOnScreen(int x, int y, int width, int height) {
	    if (x > cameraX2 + 320)
	        return false;
	    if (x + width < cameraX2)
	        return false;
	    if (y > cameraY2 + 240 - hudHeight)
	        return false;
	    if (y + height < cameraY2)
	        return false;
	    return true;
	}

	
	public final static boolean isInRect(int targetX, int targetY, int rectX, int rectY, int width, int height) {
		// Both edges are inclusive, so a width of 10 accepts 11 x positions.
		if (targetX < rectX || targetX > rectX + width || targetY < rectY
				|| targetY > rectY + height) {
			return false;
		}
		return true;
	}

	
	private static int randomInt(int n) {
		// The result can be negative: it lies between -(n-1) and n-1. A zero n throws
		// ArithmeticException.
		return random.nextInt() % n;
	}

	private static int randomIndex(int size) {
		// Returns 0 to size-1.
		return Math.abs(random.nextInt() % size);
	}

	/* SOUND CALLS*/
	public final void playerUpdate(Player player, String event, Object eventData) {
	    // Tracks per-channel playing state for the priority check in playSound.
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
	    String fileName = soundFileName(type);
	    try {
	        // Don't interrupt a playing SFX of equal or higher priority
	        for (int j = 0; j < 2; j++) {
	            // A playing effect blocks the new one unless the new priority is strictly higher
	            // than the last one started.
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

	        InputStream is = getClass().getResourceAsStream(BundleManager.rewriteResource2(fileName));

	        if (sfxPlayers[channel] == null) {
	            sfxNames[channel] = fileName;
	            sfxPlayers[channel] = Manager.createPlayer(is, "audio/x-wav");
	            sfxPlayers[channel].addPlayerListener(this);
	            sfxPlayers[channel].realize();
	            sfxPlayers[channel].prefetch();
	        } else {
	            // A reused player is stopped and rewound so the effect restarts from the
	            // beginning.
	            stopPlayer(sfxPlayers[channel]);
	            sfxPlayers[channel].setMediaTime(0);
	        }

	        VolumeControl vc = (VolumeControl) sfxPlayers[channel].getControl("VolumeControl");
	        // VolumeControl levels run from 0 to 100.
	        vc.setLevel(sfxVolume);
	        sfxPlayers[channel].start();
	        // Recorded only after start succeeds, so a failed start leaves the previous priority
	        // in place.
	        soundPriority = soundPriorityParam;

	    } catch (Exception e) {
	        // Silently ignore sound errors
	    }
	}
	
	private void playMusic(String fileName, int loopCount) {
	    if (!musicEnabled) return;

	    // The previous track is released first, so only one music player exists at a time.
	    stopMusic();

	    try {
	        InputStream is = getClass().getResourceAsStream(BundleManager.rewriteResource2(fileName));
	        musicPlayer = Manager.createPlayer(is, "audio/midi");
	        musicPlayer.realize();
	        musicPlayer.prefetch();

	        setMusicVolume(musicVolume);
	        // Per MMAPI, -1 loops without end and 1 plays once.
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
	
	
	private boolean isMusicPlaying() {
	    if (musicPlayer == null) return false;
	    return (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
	}
	
	private static void vibrate(int duration) {
		// Vibration is gated by hintsEnabled, not by a separate setting; the duration is in
		// milliseconds.
		if (hintsEnabled) {
			try {
				DeviceControl.startVibra(100, duration);
			} catch (Exception ex) {
			}
		}
	}
	
	
	public final void stopMusic() {
	    try {
	        if (musicPlayer != null) {
	            // Stop, deallocate, then close releases the player's resources before the
	            // reference is dropped.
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
		// Throws if the player is null; callers check first.
		player.close();
	}
	/* SOUND CALLS*/
	
	private void initMenu() {
        contentWidth = 320 - 2 * margin;
    	// Example: a row height of 20 gives 200/20 = 10 possible rows, capped at 6, so the menu is
    	// 120 tall and its top sits at (240-120)/2 = 60.
    	int rowHeight = font.getHeight() + 2 * getRowPadding();
        int maxRows = 200 / rowHeight;
        int numRows = maxRows > 6 ? 6 : maxRows;
        int menuHeight = numRows * rowHeight;

        menu = new Menu("StarDefence", this,
                font,
                -6, -7,
                1,
                margin, (240 - menuHeight) / 2,
                contentWidth, menuHeight,
                getWidth(), getHeight());
        
        menu.setLabelX(margin + 7);
        menu.setLabelY((240 - menuHeight) / 2 + fontHeight + 3 + 1);
        menu.setValueX(margin + 7);
        menu.setValueY(menu.labelY + 2 * getPadding() + font.getHeight() + 2);
        
        menu.textColor = 0xFFFFFF;
        menu.highlightColor = 0xFFFFFF;

        menu.infoX = margin + 10;
        menu.infoY = 240 - menuHeight + 3 * font.getHeight() + fontHeight + 3;
        menu.infoWidth = contentWidth - 20;
        menu.infoColor = 0xFA8B02;
    }
	 
}

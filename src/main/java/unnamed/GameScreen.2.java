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
 * Menu canvas that handles key and pointer input, the option screens and their drawing. Its state
 * lives in statics shared with the rest of the game.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	// ---- screen size ----
	public static final int SCR_W = 320, SCR_H = 240;

	// ---- screen states ----
	public static final byte MENUSTATE = 2;
	public static final byte LEVELMENUSTATE = 8;
	public static final byte OPTIONSMENUSTATE = 9;
	public static final byte CREDITSMENUSTATE = 12;

	// ---- fields ----
	public static Image backgroundImage;

	public static final StringBuffer textBuffer = new StringBuffer();
	public static final StringBuffer messageBuffer = new StringBuffer();

	public static Image[] images = new Image[61];

	public static Sprite[] sprites = null;

	public int cursorX = 0;

	public int bottomOffset = 0;
	public static int charWidth;
	public static int charHeight;

	public Hashtable cache = new Hashtable();
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = GameScreen.font.getHeight();

	// menu state
	public static int screenState;
	public static int level;
	public static int menuMode;

	public static int duration = 3000;
	public static int emptySlot = 9999;
	public static int keyMask = 0;
	public static boolean keyHandled = false;

	/**
	 * Bits set here are cleared in keyReleased, one bit per direction.
	 */
	public static int flag = 0;
	public static boolean backPressed;
	public static boolean exitPressed;
	public static boolean soundEnabled;
	public static boolean cancelHeld;
	public static boolean busy;
	public static boolean leftPressed;
	public static boolean actionPressed;

	public int cameraX = 0;

	public int cameraY = 0;

	public int labelX;
	public int labelY;
	public int buttonY;

	public static boolean vibrationEnabled;
	public static byte sfxVolume;
	public static boolean musicEnabled;
	public static byte musicVolume;
	public static boolean hintsEnabled;
	public static int effectTimer = 0;

	public static int animTick;
	public static int animFrame;
	public static int keys;

	public static boolean hasSavedGame;

	public static int selectedOption;

	public static int bestScore = 0;
	public static boolean initialized;
	public static boolean bottomBarDirty;

	public static int hudHeight = 14;

	public Vector itemList;
	public int linesPerPage;
	public int currentPage;
	public int pageCount;

	public TextLayout textLayout = null;

	/**
	 * Shared by the main menu and the state 17 list, so each screen sets it before use.
	 */
	public static int menuSelection;
	public static int lastKey;

	private Vector entryNames = null;
	private Vector entryLabels = null;

	// ---- methods ----
	private void confirmSelection() {
		if (menuSelection == 0) {
			stopMusic();
			loadGame();
			initialized = true;
			bottomBarDirty = true;
			repaint();
		}

		if (menuSelection == 1) {
			if (screenState == 8) {
				stopMusic();
				restartLevel();
			}

			else if (bestScore == 0) {
				selectedOption = 0;
				stopMusic();
				restartLevel();
			}

			else {
				level = 8;
				screenState = 3;
			}

		} else if (menuSelection == 2) {
			// The old layout is dropped before System.gc() so it can be reclaimed before the new
			// text is loaded.
			itemList = null;
			System.gc();

			loadText("/ins.d");

			int lineHeight = fontHeight + 1;
			// Example with fontHeight 12: lineHeight 13, the header, footer and margins take 43 +
			// 12 pixels, and (240 - 55) / 13 gives 14 lines.
			linesPerPage = (SCR_H - (5 + (lineHeight + 6) + (fontHeight + 2) + 5) - 12) / lineHeight;

			textLayout.reset();

			if (!GameMidlet.debugLog) {
				// Wraps the text to 290 of the 320 pixels of width.
				itemList = textLayout.layout(textBuffer.toString(), 290);

			} else {
				itemList = textLayout.layoutLogged(textBuffer.toString(), 290);
				for (int i = 0; i < itemList.size(); i++) {
					System.out.println(i + ": " + itemList.elementAt(i));
				}
			}

			// Ceiling division over all entries but the first two. Example: 31 entries at 14 lines
			// per page gives 29/14 = 2 plus 1 for the remainder, so 3 pages.
			pageCount = (itemList.size() - 2) / linesPerPage
					+ (((itemList.size() - 2) % linesPerPage > 0) ? 1 : 0);

			currentPage = 0;

			level = 12;
			screenState = 3;
		} else if (menuSelection == 3) {
			level = 9;
			screenState = 3;
		} else if (menuSelection == 4) {
			level = 10;
			screenState = 3;
		} else if (menuSelection == 5) {
			screenState = 0;
			GameMidlet.exitGame();
		}
	}

	private void goBack() {
		if (menuSelection == 0) {
			bottomBarDirty = true;
			screenState = menuMode;

			// Returning from state 18 resumes in state 5 instead.
			if (screenState == 18) {
				screenState = 5;
			}

			repaint();
		}

		if (menuSelection == 1) {
			level = 5;
			prepareRestart();
			repaint();
		}
		if (menuSelection == 2) {
			level = 18;
			screenState = 3;
			repaint();
		}

		if (menuSelection == 3) {
			saveGame();
			stopMusic();
			finishLoading();
			// The cursor goes back to the first entry that can be selected, which depends on
			// whether a saved game exists.
			menuSelection = hasSavedGame ? 0 : 1;
		}
	}

	private void handleKey(int key) {
		processKey(key);

		switch (screenState) {
		case MENUSTATE:
			if (cancelHeld) {
				// Entry 0 loads a saved game, so it can be selected only when hasSavedGame is set.
				// Otherwise the lowest entry is 1, and both directions wrap around.
				if (menuSelection > (hasSavedGame ? 0 : 1)) {
					--menuSelection;
				} else {
					menuSelection = entryNames.size() - 1;
				}
				refreshMenu();
				return;
			}
			if (busy) {
				menuSelection = menuSelection < entryNames.size() - 1 ? menuSelection + 1
						: (hasSavedGame ? 0 : 1);
				refreshMenu();
				return;
			}
			if (soundEnabled) {
				confirmSelection();

				if (screenState != 0) {
					refreshMenu();
					return;
				}
			}
			break;
		case LEVELMENUSTATE:
			if (actionPressed) {
				if (selectedOption < bestScore) {
					++selectedOption;
				} else {
					selectedOption = 0;
				}
				refreshMenu();
				return;
			}
			if (leftPressed) {
				if (selectedOption > 0) {
					--selectedOption;
				} else {
					selectedOption = bestScore;
				}
				refreshMenu();
				return;
			}
			if (soundEnabled) {
				menuSelection = 1;
				confirmSelection();
				refreshMenu();
				return;
			}
			if (backPressed) {
				level = 2;
				screenState = 3;
				refreshMenu();
				return;
			}
			break;
		case OPTIONSMENUSTATE:
		// lastKey cycles through 0..2 and picks the option row: 0 for hints, 1 for music, 2 for
		// vibration.
		case 18:
			if (leftPressed) {
				if (lastKey > 0) {
					--lastKey;
				} else {
					lastKey = 2;
				}
				refreshMenu();
			}
			if (actionPressed) {
				if (lastKey < 2) {
					++lastKey;
				} else {
					lastKey = 0;
				}
				refreshMenu();
			}

			// change value case
			if (busy) {
				if (lastKey == 1) {
					musicEnabled = !musicEnabled;
					if (!musicEnabled) {
						stopMusic();
					} else if (screenState == 9) {
						startMusic();
					}
				}
				if (lastKey == -1) {
					if (musicVolume < 100) {
						musicVolume += 5;
					}
					setMusicVolume(musicVolume);
				}
				if (lastKey == 2) {
					vibrationEnabled = !vibrationEnabled;
					applyAudioSettings();
				}
				if (lastKey == -1) {
					if (sfxVolume < 100) {
						sfxVolume += 5;
					}
					applyAudioSettings();
				}
				if (lastKey == 0) {
					hintsEnabled = !hintsEnabled;
					if (hintsEnabled) {
						vibrate(200);
					}
				}
				refreshMenu();
			}
			if (cancelHeld) {
				if (lastKey == 1) {
					musicEnabled = !musicEnabled;
					if (!musicEnabled) {
						stopMusic();
					} else if (screenState == 9) {
						startMusic();
					}
				}
				if (lastKey == -1) {
					if (musicVolume > 0) {
						musicVolume -= 5;
					}
					setMusicVolume(musicVolume);
				}
				if (lastKey == 2) {
					vibrationEnabled = !vibrationEnabled;
				}
				if (lastKey == -1) {
					if (sfxVolume > 0) {
						sfxVolume -= 5;
					}
					applyAudioSettings();
				}
				if (lastKey == 0) {
					hintsEnabled = !hintsEnabled;
				}
				refreshMenu();
			}

			if (soundEnabled) {
				if (lastKey == 0) {
					hintsEnabled = !hintsEnabled;
					if (hintsEnabled) {
						vibrate(200);
					}
				}
				if (lastKey == 1) {
					musicEnabled = !musicEnabled;
					if (!musicEnabled) {
						stopMusic();
					} else if (screenState == 9) {
						startMusic();
					}
				}
				if (lastKey == 2) {
					vibrationEnabled = !vibrationEnabled;
				}
				refreshMenu();
			}

			// cancel: restore the stored settings
			if (backPressed) {
				// Music is stopped first so the reloaded settings decide whether it plays again.
				stopMusic();
				loadSettings();
				if (screenState == 9) {
					// Entry 3 is the main-menu entry that opens this screen, so finishLoading is
					// passed that selection.
					menuSelection = 3;
					finishLoading();
				}
				if (screenState == 18) {
					pauseGame();
				}
				refreshMenu();
			}
			// confirm: store the settings
			if (exitPressed) {
				saveSettings();
				if (screenState == 9) {
					menuSelection = 3;
					finishLoading();
				}
				if (screenState == 18) {
					pauseGame();
				}
			}

			break;
		case CREDITSMENUSTATE:
			if (actionPressed) {
				// Paging stops at the first and last page without wrapping. On an end page the key
				// is ignored.
				if (currentPage < pageCount - 1) {
					++currentPage;
					refreshMenu();
					return;
				}
				break;
			}
			if (leftPressed) {
				if (currentPage > 0) {
					--currentPage;
					refreshMenu();
					return;
				}
				break;
			}
			if (!soundEnabled && !backPressed) {
				break;
			}
			// Entry 2 is the one that opened this paged text.
			menuSelection = 2;
			finishLoading();
			refreshMenu();
			return;
		case 17:
			if (cancelHeld) {
				if (menuSelection > 0) {
					menuSelection--;
				} else {
					menuSelection = entryLabels.size() - 1;
				}
				refreshMenu();
			}
			if (busy) {
				if (menuSelection < entryLabels.size() - 1) {
					menuSelection++;
				} else {
					menuSelection = 0;
				}
				refreshMenu();
			}
			if (soundEnabled) {
				goBack();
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
			if (isInRect(px, py, labelX - 6, buttonY - 4, 26, 18)) {
				// Key codes 52, 54 and 53 are the number keys '4', '6' and '5', so a touch goes
				// through the normal key path.
				keyPressed(52);
				return true;
			}
			if (isInRect(px, py, labelY - 6, buttonY - 4, 26, 18)) {
				this.keyPressed(54);
				return true;
			}
			// The label area spans from just past the left arrow to the right arrow's x; labelY is
			// used as an x coordinate here.
			if (isInRect(px, py, labelX + 26, buttonY - 4, labelY - 6 - (labelX + 26), 18)) {
				this.keyPressed(53);
				return true;
			}
		// A MENUSTATE or state 17 touch that misses all three areas also reaches this row test.
		case LEVELMENUSTATE: {
			int rowHeight = fontHeight + 3;
			// This centres bestScore + 2 rows, a header and the options 0..bestScore. Example with
			// fontHeight 12 and bestScore 2: rowHeight 15, (240 - 65) / 2 = 87, and the first
			// option row starts at 107.
			int firstRowY = (SCR_H - (rowHeight * (bestScore + 2) - 1 + 4 + 2)) / 2;
			int topOfRow = firstRowY + (rowHeight + 5);

			for (int optionIndex = 0; optionIndex <= bestScore; ++optionIndex) {
				if (isInRect(px, py, 0, topOfRow, SCR_W, rowHeight)) {
					if (this.selectedOption == optionIndex) {
						keyPressed(53);
					} else {
						this.selectedOption = optionIndex;
						repaint();
					}
				}
				topOfRow += rowHeight;
			}
			break;
		}
		case CREDITSMENUSTATE:
			if (isInRect(px, py, 0, 0, SCR_W, 120)) {
				this.keyPressed(50);
				return true;
			}
			// Example with fontHeight 12: panelHeight is 222, so this area spans y 120..222 and
			// stops at the tab bar.
			if (isInRect(px, py, 0, 120, SCR_W, 120 - (SCR_H - panelHeight))) {
				this.keyPressed(56);
				return true;
			}
			if (isInRect(px, py, 0, panelHeight, 128, SCR_H - panelHeight)) {
				this.keyPressed(-6);
				return true;
			}
		case OPTIONSMENUSTATE:
		case 18: {
			int rowHeight2 = keyThickness + 4 + 2;
			int top2 = (SCR_H - (rowHeight2 + keyThickness * 3)) / 2;

			int topOfRow2 = top2 + (keyThickness + 5);

			// option 1
			if (isInRect(px, py, 0, topOfRow2, SCR_W, keyThickness)) {
				if (lastKey == 0) {
					this.keyPressed(53);
				} else {
					lastKey = 0;
					repaint();
				}
			}
			topOfRow2 += keyThickness;
			// option 2
			if (isInRect(px, py, 0, topOfRow2, SCR_W, keyThickness)) {
				if (lastKey == 1) {
					this.keyPressed(53);
				} else {
					lastKey = 1;
					repaint();
				}
			}
			// option 3
			if (isInRect(px, py, 0, topOfRow2 + keyThickness, SCR_W, keyThickness)) {
				if (lastKey == 2) {
					this.keyPressed(53);
				} else {
					lastKey = 2;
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

		// 9999 means no game action, so soft keys never match the game-action tests below.
		emptySlot = 9999;

		if (Math.abs(keyCode) != Math.abs(-6)
				&& Math.abs(keyCode) != Math.abs(-7)) {
			emptySlot = getGameAction(keyCode);
		}

		// Diagonal keys clear both of their direction bits: 0x60 is the '8' and '6' bits, 0x22 the
		// '2' and '6' bits, 0x44 the '8' and '4' bits, and 6 the '2' and '4' bits.
		if (keyCode == '9') {
			keyMask &= ~0x60;
		} else if (keyCode == '3') {
			keyMask &= ~0x22;
		} else if (keyCode == '7') {
			keyMask &= ~0x44;
		} else if (keyCode == '1') {
			keyMask &= ~6;
		} else if (keyCode == '8' || emptySlot == 6) {
			keyMask &= ~0x40;
		} else if (keyCode == '2' || emptySlot == 1) {
			keyMask &= ~2;
		} else if (keyCode == '4' || emptySlot == 2) {
			keyMask &= ~4;
		} else if (keyCode == '6' || emptySlot == 5) {
			keyMask &= ~0x20;
		} else if (keyCode == '5' || emptySlot == 8) {
			keyMask &= ~0x100;
		}

		// Cleared before the release handlers run, so they see a fresh state.
		keyHandled = false;
		processKeyRelease(keyCode);
		onKeyReleased(keyCode);
	}

	public final void pointerDragged(int pX, int pY) {
		handleDrag(pX, pY);
	}

	public final void pointerPressed(int pX, int pY) {
		// first check modal dialogs
		boolean isProcessed = isDialogOpen();

		// check direction keys
		if (!isProcessed)
			isProcessed = hitTestButtons(pX, pY);

		// check tabs
		if (!isProcessed)
			isProcessed = hitTestTabs(pX, pY);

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

			// A vertex is placed only when the counter runs out, so each jag spans a random number
			// of steps and is offset by randomInt(4).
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

			// At least one tile is always drawn, and the last one may go past the area, so the
			// clip trims it.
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

		// The clip is reset to the full screen, not to the one the caller had.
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
			if (cursorX > 0 && bottomOffset < cursorX - 1) {
				g.setColor(0);
				g.drawLine(37, 199, 283, 199);
				g.drawLine(37, 208, 283, 208);
				g.drawLine(36, 200, 36, 208);
				g.drawLine(283, 200, 283, 208);

				g.setColor(7033144);
				g.fillRect(37, 200, 246, 8);

				// filled width out of 240 pixels, in 16.16 fixed point
				int progressWidth = (bottomOffset << 8 << 8) / (cursorX - 1 << 8) * 61440 >> 8 >> 8;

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
			drawCentered(getString("59"), (SCR_H - fontHeight) / 2, g);

			textBuffer.setLength(0);
			textBuffer.append(getString("62"));
			drawStatusText(textBuffer.toString(), SCR_H - fontHeight - 1, g);

			textBuffer.setLength(0);
			textBuffer.append(getString("63"));
			drawNote(textBuffer.toString(), SCR_H - fontHeight - 1, g);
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
			switch (level) {
			case 2:
			case 8:
			case 9:
			case 10:
			case 12:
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
			this.drawLevelMenu(g);
			break;
		case OPTIONSMENUSTATE:
			this.paintBackdrop(g);
			this.drawOptionsMenu(g);
			return;
		case CREDITSMENUSTATE:
			this.paintBackdrop(g);
			this.drawPagedList(g);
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

	private void paintHelpTitle(Graphics g) {
		paintSideTab(g, getString("52"), true);
	}

	private void paintPopup(Graphics g, String message) {
		int centerY = (SCR_H - fontHeight + hudHeight) / 2;

		// paintBackdrop sets cameraX 40 and cameraY 80, so the bar runs from x 40 with width 240
		// and is centred on the 320-pixel screen.
		int barWidth = SCR_W - cameraY;
		int barHeight = fontHeight + 8;
		// The height is never below 19 pixels.
		if (barHeight < 19) {
			barHeight = 19;
		}

		int barY = centerY - (barHeight - fontHeight) / 2 - 2;

		g.setColor(7033144);
		g.fillRect(cameraX, barY, barWidth, barHeight);

		g.setColor(0);
		g.drawLine(cameraX + 1, barY, cameraX + barWidth - 1, barY);
		g.drawLine(cameraX, barY + 1, cameraX, barY + barHeight - 1);
		g.drawLine(cameraX + barWidth, barY + 1, cameraX + barWidth, barY + barHeight - 1);
		g.drawLine(cameraX + 1, barY + barHeight, cameraX + barWidth - 1, barY + barHeight);

		g.setColor(12630202);
		g.drawLine(cameraX + 1, barY + 2, cameraX + barWidth - 2, barY + 2);
		g.drawLine(cameraX + 1, barY + 4, cameraX + barWidth - 2, barY + 4);
		g.drawLine(cameraX + 2, barY + 1, cameraX + 2, barY + barHeight - 2);
		g.drawLine(cameraX + 4, barY + 1, cameraX + 4, barY + barHeight - 2);
		g.drawLine(cameraX + 6, barY + 1, cameraX + 6, barY + barHeight - 2);
		g.drawLine(cameraX + barWidth - 2, barY + 2, cameraX + barWidth - 2, barY + barHeight - 2);
		g.drawLine(cameraX + 2, barY + barHeight - 2, cameraX + barWidth - 2, barY + barHeight - 2);

		g.drawImage(images[39], cameraX - 1, barY - 1, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[38], cameraX + barWidth + 2, barY - 1, Graphics.TOP | Graphics.RIGHT);

		g.setColor(16777215);
		drawCentered(message.toLowerCase(), centerY, g);

	}

	private void paintBackdrop(Graphics g) {
		cameraX = 40;
		cameraY = cameraX * 2;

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

	private void paintText(Graphics g, String text, int y) {
		// The text is clipped to the same band as the popup bar, x 40..280 after paintBackdrop.
		this.paintTextInClip(g, text, y, cameraX, SCR_W - cameraY);
	}

}

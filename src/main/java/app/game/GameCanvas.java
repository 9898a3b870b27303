/*
 * Drives every screen of a MIDP game from one Canvas: the integer state picks what paint draws and
 * how keyPressed reacts. It takes the player from a loading bar through a sound prompt and intro
 * image to the menu, play, a score result screen and a letter picker for score entry. The
 * constructor links a GameModel and a GameRenderer to each other and to this canvas, then
 * schedules a RepaintTask on a Timer every 90 ms. In the menu state a second dispatch, on
 * GameMenu.mode, runs through paintMenu and menuKeyPressed. The tick counter and the static
 * selection field are shared by all screens, and each screen reads them its own way.
 */
package app.game;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameConfig;
import unnamed.GameModel;
import unnamed.GameRenderer;

/**
 * A state with no case in paint shows only the black square drawn at its start, and a state with
 * no case in keyPressed ignores keys, so a new screen needs matching cases in both methods.
 */
public final class GameCanvas extends Canvas {

    public GameMidlet midlet;
    /**
     * Screen code read by paint and keyPressed: -1 loading bar, -11 sound prompt, 0 intro image, 1
     * menu, 3 play, 11 score result, 10 letter picker, 12 please-wait, -4 popup, -3 black screen.
     * The constructor sets -1.
     */
    public int state;
    /**
     * Frame counter shared by several screens: the loading bar reads it as progress up to 106,
     * drawWaiting cycles it through 0 to 20, and state -3 holds it at 20. restart, the -20 menu
     * branch and the switch to the popup reset it to 0.
     */
    int tick;
    /**
     * One shared slot whose meaning depends on the screen: the 1-based page in text modes 4, 5, 10
     * and 21, a small choice value in modes 1, 2 and 30, and the score while a result is being
     * submitted. Being static, every instance sees the same value.
     */
    public static int selection;
    GameMenu menuScreen;
    /**
     * Full-screen image drawn at the origin by drawBackdrop for the menu, waiting, popup, picker
     * and result screens. restart and leaving the intro set it to null, and the result screen's #
     * path reloads it from "/mbg" when it is null.
     */
    Image backdrop;
    Session session;
    /**
     * drawWaiting polls its ready flag and switches to state -4. In that state, keys other than
     * select go to popup.keyPressed, and select sets this field back to null.
     */
    Popup popup;
    Picker picker;
    public GameConfig settings;
    /**
     * Created on the first restart and reset on later ones, so one instance lives across rounds.
     * paint and the key handlers reach the model through playState.canvas.
     */
    private PlayState playState;
    GameModel game;
    GameRenderer view;
    /**
     * Keeps drawWaiting from starting a second WaitTask during one wait. It is cleared only when
     * the popup is dismissed with select.
     */
    private boolean started;
    private RepaintTask repaintTask;

    /**
     * The settings object is shared by reference with the model, so later changes such as
     * soundMode or menuItems are seen by both.
     */
    public GameCanvas(GameMidlet midlet, GameConfig settings) {
        this.midlet = midlet;
        this.settings = settings;
        this.game = new GameModel();
        this.game.config = settings;
        this.view = new GameRenderer(game);
        game.setRenderer(view);
        game.setCanvas(this);
        // Starts in the loading-bar state. tick begins at its default of 0, so the bar first draws
        // at tick 5 and the screen moves on at tick 106.
        this.state = -1;
        this.view.background = GameConfig.loadImage("/loading");
        this.repaintTask = new RepaintTask(this, this);
        // Timer.schedule with a delay and a period runs the task first after 1 ms and then
        // repeatedly with 90 ms between runs, on the Timer's own thread rather than the UI thread.
        new Timer().schedule(this.repaintTask, 1L, 90L);
    }

    /**
     * Enters play from any screen. Clearing selection matters because menu and score paths leave a
     * page number or a score in it. The backdrop and the renderer's text lines are dropped, so a
     * screen that draws them needs them loaded again first.
     */
    public final void restart() {
        tick = 0;
        state = 3;
        selection = 0;
        if (playState == null) {
            playState = new PlayState(this);
        } else {
            playState.reset();
        }
        backdrop = null;
        view.textLines = null;
    }

    /**
     * Drops the score session and picker; the submit paths in keyPressed and menuKeyPressed build
     * new ones when these are null. It then asks the VM to collect the freed objects.
     */
    public final void clearCaches() {
        session = null;
        picker = null;
        System.gc();
    }

    /**
     * Draws one frame for the current state, and some branches also move the state on: -1 advances
     * the bar and switches to -11 at tick 106, 12 can switch to -4, and 3 calls playState.update
     * after drawing, so game logic steps once per paint.
     */
    public final void paint(final Graphics graphics) {
        // Every state except play first paints a fixed 320 by 320 black square; play skips it, so
        // the renderer's frame is drawn without a prior clear.
        if (state != 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 320);
        }
        switch (state) {
            case 0: {
                graphics.drawImage(view.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 12: {
                drawBackdrop(graphics);
                drawWaiting(graphics);
                break;
            }
            case 1: {
                paintMenu(graphics);
                break;
            }
            case 3: {
                // Drawing comes before update, so each frame shows the model as it was after the
                // previous update.
                playState.canvas.view.paint(graphics);
                this.playState.update();
                break;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawBackdrop(graphics);
                // The image ends 20 px above the vertical middle.
                graphics.drawImage(view.background, GameConfig.screenWidth / 2,
                        GameConfig.screenHeight / 2 - 20, Graphics.BOTTOM | Graphics.HCENTER);
                // The panel's top sits at y 120 and the score is drawn at half the screen width
                // and y 195; on a 240-wide screen that x is 120.
                graphics.drawImage(view.panelImage, GameConfig.screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
                view.drawNumber(
                        graphics,
                        view.scoreDigits,
                        GameConfig.screenWidth / 2,
                        195,
                        game.score, 16, 1);
                // A zero score offers replay instead of submission. This matches keyPressed state
                // 11, where * restarts when the score is 0 and opens the picker otherwise.
                if (game.score == 0) {
                    drawSoftKeys("PLAY AGAIN(*)", "MENU(#)", graphics);
                } else {
                    drawSoftKeys("SUBMIT(*)", "MENU(#)", graphics);
                }
                break;
            }
            case 10: {
                drawBackdrop(graphics);
                picker.draw(graphics);
                break;
            }
            case 8: {
                drawBackdrop(graphics);
                break;
            }
            case -4: {
                drawBackdrop(graphics);
                popup.paint(graphics);
                break;
            }
            case -3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // tick counts up to 20 and then stays there: reaching 21 steps it straight back,
                // so it cannot grow however long this screen is shown.
                tick++;
                if (tick == 21) {
                    tick--;
                }
                break;
            }
            case -1: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(view.background, GameConfig.screenWidth / 2,
                        GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Progress steps vary by band. Frames that start at tick 10 to 13 or 59 to 89 gain
                // 2, frames that start at 14 to 58 or 90 to 104 gain 1, because of the extra
                // increment and decrement below.
                tick++;
                // Worked example: a frame starting at tick 30 goes 31, 32, back to 31, and the bar
                // is 26 px wide. One starting at 70 goes 71, 72 and draws 67 px.
                if (tick <= 105 && tick >= 5) {
                    if (tick > 10 && tick <= 90) {
                        tick++;
                    }
                    if (tick > 15 && tick <= 60) {
                        tick--;
                    }
                    graphics.setColor(16711680);
                    // The fill is tick - 5 px wide inside a 100 px outline centred horizontally 20
                    // px above the bottom, so it is full at tick 105.
                    graphics.fillRect((GameConfig.screenWidth - 100) / 2,
                            GameConfig.screenHeight - 20, tick - 5, 6);
                    graphics.setColor(0);
                    graphics.drawRect((GameConfig.screenWidth - 100) / 2,
                            GameConfig.screenHeight - 20, 100, 6);
                }
                // Steps after tick 90 are single, so tick always lands on exactly 106 here. tick
                // is not reset when the sound prompt image is loaded.
                if (tick == 106) {
                    view.background = null;
                    view.background = GameConfig.loadImage("/sound");
                    state = -11;
                }
                break;
            }
            // Sound prompt: the image sits with its bottom at mid-screen above the YES and NO
            // labels, and keyPressed state -11 acts on * or #.
            case -11: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(view.background, GameConfig.screenWidth / 2,
                        GameConfig.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                drawSoftKeys("YES(*)", "NO(#)", graphics);
                break;
            }
        }
    }

    /**
     * Draws the menu screen for menu.mode on top of a black fill and the backdrop. Modes 0 and 99
     * draw the item list, 1, 2, 6, 7 and 30 draw the shared text box, 3 draws the score table, and
     * 4, 5, 10 and 21 draw one page of renderer text lines.
     */
    private void paintMenu(final Graphics graphics) {
        final GameMenu menu = this.menuScreen;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        menu.canvas.drawBackdrop(graphics);
        switch (menu.mode) {
            case 0:
            case 99: {
                final String[] items = menu.canvas.settings.menuItems;
                final int top = menu.canvas.settings.menuY;
                final int x = menu.canvas.settings.menuX;
                for (int i = 0; i < items.length; i++) {
                    // Items are 21 px apart; with menuY 100 the item at index 2 has its image top
                    // at y 137 and its text at y 142.
                    final int itemY = top + i * 21 - 5;
                    if (i == menu.cursor) {
                        // highlightPixels is rewritten in place each frame, so the alpha set here
                        // stays in the array for the next frame.
                        final int[] pixels = menu.highlightPixels;
                        // apply the current fade alpha to the highlight
                        for (int p = 0; p < pixels.length; p++) {
                            final int red = pixels[p] >> 16 & 0xff;
                            final int green = pixels[p] >> 8 & 0xff;
                            final int blue = pixels[p] & 0xff;
                            // Pixels equal to 0 are left alone so they remain fully transparent;
                            // every other pixel keeps its colour and takes menu.alpha.
                            if (pixels[p] != 0) {
                                pixels[p] = menu.alpha << 24 | red << 16 | green << 8 | blue;
                            }
                        }
                        // Fade trace: moving the cursor sets fadeState 1. Alpha then drops by 20
                        // per frame while it stays above 0, for example 255 down to 15, then
                        // fadeState 2 raises it by 20 while it stays below 255, up to 235, and
                        // fadeState 3 stops it.
                        switch (menu.fadeState) {
                            case 1:
                                if (menu.alpha - 20 > 0) {
                                    menu.alpha -= 20;
                                    break;
                                }
                                menu.fadeState = 2;
                                break;
                            case 2:
                                if (menu.alpha + 20 < 255) {
                                    menu.alpha += 20;
                                    break;
                                }
                                menu.fadeState = 3;
                                break;
                            default:
                                break;
                        }
                        // createRGBImage with processAlpha true uses each pixel's top byte as
                        // alpha. Its size comes from panelImage, so highlightPixels must hold at
                        // least that width times that height values.
                        graphics.drawImage(Image.createRGBImage(pixels, menu.canvas.view.panelImage.getWidth(),
                                menu.canvas.view.panelImage.getHeight(), true), GameConfig.screenWidth / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                        // A new image is made every frame for the highlighted item, so a
                        // collection is requested right after drawing it.
                        System.gc();
                        graphics.drawImage(menu.canvas.view.background, GameConfig.screenWidth / 2, itemY - 1, Graphics.TOP | Graphics.HCENTER);
                        TextDraw.drawCentered(graphics, items[i], x, top + i * 21, GameConfig.normalFont);
                    } else {
                        graphics.drawImage(menu.itemImage, GameConfig.screenWidth / 2, itemY, Graphics.TOP | Graphics.HCENTER);
                        TextDraw.drawCentered(graphics, items[i], x, top + i * 21, GameConfig.normalFont);
                    }
                }
                break;
            }
            // These modes share GameConfig.textBox. Modes 1 and 2 also draw the choice arrow at y
            // 190 using selection, mode 7 adds its own YES and NO labels, and the remaining modes
            // draw the box and return.
            case 1:
            case 2:
            case 6:
            case 7:
            case 30: {
                switch (menu.mode) {
                    case 1:
                    case 2:
                        GameConfig.textBox.draw(graphics, menu.canvas.settings.menuY,
                                menu.canvas.settings.menuX, GameConfig.normalFont);
                        GameMenu.drawArrow(graphics, selection, GameConfig.screenWidth / 2, 190);
                        break;
                    case 5:
                        GameConfig.textBox.draw(graphics, 70, 12, GameConfig.normalFont);
                        break;
                    case 7:
                        GameConfig.textBox.draw(graphics, menu.canvas.settings.menuY,
                                menu.canvas.settings.menuX, GameConfig.normalFont);
                        graphics.setColor(0);
                        graphics.fillRect(0, GameConfig.screenHeight - 15, GameConfig.screenWidth, 15);
                        // Mode 7 places its labels by settings.softKeyOffset, while drawSoftKeys
                        // always uses 11 px above the bottom.
                        TextDraw.drawRight(graphics, "NO(#)", GameConfig.screenWidth - 2,
                                GameConfig.screenHeight - menu.canvas.settings.softKeyOffset, GameConfig.normalFont);
                        TextDraw.drawLeft(graphics, "YES(*)", 2,
                                GameConfig.screenHeight - menu.canvas.settings.softKeyOffset, GameConfig.normalFont);
                        break;
                    default:
                        if (menu.mode == 211) {
                            TextDraw.drawCentered(graphics, "Time Mode", GameConfig.screenWidth / 2,
                                    menu.canvas.settings.menuY - 20, GameConfig.normalFont);
                        } else if (menu.mode == 212) {
                            TextDraw.drawCentered(graphics, "Build Mode", GameConfig.screenWidth / 2,
                                    menu.canvas.settings.menuY - 20, GameConfig.normalFont);
                        }
                        GameConfig.textBox.draw(graphics, menu.canvas.settings.menuY,
                                menu.canvas.settings.menuX, GameConfig.normalFont);
                        return;
                }
                break;
            }
            // Score table: the top offset is picked per deviceModel, then six banded rows, a
            // column divider, headings and five ranked scores are drawn.
            case 3: {
                // vertical position of the score table depends on the handset model
                int top = 0;
                // Tops by model: N60, M2 and S4 give 77; N240_320, M3 and S3 give 122; N40_128_160
                // gives 45; the four 320_240 models give 95; N40, S1, S2, SE1 and every other
                // model keep 0.
                if (!GameConfig.deviceModel.equals("N60") && !GameConfig.deviceModel.equals("M2")
                        && !GameConfig.deviceModel.equals("S4")) {
                    if (!GameConfig.deviceModel.equals("N240_320") && !GameConfig.deviceModel.equals("M3")
                            && !GameConfig.deviceModel.equals("S3")) {
                        if (!GameConfig.deviceModel.equals("N40") && !GameConfig.deviceModel.equals("S1")
                                && !GameConfig.deviceModel.equals("S2") && !GameConfig.deviceModel.equals("SE1")) {
                            if (GameConfig.deviceModel.equals("N40_128_160")) {
                                top = 45;
                            } else if (!GameConfig.deviceModel.equals("BB_320_240")
                                    && !GameConfig.deviceModel.equals("N320_240")
                                    && !GameConfig.deviceModel.equals("M320_240")
                                    && !GameConfig.deviceModel.equals("S320_240")) {
                                GameConfig.deviceModel.equals("BB_240_260");
                            } else {
                                top = 95;
                            }
                        }
                    } else {
                        top = 122;
                    }
                } else {
                    top = 77;
                }
                // Three equal columns leave a 40 px margin. On a 240-wide screen columnWidth is
                // 66, the table is 198 wide and its left edge is at x 21.
                final int columnWidth = (GameConfig.screenWidth - 40) / 3;
                // Rows are 20 px tall but only 17 px apart, so they overlap by 3 px. The header
                // row is black and the rows below alternate between two greys.
                for (int row = 0; row <= 5; row++) {
                    if (row == 0) {
                        graphics.setColor(0);
                    } else if (row % 2 == 1) {
                        graphics.setColor(62, 62, 62);
                    } else {
                        graphics.setColor(42, 42, 42);
                    }
                    graphics.fillRect((GameConfig.screenWidth - columnWidth * 3) / 2, row * 17 + top,
                            columnWidth * 3, 20);
                }
                graphics.setColor(16777215);
                // The divider is 1 px wide and 102 px tall, one column in from the left edge, so
                // the rank column is one third and the score column two thirds.
                graphics.fillRect((GameConfig.screenWidth - columnWidth * 3) / 2 + columnWidth, top, 1, 102);
                TextDraw.drawCentered(graphics, "TOP SCORE", GameConfig.screenWidth / 2, top - 9,
                        GameConfig.normalFont);
                TextDraw.drawCentered(graphics, "RANK", (GameConfig.screenWidth - columnWidth * 3) / 2 + columnWidth / 2,
                        top + 5, GameConfig.normalFont);
                TextDraw.drawCentered(graphics, "SCORE", (GameConfig.screenWidth - columnWidth * 3) / 2 + columnWidth * 2,
                        top + 5, GameConfig.normalFont);
                graphics.setColor(16777215);
                // Reads midlet.topScores[0] to [4], so that array must have at least five entries.
                for (int rank = 0; rank < 5; rank++) {
                    TextDraw.drawCentered(graphics, String.valueOf(rank + 1),
                            (GameConfig.screenWidth - columnWidth * 3) / 2 + columnWidth / 2, rank * 17 + top + 20,
                            GameConfig.normalFont);
                    TextDraw.drawCentered(graphics, String.valueOf(menu.canvas.midlet.topScores[rank]),
                            (GameConfig.screenWidth - columnWidth * 3) / 2 + columnWidth * 2, rank * 17 + top + 20,
                            GameConfig.normalFont);
                }
                drawSoftKeys("", "BACK(#)", graphics);
                break;
            }
            case 4:
            case 5:
            case 10:
            // Paged text: selection is the 1-based page. Lines are drawn from (selection - 1) *
            // linesPerPage until a page is full or textLines runs out.
            case 21: {
                int offset = 0;
                int line = (selection - 1) * menu.canvas.settings.linesPerPage;
                int row = 0;
                for (; row < menu.canvas.settings.linesPerPage && line < menu.canvas.view.textLines.length;
                        line++, row++) {
                    // The first row sits at menuY - 15, or menuY - 40 in mode 10. Later rows sit
                    // at row * 14 + menuY - 3, so the gap after the first row is wider.
                    if (row == 0) {
                        if (menu.mode == 10) {
                            offset = -25;
                        } else {
                            offset = 0;
                        }
                    } else {
                        offset = 12;
                    }
                    offset -= 15;
                    TextDraw.drawCentered(graphics, menu.canvas.view.textLines[line], GameConfig.screenWidth / 2,
                            row * 14 + menu.canvas.settings.menuY + offset, GameConfig.normalFont);
                }
                // Page arrows are drawn only when textLines is not exactly one page long. arrowY
                // uses the row count and offset left by the loop, so it falls just under the last
                // drawn line.
                if (menu.canvas.view.textLines.length != menu.canvas.settings.linesPerPage) {
                    final int arrowY = row * 14 + menu.canvas.settings.menuY + offset;
                    // The first page gets arrow variant 0 and the page where selection - 1 equals
                    // length / linesPerPage - 1 gets variant 1. Pages in between get both, 10 px
                    // apart.
                    if (selection - 1 == 0) {
                        GameMenu.drawArrow(graphics, 0, GameConfig.screenWidth / 2, arrowY);
                    } else if (selection - 1 == menu.canvas.view.textLines.length
                            / menu.canvas.settings.linesPerPage - 1) {
                        GameMenu.drawArrow(graphics, 1, GameConfig.screenWidth / 2, arrowY);
                    } else {
                        GameMenu.drawArrow(graphics, 1, GameConfig.screenWidth / 2, arrowY);
                        GameMenu.drawArrow(graphics, 0, GameConfig.screenWidth / 2, arrowY + 10);
                    }
                }
                // Soft-key labels per text mode; in mode 10, * goes back and # starts the game, as
                // handled in menuKeyPressed.
                if (menu.mode == 4) {
                    drawSoftKeys("CONTINUE(*)", "BACK(#)", graphics);
                } else if (menu.mode == 7) {
                    drawSoftKeys("YES(*)", "NO(#)", graphics);
                } else if (menu.mode == 21) {
                    drawSoftKeys("", "BACK(#)", graphics);
                } else if (menu.mode == 10) {
                    drawSoftKeys("BACK(*)", "START(#)", graphics);
                } else if (menu.mode == 5) {
                    drawSoftKeys("", "BACK(#)", graphics);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Please-wait screen: animates up to five dots, starts WaitTask once per wait, and moves to
     * the popup state when the popup is ready.
     */
    private void drawWaiting(final Graphics graphics) {
        TextDraw.drawCentered(graphics, "PLEASE WAIT", GameConfig.screenWidth / 2,
                GameConfig.screenHeight / 2, GameConfig.normalFont);
        // tick runs 1 to 20 and then wraps to 0, and tick / 4 dots are drawn, so tick 13 shows
        // three dots 5 px apart.
        if (++tick > 20) {
            tick = 0;
        }
        for (int i = 0; i < tick / 4; ++i) {
            TextDraw.drawCentered(graphics, ".",
                    GameConfig.screenWidth / 2 - 10 + i * 5, GameConfig.screenHeight / 2 + 10,
                    GameConfig.normalFont);
        }
        // WaitTask is started on the first frame where tick is 1, and started blocks it on later
        // cycles of the same wait.
        if (tick == 1 && !started) {
            new WaitTask(this).start();
            started = true;
        }
        // tick is reset so the popup state starts with a fresh counter.
        if (popup != null && popup.ready) {
            state = -4;
            tick = 0;
        }
    }

    /**
     * Handles a key for the current state. Select-like actions accept FIRE or the two alternate
     * select codes in settings, and the * and # soft keys likewise accept their alternates.
     */
    public final void keyPressed(final int keyCode) {
        this.getGameAction(keyCode);
        // The raw key code is translated by mapKey, and all checks below use the translated value.
        // Each action also accepts the two alternate key codes held in the settings.
        final int key = GameConfig.mapKey(keyCode);
        switch (state) {
            case 8: {
                break;
            }
            // Leaving the intro frees both images and builds a fresh menu in mode 0 before
            // switching to state 1.
            case 0: {
                if (key == FIRE || key == this.settings.selectKeyA
                        || key == this.settings.selectKeyB) {
                    this.view.background = null;
                    this.backdrop = null;
                    this.menuScreen = new GameMenu(this, 0);
                    this.state = 1;
                    System.gc();
                    break;
                }
                break;
            }
            case 12: {
                break;
            }
            case 1: {
                menuKeyPressed(key);
                break;
            }
            // Select returns to menu mode 0 and clears popup and started, so the next wait starts
            // WaitTask again; any other key goes to the popup.
            case -4: {
                if (key == FIRE || key == this.settings.selectKeyA
                        || key == this.settings.selectKeyB) {
                    this.state = 1;
                    this.menuScreen.setMode(0);
                    this.popup = null;
                    this.started = false;
                    break;
                }
                this.popup.keyPressed(key);
                break;
            }
            // On select, menu mode -99 sends the menu back to mode 0 and returns without changing
            // state; any other mode restarts play.
            case -3: {
                if (key == FIRE || key == this.settings.selectKeyA
                        || key == this.settings.selectKeyB) {
                    if (this.menuScreen.mode == -99) {
                        this.menuScreen.setMode(0);
                        return;
                    }
                    this.restart();
                    break;
                } else {
                    break;
                }
            }
            // During play every key is passed to the model; keyReleased does the same for
            // releases.
            case 3: {
                this.playState.canvas.game.keyPressed(key);
                break;
            }
            // * turns sound on (soundMode 1), sets it up and starts menu music, while # sets
            // soundMode 2 and stops sound. Both load the intro image and go to state 0; other keys
            // do nothing.
            case -11: {
                if (key == KEY_STAR || key == settings.leftSoftKeyA
                        || key == settings.leftSoftKeyB) {
                    this.view.background = null;
                    this.view.background = GameConfig.loadImage("/intro");
                    state = 0;
                    settings.soundMode = 1;
                    settings.initSound();
                    settings.loadSounds();
                    settings.playMenuMusic();
                    System.out.println("menu sound..");
                } else if (key == KEY_POUND || key == settings.rightSoftKeyA
                        || key == settings.rightSoftKeyB) {
                    settings.soundMode = 2;
                    settings.stopSound();
                    view.background = null;
                    view.background = GameConfig.loadImage("/intro");
                    state = 0;
                }
                break;
            }
            case -10: {
                if (key == FIRE || key == this.settings.selectKeyA
                        || key == this.settings.selectKeyB) {
                    this.state = 1;
                    this.view.background = null;
                    break;
                }
                break;
            }
            // * with a positive score makes the picker and session if needed, marks the score for
            // submission and opens the picker (state 10); with a zero score it restarts play.
            case 11: {
                if (key == KEY_STAR || key == this.settings.leftSoftKeyA || key == this.settings.leftSoftKeyB) {
                    if (this.game.score > 0) {
                        if (this.picker == null) {
                            this.picker = new Picker(this);
                        }
                        if (this.session == null) {
                            this.session = new Session(this.midlet);
                        }
                        // The score travels through the shared selection slot into
                        // session.setScore.
                        selection = this.game.score;
                        this.session.setScore(true, selection);
                        this.state = 10;
                        return;
                    } else {
                        this.restart();
                    }
                    return;
                } else if (key == KEY_POUND || key == this.settings.rightSoftKeyA
                        || key == this.settings.rightSoftKeyB) {
                    // # stores the score without submission, saves the session and returns to menu
                    // mode 0, building the menu if none exists yet.
                    if (this.session == null) {
                        this.session = new Session(this.midlet);
                    }
                    selection = this.game.score;
                    this.session.setScore(false, selection);
                    this.session.save();
                    if (this.menuScreen == null) {
                        this.menuScreen = new GameMenu(this, 0);
                    } else {
                        this.menuScreen.setMode(0);
                    }

                    // paintMenu draws the backdrop, so it is reloaded here when restart or the
                    // intro has cleared it.
                    if (this.backdrop == null) {
                        this.backdrop = GameConfig.loadImage("/mbg");
                    }
                    System.out.println("go to menu");
                    this.state = 1;
                    return;
                } else {
                    break;
                }
            }
            // Letter picker: LEFT and RIGHT change the row and return the column to 0, UP and DOWN
            // move the column within that row, and select hands the chosen letter to the session.
            case 10: {
                final Picker picker = this.picker;
                if (key == LEFT || key == picker.canvas.settings.leftKeyA
                        || key == picker.canvas.settings.leftKeyB) {
                    // Rows wrap over 0 to 25: LEFT on row 0 gives 25 and RIGHT on row 25 gives 0,
                    // so letters needs 26 rows.
                    picker.row = ((picker.row <= 0) ? (picker.row + 25)
                            : (picker.row - 1));
                    picker.column = 0;
                } else if (key == RIGHT || key == picker.canvas.settings.rightKeyA
                        || key == picker.canvas.settings.rightKeyB) {
                    picker.row = ((picker.row >= 25) ? 0 : (picker.row + 1));
                    picker.column = 0;
                } else if (key == UP || key == picker.canvas.settings.upKeyA
                        || key == picker.canvas.settings.upKeyB) {
                    // Columns wrap within the current row: UP on column 0 of a 4-letter row gives
                    // 3, and DOWN on column 3 gives 0.
                    picker.column = ((picker.column <= 0)
                            ? (picker.column + (picker.letters[picker.row].length - 1))
                            : (picker.column - 1));
                } else if (key == DOWN || key == picker.canvas.settings.downKeyA
                        || key == picker.canvas.settings.downKeyB) {
                    picker.column = ((picker.column >= picker.letters[picker.row].length - 1) ? 0
                            : (picker.column + 1));
                } else if (key == FIRE || key == picker.canvas.settings.selectKeyA
                        || key == picker.canvas.settings.selectKeyB) {
                    // The letter is stored on the midlet and the session is made the current
                    // Displayable, so the canvas stops receiving keys until something shows it
                    // again.
                    picker.canvas.midlet.pickedLetter = picker.letters[picker.row][picker.column];
                    final GameCanvas owner = picker.canvas;
                    owner.midlet.display.setCurrent(owner.session);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles a key in menu state 1 by menu.mode. Explicit cases cover modes that act on a few
     * keys, and the default case covers list, paged-text and pause modes by key: select, down, up,
     * #, then a separate * check.
     */
    private void menuKeyPressed(final int key) {
        final GameMenu menu = this.menuScreen;
        final GameConfig config = menu.canvas.settings;
        switch (menu.mode) {
            case -200: {
                if (key == FIRE || key == config.selectKeyA || key == config.selectKeyB) {
                    menu.setMode(-20);
                }
                break;
            }
            // Mode 1 is a two-way choice: select opens mode 10, while DOWN and UP move selection
            // between 0 and 1.
            case 1: {
                if (key == FIRE || key == config.selectKeyA || key == config.selectKeyB) {
                    menu.setMode(10);
                } else if (key == DOWN || key == config.downKeyA || key == config.downKeyB) {
                    if (selection == 0) {
                        // setScreenText has no text for mode 1, so this call only sets selection.
                        menu.canvas.setScreenText(menu.mode, 1);
                    }
                } else if ((key == UP || key == config.upKeyA || key == config.upKeyB) && selection == 1) {
                    menu.canvas.setScreenText(menu.mode, 0);
                }
                break;
            }
            case 2: {
                if (key == FIRE || key == config.selectKeyA || key == config.selectKeyB) {
                    menu.setMode(0);
                } else if (key == DOWN || key == config.downKeyA || key == config.downKeyB) {
                    if (selection == 0) {
                        menu.canvas.setScreenText(menu.mode, 1);
                    }
                } else if ((key == UP || key == config.upKeyA || key == config.upKeyB) && selection == 1) {
                    menu.canvas.setScreenText(menu.mode, 0);
                }
                break;
            }
            case 3: {
                if (key == KEY_POUND || key == config.rightSoftKeyA || key == config.rightSoftKeyB) {
                    menu.setMode(0);
                } else if (key == FIRE || key == config.selectKeyA || key == config.selectKeyB) {
                    menu.setMode(0);
                }
                break;
            }
            // In mode 4, # returns to the main list and * opens the please-wait screen (state 12).
            case 4: {
                if (key == KEY_POUND || key == config.rightSoftKeyA || key == config.rightSoftKeyB) {
                    menu.setMode(0);
                } else if (key == KEY_STAR || key == config.leftSoftKeyA || key == config.leftSoftKeyB) {
                    menu.canvas.state = 12;
                }
                break;
            }
            // Any key in mode 6 moves the menu to mode 66 and the canvas to state 6.
            case 6: {
                menu.setMode(66);
                menu.canvas.state = 6;
                break;
            }
            // Mode 7 repeats the result-screen choice: * opens the picker to submit the score, and
            // # saves it unsubmitted and returns to menu mode 0.
            case 7: {
                if (key == KEY_STAR || key == config.leftSoftKeyA || key == config.leftSoftKeyB) {
                    if (menu.canvas.picker == null) {
                        menu.canvas.picker = new Picker(menu.canvas);
                    }
                    if (menu.canvas.session == null) {
                        menu.canvas.session = new Session(menu.canvas.midlet);
                    }
                    selection = menu.canvas.game.score;
                    menu.canvas.session.setScore(true, selection);
                    menu.canvas.state = 10;
                } else if (key == KEY_POUND || key == config.rightSoftKeyA || key == config.rightSoftKeyB) {
                    if (menu.canvas.session == null) {
                        menu.canvas.session = new Session(menu.canvas.midlet);
                    }
                    selection = menu.canvas.game.score;
                    menu.canvas.session.setScore(false, selection);
                    menu.canvas.session.save();
                    menu.setMode(0);
                    menu.canvas.state = 1;
                }
                break;
            }
            default: {
                if (key == FIRE || key == config.selectKeyA || key == config.selectKeyB) {
                    switch (menu.mode) {
                        // In mode -20, cursor 0 returns to the main list. Any other cursor clears
                        // tick, sets selection to 1 and assigns mode -200 directly, not through
                        // setMode.
                        case -20:
                            switch (menu.cursor) {
                                case 0:
                                    menu.setMode(0);
                                    break;
                                default:
                                    menu.canvas.tick = 0;
                                    selection = 1;
                                    menu.mode = -200;
                                    break;
                            }
                            break;
                        // Main list by cursor: 0 opens mode 10, 1 mode 21, 2 toggles sound, 3 the
                        // score table, 4 mode 4, 5 mode 5, 6 stops sound and quits.
                        case 0:
                            switch (menu.cursor) {
                                case 0:
                                    menu.setMode(10);
                                    break;
                                case 1:
                                    menu.setMode(21);
                                    break;
                                case 2:
                                    config.toggleSound();
                                    break;
                                case 3:
                                    menu.setMode(3);
                                    break;
                                case 4:
                                    menu.setMode(4);
                                    break;
                                case 5:
                                    menu.setMode(5);
                                    break;
                                case 6:
                                    config.stopSound();
                                    menu.canvas.midlet.quit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                        case 21:
                            menu.setMode(0);
                            break;
                        // Select in mode 10 starts the game: sound stops, renderer resources are
                        // released, restart enters play and config.menuItems is cleared.
                        case 10:
                            selection = 0;
                            config.stopSound();
                            menu.canvas.view.release();
                            menu.canvas.restart();
                            config.menuItems = null;
                            System.out.println("game start...");
                            break;
                        case 30:
                            menu.canvas.state = 3;
                            selection = 0;
                            break;
                        // Mode 99 by cursor: 0 resumes play without a restart, 1 restarts, 2 frees
                        // caches and renderer resources and returns to menu mode 0, 3 quits.
                        case 99:
                            switch (menu.cursor) {
                                case 0:
                                    menu.canvas.state = 3;
                                    break;
                                case 1:
                                    menu.canvas.restart();
                                    break;
                                case 2:
                                    menu.canvas.clearCaches();
                                    menu.canvas.view.release();
                                    menu.canvas.menuScreen.setMode(0);
                                    menu.canvas.state = 1;
                                    break;
                                case 3:
                                    menu.canvas.midlet.quit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Modes 211 and 212 return to mode 21 on select.
                        case 211:
                        case 212:
                            menu.setMode(21);
                            break;
                        default:
                            break;
                    }
                } else if (key == DOWN || key == config.downKeyA || key == config.downKeyB) {
                    switch (menu.mode) {
                        case 0:
                        case 99:
                            menu.fadeState = 1;
                            // The cursor wraps: with 7 items, DOWN on index 6 gives 0.
                            menu.cursor = (menu.cursor + 1) % config.menuItems.length;
                            break;
                        case 5:
                        case 10:
                        case 21:
                            // selection rises while it is at most length / linesPerPage - 1, so 24
                            // lines at 8 per page allow pages 1 to 3.
                            if (selection <= menu.canvas.view.textLines.length / config.linesPerPage - 1) {
                                selection++;
                            }
                            System.out.println("55----55");
                            break;
                        case 30:
                            selection = 2;
                            break;
                        default:
                            break;
                    }
                } else if (key == UP || key == config.upKeyA || key == config.upKeyB) {
                    switch (menu.mode) {
                        case 0:
                        case 99:
                            menu.fadeState = 1;
                            // UP on index 0 gives -1, and adding the item count wraps it to the
                            // last index.
                            if (--menu.cursor < 0) {
                                menu.cursor += config.menuItems.length;
                            }
                            break;
                        case 5:
                        case 10:
                        case 21:
                            if (selection > 1) {
                                selection--;
                            }
                            System.out.println("5555");
                            break;
                        case 30:
                            selection = 1;
                            break;
                        default:
                            break;
                    }
                } else if (key == KEY_POUND || key == config.rightSoftKeyA || key == config.rightSoftKeyB) {
                    if (menu.mode != 5 && menu.mode != 21 && menu.mode != 3) {
                        if (menu.mode == 10) {
                            selection = 0;
                            config.stopSound();
                            menu.canvas.view.release();
                            menu.canvas.restart();
                            config.menuItems = null;
                            System.out.println("game start...");
                        }
                    } else {
                        menu.setMode(0);
                    }
                }
                // This check stands apart from the chain above, so * returns every default-handled
                // mode to mode 0, including mode 10, whose label shows BACK(*).
                if (key == KEY_STAR || key == config.leftSoftKeyA || key == config.leftSoftKeyB) {
                    menu.setMode(0);
                }
                break;
            }
        }
    }

    /**
     * Only play reacts to key releases; the model's keyReleased takes no key code.
     */
    public final void keyReleased(final int keyCode) {
        switch (state) {
            case 3: {
                this.playState.canvas.game.keyReleased();
                break;
            }
        }
    }

    /**
     * Draws backdrop at the top-left corner, so callers need it loaded.
     */
    public final void drawBackdrop(final Graphics graphics) {
        graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the renderer's text lines, or in mode 7 the text box, for a menu mode, and only while
     * the canvas is in state 1. selection is always updated, whatever the state and mode.
     */
    final void setScreenText(final int mode, final int selection) {
        switch (this.state) {
            case 1: {
                switch (mode) {
                    case 5: {
                        this.view.textLines = null;
                        this.view.textLines = new String[]{"ABOUT SAMPLEGAMES",
                                "DID YOU KNOW THAT BLOWFISH IS A",
                                "FATAL DELICACY? NOW EXPERIENCE",
                                "THE SAME HEART POUNDING BUT",
                                "YET DELICIOUSLY PREPARED MENU",
                                "OF GAMES",
                                "@WWW.SAMPLEGAMES.EXAMPLE. WHAT R",
                                "U WAITING FOR? GET HOOKED!"};
                        break;
                    }
                    case 10: {
                        this.view.textLines = null;
                        this.view.textLines = new String[]{"",
                                "As the Roman legions ",
                                "marched their way through",
                                "most of the civilized ",
                                "world, conquering and laying",
                                "waste to the land, it was ",
                                "only a small band of men ",
                                "known as 'The guardians of", "",
                                "the scepter' who stood in ",
                                "their way, fierce defenders", "of the Golden Scepter,",
                                "whose magical powers would", "make the Roman legions ",
                                "unstoppable. As a guardian",
                                "of the scepter, it is up", "",
                                "to you to stop the Roman", "legions...", "", "",
                                "", "", ""};
                        break;
                    }
                    case 4: {
                        this.view.textLines = null;
                        this.view.textLines = new String[]{"GLOBAL SCORECARD",
                                "RETRIEVAL OF GLOBAL",
                                "SCORECARD DEPENDS ON",
                                "CARRIER NETWORK AND",
                                "HANDSET COMPATIBILITY",
                                "", "", ""};
                        break;
                    }
                    case 21: {
                        this.view.textLines = null;
                        this.view.textLines = new String[]{"INSTRUCTIONS",
                                "Place the defence towers",
                                "at strategic locations",
                                "to avert the invasion.",
                                "Press key 1 to place",
                                "the towers. You can also",
                                "upgrade and move the",
                                "towers during the game.",
                                "INSTRUCTIONS",
                                "Select the tower and",
                                "press key 5 to upgrade,",
                                "sell or move the tower.",
                                "To let the battle ",
                                "commence, press key",
                                "7. Press 0 to ",
                                "activate the help menu."};
                        System.out.println("instricoution...");
                        break;
                    }
                    case 7: {
                        GameConfig.textBox.setText("SUBMIT YOUR SCORE TO COMPETE WITH GAMERS ALL AROUND THE GLOBE. (THIS FEATURE WILL DEPEND ON CARRIER NETWORKS AND HANDSET COMPATIBILITY)", 20);
                        break;
                    }
                }
            }
        }

        // The parameter shadows the static field, so the class name is needed to write the shared
        // value.
        GameCanvas.selection = selection;
    }

    /**
     * Leaves score entry: the canvas is set to state 1 with the menu reset to mode 0, and the
     * display switches to the midlet's home screen. A pending submitter is cancelled only if a
     * session exists. Both are then dropped with the picker and the score form.
     */
    public final void showMenu() {
        // Clears any score left in the shared slot by the submit path, since menu screens read it
        // as a page or a choice.
        GameCanvas.selection = 0;
        this.state = 1;
        if (this.menuScreen == null) {
            this.menuScreen = new GameMenu(this, 0);
        } else {
            this.menuScreen.setMode(0);
        }
        this.midlet.display.setCurrent(this.midlet.homeScreen);
        if (this.session != null && this.midlet.scoreSubmitter != null) {
            this.midlet.scoreSubmitter.cancel();
        }
        this.midlet.scoreSubmitter = null;
        this.session = null;
        this.picker = null;
        this.midlet.scoreForm = null;
        System.gc();
    }

    /**
     * Clears a 15 px black strip along the bottom, then draws the left label 2 px from the left
     * edge and the right label right-aligned 2 px from the right edge, both 11 px above the
     * bottom; an empty string leaves that side blank.
     */
    static void drawSoftKeys(final String leftLabel, final String rightLabel, final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, GameConfig.screenHeight - 15, GameConfig.screenWidth, 15);
        TextDraw.drawLeft(graphics, leftLabel, 2, GameConfig.screenHeight - 11, GameConfig.normalFont);
        TextDraw.drawRight(graphics, rightLabel, GameConfig.screenWidth - 2, GameConfig.screenHeight - 11, GameConfig.normalFont);
    }
}

/*
 * Drives play on a canvas that is hidden, so a frame advances only when the test calls paint.
 * Every test begins from the keys in setUp. It then presses and releases key codes and paints
 * frames, checking the canvas state, the model's state and phase, funds, score, warnings and
 * units.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import testsupport.Host;
import unnamed.GameModel;

/**
 * Play, started as a player starts it (Story, then start), through the real GameMidlet,
 * GameCanvas, PlayState, GameModel and GameRenderer. The test paints the frames itself.
 */
public class PlayTest {

    private GameCanvas canvas;
    private GameModel game;
    private Graphics g;

    @Before
    public void setUp() throws Exception {
        canvas = (GameCanvas) Host.current(Host.startAfresh(GameMidlet.class, "TopScores"));
        // An empty form replaces the canvas; the loop waits until isShown turns false.
        canvas.midlet.display.setCurrent(new Form(""));
        while (canvas.isShown()) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        g = Image.createImage(176, 208).getGraphics();
        canvas.state = 0;
        keys(new int[]{-5, -5, -5});
        // game is read only after the three selects have started play.
        game = canvas.game;
    }

    private void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            canvas.keyReleased(codes[i]);
        }
    }

    /** Paints frames until the play state is reached, and no more than max. */
    private void until(int state, int max) {
        // The state is checked before each paint, so no extra frame is painted once it is reached;
        // the assertion fails if max frames were too few.
        for (int i = 0; i < max && game.state != state; i++) {
            canvas.paint(g);
        }
        assertEquals(state, game.state);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    /** Title, banner, pan, then the build phase; key 1, select and select buy and place a tower on the cursor tile. */
    private void buildTower() {
        until(3, 300);
        keys(new int[]{49, -5, -5});
    }

    @Test
    public void aLevelStartsWithTitlePanAndBuildPhase() {
        assertEquals(3, canvas.state);
        // Model state 2 is the level title, and -4, 4 and 3 follow in that order; phase 1 is
        // building.
        assertEquals(2, game.state);
        assertEquals(1, game.levelNumber);
        until(-4, 40);
        until(4, 40);
        until(3, 120);
        assertEquals(1, game.phase);
        frames(2);
    }

    @Test
    public void buildBuysWhenTheVaultHoldsEnoughAndPlacesOnTheCursor() {
        buildTower();
        assertEquals(1, game.placedTowers);
        // Start funds of 2000 less the 800 tower price.
        assertEquals(2000 - 800, game.funds);
        assertEquals(1, game.phase);
        // A second purchase on the same cursor tile: 1200 remains, yet only a warning is raised
        // and no unit is added.
        keys(new int[]{49, -5});
        assertEquals(1, game.warning);
        assertEquals(1, game.units.size());
        // Within 36 frames the warning has cleared and the phase has moved on to 3.
        frames(36);
        assertEquals(0, game.warning);
        assertEquals(3, game.phase);
    }

    @Test
    public void aPlacedTowerIsUpgradedMovedAndSold() {
        buildTower();
        game.funds = 5000;
        keys(new int[]{-5, -5, -5});
        // The upgrade charged 1600, twice the 800 paid.
        assertEquals(5000 - 800 * 2, game.funds);
        keys(new int[]{48, -4, -5, -2, -2});
        game.funds = 9;
        // With 9 the step is refused and the phase stays at 4; with 3400 the same key charges 10.
        keys(new int[]{-5});
        assertEquals(4, game.phase);
        game.funds = 3400;
        keys(new int[]{-5});
        assertEquals(3400 - 5 * 2, game.funds);
        frames(20);
        keys(new int[]{-5, -4, -4, -5});
        // The sale pays half the price, 400, plus 20 for each of 3 + 1 + 1 + 1 = 6 levels, 120:
        // 3390 + 520 = 3910.
        assertEquals(3390 + 800 / 2 + 20 * (3 + 1 + 1 + 1), game.funds);
        frames(8);
        assertEquals(0, game.units.size());
    }

    @Test
    public void battleKillsPayAndTheLevelWonStartsTheNext() {
        until(3, 300);
        // -1, key 1 and two selects place a tower; 55 (KEY_NUM7) then starts the battle, phase 8.
        keys(new int[]{-1, 49, -5, -5, 55});
        assertEquals(8, game.phase);
        for (int i = 0; i < 1000 && game.score == 0; i++) {
            canvas.paint(g);
        }
        assertEquals(10, game.score);
        // The first kill pays 100 on top of the 1200 left after the tower.
        assertEquals(1200 + 100, game.funds);
        until(2, 1000);
        assertEquals(2, game.levelNumber);
    }

    @Test
    public void theBaseDestroyedEndsInTheResultAndGameOverScreens() {
        until(3, 300);
        // With no tower built, the wave reaches the base and the model ends in state 20.
        keys(new int[]{55});
        until(20, 2000);
        game.score = 120;
        keys(new int[]{-5});
        frames(1);
        assertEquals(11, canvas.state);
        frames(1);
        keys(new int[]{-7});
        assertEquals(1, canvas.state);
        // setUp emptied the store, so the 120 recorded on leaving with -7 is the best score.
        assertEquals(120, canvas.midlet.topScores[0]);
        game.score = 0;
        canvas.state = 11;
        // From state 11, -6 starts a new game at the level title instead.
        keys(new int[]{-6});
        assertEquals(3, canvas.state);
        assertEquals(2, game.state);
    }

    @Test
    public void inGameMenuPauseAndPauseMenu() {
        until(3, 300);
        // 48 (KEY_NUM0) opens the in-game menu, model state -2; its third entry pauses (-3) and
        // select resumes.
        keys(new int[]{48});
        assertEquals(-2, game.state);
        frames(1);
        keys(new int[]{-2, -2, -5});
        assertEquals(-3, game.state);
        frames(1);
        keys(new int[]{-5});
        assertEquals(3, game.state);
        keys(new int[]{48, -2, -5});
        frames(1);
        assertEquals(1, canvas.state);
        // Mode 99 is the menu opened from play; select there resumes the same level.
        assertEquals(99, canvas.menuScreen.mode);
        frames(1);
        keys(new int[]{-5});
        assertEquals(3, canvas.state);
        assertEquals(3, game.state);
        keys(new int[]{48, -2, -5});
        frames(1);
        keys(new int[]{-2, -5});
        assertEquals(3, canvas.state);
        // The second entry restarts the level at its title, state 2.
        assertEquals(2, game.state);
        until(3, 300);
        keys(new int[]{48, -2, -5});
        frames(1);
        keys(new int[]{-2, -2, -5});
        assertEquals(1, canvas.state);
        // The third entry quits to the plain main menu, mode 0, which still has seven items.
        assertEquals(0, canvas.menuScreen.mode);
        frames(1);
        assertTrue(canvas.settings.menuItems.length == 7);
    }
}

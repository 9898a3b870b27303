package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testsupport.Host;

/**
 * Game B's play path through the real GameScreen: a world from the main menu to its end. Apart
 * from the first test the game thread is not started; each test runs the loop's update itself.
 */
public class PlayTest {

    private static final int FIRE = Canvas.KEY_NUM5;

    /** Starts the MIDlet with no record stores; the screen waits at the sound prompt. */
    private static GameScreen start() throws Exception {
        // Static fields and record stores outlive a test in the same JVM, so both are reset here.
        // Deleting a store that does not exist throws, which is ignored.
        Host.setUp();
        String[] stores = {"A", "B", "C"};
        for (int i = 0; i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
            }
        }
        GameScreen.highestWorld = 0;
        return (GameScreen) Host.current(Host.start(GameMidlet.class));
    }

    /** Starts a world with the images loaded and plays until its intro message is closed. */
    private static GameScreen play(int world) throws Exception {
        GameScreen s = start();
        // The flag is static, so images load once per JVM.
        if (!GameScreen.assetsLoaded) {
            call(s, "loadAssets");
        }
        GameScreen.selectedWorld = world;
        call(s, "restartLevel");
        assertEquals(13, GameScreen.screenState);
        key(s, FIRE);
        assertEquals(5, GameScreen.screenState);
        tick(s, 2);
        // closeMessages returns at once unless state 23 or 24 has been reached, so the two frames
        // before it must run first.
        closeMessages(s);
        assertEquals(5, GameScreen.screenState);
        return s;
    }

    /**
     * Takes the first declared method whose name and argument count match, so overloads with the
     * same count can't be told apart; setAccessible lets the test reach private methods. Throws
     * NoSuchMethodException when none match.
     */
    private static Object call(GameScreen s, String name, Object... args) throws Exception {
        Method[] methods = GameScreen.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(s, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * No frame runs between press and release; an assert right after this call relies on the
     * screen acting in keyPressed itself.
     */
    private static void key(GameScreen s, int code) {
        s.keyPressed(code);
        s.keyReleased(code);
    }

    /**
     * Holds a key down for some frames and lets it go for one, as play reads keys once a frame. A
     * move repeats every five frames, so five frames move the cursor once.
     */
    private static void hold(GameScreen s, int code, int frames) throws Exception {
        s.keyPressed(code);
        tick(s, frames);
        // With the frame after the release, hold(s, key, 5) runs six frames in all.
        s.keyReleased(code);
        tick(s, 1);
    }

    /** Runs frames of the game loop for the states that the loop updates. */
    private static void tick(GameScreen s, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            // The state is read once, before the update, so a frame that changes the state is
            // still run by the old state's update.
            int state = GameScreen.screenState;
            if (state == 3) {
                call(s, "updateTransition");
            } else if (state == 14 || state == 15) {
                call(s, "updateGameEnd");
            } else {
                call(s, "updateState");
            }
        }
    }

    private static void tickUntil(GameScreen s, int state) throws Exception {
        // At most 100 frames, then the assert fails.
        for (int i = 0; i < 100 && GameScreen.screenState != state; i++) {
            tick(s, 1);
        }
        assertEquals(state, GameScreen.screenState);
    }

    /** Waits for the game thread to reach a state. */
    private static void waitFor(int state) throws InterruptedException {
        // At most about ten seconds (1000 x 10 ms) for the real game thread.
        for (int i = 0; i < 1000 && GameScreen.screenState != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, GameScreen.screenState);
    }

    /** Lets message panels slide in, closes them with fire, and lets them slide out. */
    private static void closeMessages(GameScreen s) throws Exception {
        // At most 300 frames, so a message that never closes fails the caller's assert instead of
        // hanging. Fire goes only to state 23; frames in state 24 just run.
        for (int i = 0; i < 300 && (GameScreen.screenState == 23 || GameScreen.screenState == 24); i++) {
            if (GameScreen.screenState == 23) {
                key(s, FIRE);
            }
            tick(s, 1);
        }
    }

    /** Draws the game screen as paint does on a landscape display (the test display is portrait). */
    private static void paint(GameScreen s) throws Exception {
        call(s, "drawScreen", Image.createImage(320, 240).getGraphics());
    }

    /** Counts the enemies released onto the map; with waiting ones too when all is set. */
    private static int enemies(boolean all) {
        int count = 0;
        for (int i = 0; i < GameScreen.unitX.length; i++) {
            // -1979 marks an empty slot. Without all, only slots whose delay has run out and whose
            // x is not negative count.
            if (GameScreen.unitX[i] != -1979 && (all || GameScreen.unitDelay[i] == 0 && GameScreen.unitX[i] >= 0)) {
                count++;
            }
        }
        return count;
    }

    private static void clearEnemies() {
        for (int i = 0; i < GameScreen.unitX.length; i++) {
            GameScreen.unitX[i] = -1979;
        }
    }

    /** Ends every wave at once, skipping the purchases, until the world's end message leads to this state. */
    private static void endWorld(GameScreen s, int level) throws Exception {
        // Stops once nextState is the wanted value, or after 300 frames.
        for (int i = 0; i < 300 && GameScreen.nextState != level; i++) {
            clearEnemies();
            tick(s, 1);
            closeMessages(s);
            // State 20 is the panel between waves; -6 leaves it without buying.
            if (GameScreen.screenState == 20) {
                key(s, -6);
                tickUntil(s, 5);
            }
        }
        assertEquals(level, GameScreen.nextState);
        closeMessages(s);
    }

    @Test
    public void newGameFromTheMenuPlaysWorldOne() throws Exception {
        GameScreen s = start();
        key(s, -6);
        Thread thread = s.gameThread;
        try {
            key(s, FIRE);
            waitFor(16);
            key(s, FIRE);
            waitFor(2);
            key(s, FIRE);
            assertEquals(13, GameScreen.screenState);
            assertEquals(0, GameScreen.selectedWorld);
            key(s, FIRE);
            waitFor(23);
            key(s, FIRE);
            waitFor(5);
            // Up to five seconds for the first enemy to be released.
            for (int i = 0; i < 500 && enemies(false) == 0; i++) {
                Thread.sleep(10);
            }
            assertTrue(enemies(false) > 0);
        } finally {
            // The test relies on the loop stopping once gameThread is null; join waits at most two
            // seconds so a thread that keeps running can't hang the test.
            s.gameThread = null;
            thread.join(2000);
        }
    }

    @Test
    public void buildPanelPaysForTowersAndNeedsPower() throws Exception {
        GameScreen s = play(0);
        assertEquals(200, GameScreen.gold);
        assertEquals(0, GameScreen.availablePower);
        // A gun tower needs power: its price stays unpaid and the panel shows why. Fire pressed
        // twice before a frame reads it opens the panel as once.
        s.keyPressed(FIRE);
        hold(s, FIRE, 1);
        tickUntil(s, 20);
        key(s, Canvas.KEY_NUM6);
        key(s, FIRE);
        assertEquals(21, GameScreen.screenState);
        paint(s);
        tickUntil(s, 20);
        assertEquals(200, GameScreen.gold);
        // The power plant needs none and gives 100.
        key(s, Canvas.KEY_NUM4);
        key(s, FIRE);
        tickUntil(s, 5);
        // The plant cost 200 - 150 = 50 gold.
        assertEquals(150, GameScreen.gold);
        assertEquals(100, GameScreen.availablePower);
        // Beside it a gun tower costs 20 gold and 10 power.
        hold(s, Canvas.KEY_NUM6, 5);
        hold(s, Canvas.KEY_NUM6, 5);
        hold(s, FIRE, 1);
        tickUntil(s, 20);
        key(s, Canvas.KEY_NUM6);
        paint(s);
        key(s, FIRE);
        tickUntil(s, 5);
        // 150 - 20 = 130 gold and 100 - 10 = 90 power.
        assertEquals(130, GameScreen.gold);
        assertEquals(90, GameScreen.availablePower);
        // Without the gold the panel stays open with its message.
        GameScreen.gold = 10;
        hold(s, Canvas.KEY_NUM6, 5);
        hold(s, Canvas.KEY_NUM6, 5);
        hold(s, FIRE, 1);
        tickUntil(s, 20);
        key(s, Canvas.KEY_NUM6);
        key(s, FIRE);
        assertEquals(21, GameScreen.screenState);
        assertEquals(10, GameScreen.gold);
    }

    @Test
    public void towerPanelUpgradesAndSells() throws Exception {
        GameScreen s = play(0);
        GameScreen.gold = 1000;
        hold(s, FIRE, 1);
        tickUntil(s, 20);
        key(s, FIRE);
        tickUntil(s, 5);
        // The slot of the power plant just built.
        int tower = GameScreen.selectedUnit;
        // Fire on the power plant opens its panel; right opens the upgrade, fire pays 100 - 50.
        hold(s, FIRE, 1);
        tickUntil(s, 20);
        assertEquals(3, GameScreen.panelMode);
        key(s, Canvas.KEY_NUM6);
        tickUntil(s, 20);
        assertEquals(1, GameScreen.panelMode);
        paint(s);
        key(s, FIRE);
        tickUntil(s, 5);
        assertEquals(1, GameScreen.turretLevel[tower]);
        // 1000 - 50 for the plant - 50 for the upgrade = 900.
        assertEquals(900, GameScreen.gold);
        assertEquals(190, GameScreen.availablePower);
        // Left on the panel shows the sale; fire refunds three quarters of the 100 paid for level 1.
        hold(s, FIRE, 1);
        tickUntil(s, 20);
        key(s, Canvas.KEY_NUM4);
        assertEquals(4, GameScreen.panelMode);
        key(s, FIRE);
        tickUntil(s, 5);
        // -1979 marks the sold tower's slot as empty.
        assertEquals(-1979, GameScreen.turretX[tower]);
        // 900 + 75 = 975.
        assertEquals(975, GameScreen.gold);
        assertEquals(0, GameScreen.availablePower);
        // '0' opens the info panel and closes it again.
        hold(s, Canvas.KEY_NUM0, 1);
        tickUntil(s, 20);
        assertEquals(5, GameScreen.panelMode);
        paint(s);
        key(s, Canvas.KEY_NUM0);
        tickUntil(s, 5);
    }

    @Test
    public void killsPayAndEscapesCostEnergy() throws Exception {
        GameScreen s = play(0);
        clearEnemies();
        // slot 0 is hit, slot 1 waits so that the wave does not end
        call(s, "spawnUnit", (byte) 2, (byte) 0, (byte) 0);
        call(s, "spawnUnit", (byte) 1, (byte) 0, (byte) 0);
        // A delay this long keeps slot 1 waiting for the rest of the test.
        GameScreen.unitDelay[1] = 100000;
        GameScreen.unitDelay[0] = 0;
        GameScreen.unitWaypoint[0] = 3;
        call(s, "damageUnit", 0, 5, 1);
        call(s, "damageUnit", 0, 2, 1000);
        // Type 2 pays 22 gold, and score 2 x (11 waypoints - 3 passed).
        assertEquals(222, GameScreen.gold);
        assertEquals(16, GameScreen.coins);
        assertEquals(1, enemies(true));
        // A type 3 that walks off the map takes 3 energy; in the slot of the slowed one it is not slowed.
        call(s, "spawnUnit", (byte) 3, (byte) 0, (byte) 0);
        assertEquals(0, GameScreen.unitSlowTimer[0]);
        GameScreen.unitDelay[0] = 0;
        GameScreen.unitFineY[0] = GameScreen.levelRows * 200;
        GameScreen.unitDirection[0] = 4;
        tick(s, 1);
        assertEquals(97, GameScreen.energy);
        // The waiting unit in slot 1 is still there, so the wave does not end.
        assertEquals(1, enemies(true));
        // At no energy the game is lost: its message, then back to the main menu without the save.
        GameScreen.energy = 0;
        tick(s, 1);
        assertEquals(15, GameScreen.nextState);
        tickUntil(s, 23);
        paint(s);
        closeMessages(s);
        tickUntil(s, 2);
        assertFalse(GameScreen.hasSavedGame);
    }

    @Test
    public void wavesEndWithPurchasesAndWorldsFollowOn() throws Exception {
        GameScreen s = play(0);
        // A message longer than its frame pages with down and up.
        GameScreen.textBuffer.setLength(0);
        for (int i = 0; i < 40; i++) {
            GameScreen.textBuffer.append("a story told at length ");
        }
        call(s, "showMessage", Boolean.TRUE, Boolean.FALSE);
        tickUntil(s, 23);
        assertTrue(s.pageCount > 1);
        key(s, Canvas.KEY_NUM8);
        assertEquals(1, s.currentPage);
        paint(s);
        key(s, Canvas.KEY_NUM2);
        assertEquals(0, s.currentPage);
        closeMessages(s);
        assertEquals(5, GameScreen.screenState);
        int waves = GameScreen.levelInWorld;
        GameScreen.gold = 1000;
        // One step below 15, the value the purchase reaches.
        GameScreen.tech = 14;
        // Waves end when no enemy is left; the next wave's message comes, then the purchase panel.
        for (int i = 0; i < 50 && GameScreen.screenState != 20; i++) {
            clearEnemies();
            tick(s, 1);
            closeMessages(s);
        }
        assertEquals(waves + 1, GameScreen.levelInWorld);
        assertEquals(2, GameScreen.panelMode);
        paint(s);
        // One step of tech for its price unlocks the third tower type, which a message tells.
        key(s, Canvas.KEY_NUM6);
        key(s, FIRE);
        assertEquals(15, GameScreen.tech);
        // The price is read after the purchase, so the check holds whatever techPrice is.
        assertEquals(1000 - GameScreen.techPrice, GameScreen.gold);
        assertTrue(GameScreen.levelUpFlag);
        // The last wave of world 1 opens world 2 and unlocks it in the world list.
        endWorld(s, 6);
        tickUntil(s, 13);
        assertFalse(GameScreen.levelUpFlag);
        assertEquals(1, GameScreen.selectedWorld);
        assertEquals(1, GameScreen.highestWorld);
        assertEquals(24, GameScreen.levelCols);
    }

    @Test
    public void theLastWorldWinsTheGame() throws Exception {
        GameScreen s = play(3);
        endWorld(s, 14);
        tickUntil(s, 2);
    }

    @Test
    public void pauseMenuResumesRestartsAndSavesForContinue() throws Exception {
        GameScreen s = play(0);
        // Resume
        key(s, -7);
        tickUntil(s, 17);
        key(s, FIRE);
        assertEquals(5, GameScreen.screenState);
        // Restart the world
        GameScreen.gold = 5;
        GameScreen.levelInWorld = 3;
        key(s, -7);
        tickUntil(s, 17);
        key(s, Canvas.KEY_NUM6);
        key(s, FIRE);
        assertEquals(13, GameScreen.screenState);
        assertEquals(200, GameScreen.gold);
        assertEquals(0, GameScreen.levelInWorld);
        key(s, FIRE);
        // Options, and back to the pause menu
        key(s, -7);
        tickUntil(s, 17);
        key(s, Canvas.KEY_NUM6);
        key(s, Canvas.KEY_NUM6);
        key(s, FIRE);
        tickUntil(s, 18);
        key(s, -7);
        tickUntil(s, 17);
        key(s, FIRE);
        assertEquals(5, GameScreen.screenState);
        // Save and quit with a power plant built, then Continue from the main menu
        hold(s, FIRE, 1);
        tickUntil(s, 20);
        key(s, FIRE);
        tickUntil(s, 5);
        GameScreen.gold = 321;
        key(s, -7);
        tickUntil(s, 17);
        key(s, Canvas.KEY_NUM4);
        key(s, FIRE);
        tickUntil(s, 2);
        assertTrue(GameScreen.hasSavedGame);
        assertEquals(0, GameScreen.menuSelection);
        // The save is the only place the values asserted below can come from.
        GameScreen.gold = 0;
        GameScreen.turretX[0] = -1979;
        GameScreen.resumeState = 0; // as at a fresh launch
        key(s, FIRE);
        assertEquals(13, GameScreen.screenState);
        assertEquals(5, GameScreen.resumeState);
        assertEquals(321, GameScreen.gold);
        // 100 again only if the plant came back from the save.
        assertEquals(100, GameScreen.availablePower);
        key(s, FIRE);
        assertEquals(5, GameScreen.screenState);
    }
}

/*
 * Drives Game B's GameScreen through the emulator. start can delete stores A, B and C, starts the
 * MIDlet and expects the sound prompt, state 19. Keys are pressed and released on the screen, and
 * screenState changes later, so waitFor polls that static field. Saved settings are read from
 * record 1 of store A. Clearing gameThread after each test lets the loop thread end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import testsupport.Host;

/** Drives Game B from the sound prompt to the main menu, the instructions, the options and exit. */
public class GameScreenTest {

    private MIDletAccess ma;
    private GameScreen screen;

    private void start(boolean freshStores) throws Exception {
        Host.setUp();
        // false keeps the saved settings, for the restart in the options test.
        if (freshStores) {
            String[] names = {"A", "B", "C"};
            for (int i = 0; i < names.length; i++) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                    // not there yet
                }
            }
        }
        ma = Host.start(GameMidlet.class);
        screen = (GameScreen) Host.current(ma);
        assertEquals(19, GameScreen.screenState);
    }

    @After
    public void stop() {
        if (screen != null) {
            // Nulling gameThread is also what exit does, after which the loop thread ends, as
            // exitEndsTheMidlet checks.
            screen.gameThread = null;
        }
    }

    private void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    private void waitFor(int state) throws InterruptedException {
        // Up to 1500 polls of 10 ms, about 15 seconds.
        for (int i = 0; i < 1500 && GameScreen.screenState != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, GameScreen.screenState);
    }

    private static byte[] settings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("A", false);
        // Record 1 of store A holds the settings; byte 2 follows the music choice.
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** Answers the prompt with sound on, skips both splashes (the images load) and waits for the main menu. */
    private void toMenu() throws Exception {
        start(true);
        // -6 answers with sound on; KEY_NUM5 skips each splash, states 1 then 16, to the menu,
        // state 2.
        key(-6);
        waitFor(1);
        key(Canvas.KEY_NUM5);
        waitFor(16);
        key(Canvas.KEY_NUM5);
        waitFor(2);
        assertTrue(GameScreen.assetsLoaded);
        assertEquals(1, GameScreen.menuSelection);
    }

    @Test
    public void soundPromptSavesTheChoiceAndStartsTheSplash() throws Exception {
        start(true);
        // -7 refuses sound: state 1 at once, the loop thread started, music off, and bytes 0 and 2
        // saved as 0.
        key(-7);
        assertEquals(1, GameScreen.screenState);
        assertNotNull(screen.gameThread);
        assertFalse(GameScreen.musicEnabled);
        byte[] saved = settings();
        assertEquals(0, saved[0]);
        assertEquals(0, saved[2]);
    }

    @Test
    public void instructionsArePagedAndBackReturnsToTheMenu() throws Exception {
        toMenu();
        // KEY_NUM6 moves the selection from 1 to 2, and KEY_NUM5 opens it, state 12.
        key(Canvas.KEY_NUM6);
        assertEquals(2, GameScreen.menuSelection);
        screen.paint(Image.createImage(320, 240).getGraphics());
        key(Canvas.KEY_NUM5);
        waitFor(12);
        assertTrue(screen.pageCount > 1);
        // KEY_NUM8 pages forward and KEY_NUM2 back.
        key(Canvas.KEY_NUM8);
        assertEquals(1, screen.currentPage);
        screen.paint(Image.createImage(320, 240).getGraphics());
        key(Canvas.KEY_NUM2);
        assertEquals(0, screen.currentPage);
        // -6 returns to the menu with the selection still on 2.
        key(-6);
        waitFor(2);
        assertEquals(2, GameScreen.menuSelection);
    }

    @Test
    public void optionsAreSavedRestoredAndKeptOverARestart() throws Exception {
        toMenu();
        // Selection 3 opens the options, state 9.
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        waitFor(9);
        // KEY_NUM8 then KEY_NUM6 switch music off, and -7 saves it with byte 2 at 0.
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM6);
        assertFalse(GameScreen.musicEnabled);
        key(-7);
        assertEquals(0, settings()[2]);
        waitFor(2);
        key(Canvas.KEY_NUM5);
        waitFor(9);
        // Music is toggled on but left with -6, which brings back the saved off.
        key(Canvas.KEY_NUM5);
        assertTrue(GameScreen.musicEnabled);
        key(-6);
        assertFalse(GameScreen.musicEnabled);
        waitFor(2);
        stop();
        // Set true before the restart, so a false afterwards can only come from store A.
        GameScreen.musicEnabled = true;
        start(false);
        assertFalse(GameScreen.musicEnabled);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu();
        // KEY_NUM4 from selection 1 wraps to 5, exit.
        key(Canvas.KEY_NUM4);
        assertEquals(5, GameScreen.menuSelection);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
        Thread thread = screen.gameThread;
        key(Canvas.KEY_NUM5);
        assertEquals(0, GameScreen.screenState);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
        assertNull(screen.gameThread);
        // The old thread must stop within a second once gameThread is null.
        thread.join(1000);
        assertFalse(thread.isAlive());
    }
}

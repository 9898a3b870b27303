/*
 * Covers Game A's start-up and menus on a hidden canvas. setUp prepares the emulator, replaces the
 * TopScores store with one record of five scores and starts the MIDlet. toMenu runs the loading
 * bar and the sound prompt, and choose walks the menu cursor to an entry and selects it. Tests
 * then check the canvas state, menu mode and cursor, settings, the music player and screen pixels.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import testsupport.Host;
import unnamed.GameConfig;

/** Game A from its start to the main menu and each menu entry, through the real MIDlet and canvas. */
public class ShellTest {

    private GameMidlet midlet;
    private GameCanvas canvas;
    private Image screen;
    private Graphics g;

    @Before
    public void setUp() throws Exception {
        // RecordStore needs the emulator in place, and Host.setUp keeps stores in memory for the
        // whole JVM.
        Host.setUp();
        screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        g = screen.getGraphics();
        try {
            RecordStore.deleteRecordStore("TopScores");
        } catch (Exception e) {
            // not there yet
        }
        // Five scores stored as the game stores them: one record of five ints, best first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            // Writes 500, 400, 300, 200 and 100.
            out.writeInt(500 - i * 100);
        }
        RecordStore store = RecordStore.openRecordStore("TopScores", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        // Closed before the MIDlet starts and reads it into topScores.
        store.closeRecordStore();
        MIDletAccess ma = Host.start(GameMidlet.class);
        canvas = (GameCanvas) Host.current(ma);
        midlet = canvas.midlet;
        // Hidden, as in PlayTest, so that only the test paints the canvas.
        midlet.display.setCurrent(new Form(""));
        while (canvas.isShown()) {
            Thread.sleep(10);
        }
    }

    /** Runs the loading bar to its end, answers the sound prompt with star and opens the menu. */
    private void toMenu() {
        // At most 300 frames of the loading bar, state -1.
        for (int i = 0; i < 300 && canvas.state == -1; i++) {
            canvas.paint(g);
        }
        // Star answers the sound prompt; select then leaves the intro for the menu.
        canvas.keyPressed(42);
        canvas.keyPressed(-5);
    }

    private void choose(int entry) {
        // -2 steps the cursor forward and wraps, so any valid index is reached; an index outside
        // the items would loop forever.
        while (canvas.menuScreen.cursor != entry) {
            canvas.keyPressed(-2);
        }
        canvas.keyPressed(-5);
        canvas.paint(g);
    }

    @Test
    public void loadingBarLeadsToSoundPromptAndIntro() {
        assertEquals(-1, canvas.state);
        boolean barDrawn = false;
        for (int i = 0; i < 300 && canvas.state == -1; i++) {
            canvas.paint(g);
            int[] px = new int[1];
            // Samples one pixel just inside the left end of a centred 100-pixel bar, 18 pixels
            // above the bottom; the mask drops alpha before comparing with pure red, and any frame
            // counts.
            screen.getRGB(px, 0, 1, (GameConfig.screenWidth - 100) / 2 + 1, GameConfig.screenHeight - 18, 1, 1);
            barDrawn |= (px[0] & 0xFFFFFF) == 0xFF0000;
        }
        assertTrue(barDrawn);
        assertEquals(-11, canvas.state);
        canvas.paint(g);
        // -6 on the prompt gives sound mode 1 and pound (35) gives mode 2, both ending in state 0.
        canvas.keyPressed(-6);
        assertEquals(0, canvas.state);
        assertEquals(1, canvas.settings.soundMode);
        canvas.state = -11;
        canvas.keyPressed(35);
        assertEquals(0, canvas.state);
        assertEquals(2, canvas.settings.soundMode);
        canvas.paint(g);
    }

    @Test
    public void menuHighlightFadesAndWrapsBothWays() {
        toMenu();
        assertEquals(1, canvas.state);
        assertEquals(7, canvas.settings.menuItems.length);
        canvas.paint(g);
        // -1 from the first entry wraps to the last, 6, and -2 from there wraps back to 0.
        canvas.keyPressed(-1);
        assertEquals(6, canvas.menuScreen.cursor);
        canvas.paint(g);
        canvas.paint(g);
        // Two paints after a move already lower the highlight's alpha below 255.
        assertTrue(canvas.menuScreen.alpha < 255);
        canvas.keyPressed(-2);
        assertEquals(0, canvas.menuScreen.cursor);
    }

    @Test
    public void storyPagesToItsLastLineAndGoesBack() {
        toMenu();
        choose(0);
        assertEquals(10, canvas.menuScreen.mode);
        for (int i = 0; i < 5; i++) {
            canvas.keyPressed(-2);
            canvas.paint(g);
        }
        int last = (GameCanvas.selection - 1) * canvas.settings.linesPerPage;
        assertTrue(last <= 18 && 18 < last + canvas.settings.linesPerPage); // "legions..."
        canvas.keyPressed(-1);
        assertEquals(2, GameCanvas.selection);
        canvas.keyPressed(-6);
        assertEquals(0, canvas.menuScreen.mode);
    }

    @Test
    public void poundOnTheStoryStartsPlayAndStopsTheMenuMusic() throws Exception {
        toMenu();
        // music is private, so the Player is taken from the canvas's GameConfig by reflection.
        Field music = GameConfig.class.getDeclaredField("music");
        music.setAccessible(true);
        Player player = (Player) music.get(canvas.settings);
        assertEquals(Player.STARTED, player.getState());
        choose(0);
        // Pound on the Story starts play, state 3, and the menu music is no longer started.
        canvas.keyPressed(35);
        assertEquals(3, canvas.state);
        assertTrue(player.getState() != Player.STARTED);
    }

    @Test
    public void instructionsHaveTwoPages() {
        toMenu();
        choose(1);
        assertEquals(21, canvas.menuScreen.mode);
        canvas.keyPressed(56);
        canvas.keyPressed(-2);
        canvas.paint(g);
        // After KEY_NUM8 and -2 the instructions show page 2; -7 returns to mode 0.
        assertEquals(2, GameCanvas.selection);
        canvas.keyPressed(-7);
        assertEquals(0, canvas.menuScreen.mode);
    }

    @Test
    public void soundEntrySwitchesSound() {
        toMenu();
        choose(2);
        // Once chosen, the entry is at mode 2 with the OFF label; KEY_NUM5 gives mode 1 and ON, so
        // the label follows the mode.
        assertEquals(2, canvas.settings.soundMode);
        assertEquals("SOUND: OFF", canvas.settings.menuItems[2]);
        canvas.keyPressed(53);
        assertEquals(1, canvas.settings.soundMode);
        assertEquals("SOUND: ON", canvas.settings.menuItems[2]);
    }

    @Test
    public void topScoresComeFromTheRecordStore() {
        // Read at start from the record written in setUp, best first and lowest last.
        assertEquals(500, midlet.topScores[0]);
        assertEquals(100, midlet.topScores[4]);
        toMenu();
        choose(3);
        assertEquals(3, canvas.menuScreen.mode);
        canvas.keyPressed(35);
        assertEquals(0, canvas.menuScreen.mode);
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() {
        toMenu();
        choose(5);
        assertEquals(5, canvas.menuScreen.mode);
        // Mode 5 fills view.textLines, and pound goes back.
        assertEquals("ABOUT SAMPLEGAMES", canvas.view.textLines[0]);
        canvas.keyPressed(35);
        assertEquals(0, canvas.menuScreen.mode);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // -1 from entry 0 wraps to the last entry, exit; selecting it removes the MIDlet's
        // context.
        canvas.keyPressed(-1);
        canvas.keyPressed(-5);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}

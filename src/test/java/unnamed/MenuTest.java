/*
 * Checks Game B's high scores. start deletes stores A, B and C when asked and starts the MIDlet.
 * waitFor polls either the current displayable's class or GameScreen.screenState. endGame sets a
 * score and runs the private end-of-game update. A qualifying score brings up the Menu for a name,
 * and the table is read back from store B, one record per rank.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;

import testsupport.Host;

/** Game B's high scores: the table from the main menu, and the name entry after a game. */
public class MenuTest {

    private MIDletAccess ma;
    private GameScreen screen;

    private void start(boolean freshStores) throws Exception {
        Host.setUp();
        for (int i = 0; freshStores && i < 3; i++) {
            try {
                // "ABC".substring yields A, B and C in turn; a missing store is ignored.
                RecordStore.deleteRecordStore("ABC".substring(i, i + 1));
            } catch (Exception e) {
            }
        }
        ma = Host.start(GameMidlet.class);
        screen = (GameScreen) Host.current(ma);
    }

    @After
    public void stop() {
        screen.gameThread = null;
    }

    private void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    private Displayable waitFor(Class type) throws InterruptedException {
        // Polls for up to about 15 seconds for a displayable of this class.
        for (int i = 0; i < 1500 && !type.isInstance(ma.getDisplayAccess().getCurrent()); i++) {
            Thread.sleep(10);
        }
        assertTrue(type.isInstance(ma.getDisplayAccess().getCurrent()));
        return ma.getDisplayAccess().getCurrent();
    }

    private void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 1500 && GameScreen.screenState != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, GameScreen.screenState);
    }

    /** Ends a game with this score through updateGameEnd, as the game loop does in state 14. */
    private void endGame(int score) throws Exception {
        GameScreen.coins = score;
        GameScreen.screenState = 14;
        // updateGameEnd is private, so it is reached by reflection.
        Method m = GameScreen.class.getDeclaredMethod("updateGameEnd");
        m.setAccessible(true);
        m.invoke(screen);
    }

    @Test
    public void highScoresShowTheFiveAndTheSoftKeyReturns() throws Exception {
        start(true);
        key(-6);
        // Past the prompt and both splashes, three KEY_NUM6 presses move to selection 4, the
        // high-score table.
        key(Canvas.KEY_NUM5);
        waitFor(16);
        key(Canvas.KEY_NUM5);
        waitFor(2);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        Menu menu = (Menu) waitFor(Menu.class);
        Image img = Image.createImage(320, 240);
        menu.paint(img.getGraphics());
        // The five rows alternate light and blue from the second: the 5000 row is the fourth.
        int[] rgb = new int[1];
        // A row is font height plus 6, the six-row block is centred, and top is the middle of its
        // first row. With a 14-pixel font, rowHeight is 20 and top = (240 - 120) / 2 + 10 = 70, so
        // the 5000 row is sampled at 70 + 60 + 2 = 132.
        int rowHeight = GameScreen.font.getHeight() + 6;
        int top = (240 - 6 * rowHeight) / 2 + rowHeight / 2;
        img.getRGB(rgb, 0, 1, 160, top + 3 * rowHeight + 2, 1, 1);
        assertEquals(0x649A9B, rgb[0] & 0xFFFFFF);
        img.getRGB(rgb, 0, 1, 160, top + 4 * rowHeight + 2, 1, 1);
        assertEquals(0x6B5138, rgb[0] & 0xFFFFFF);
        // -6 closes the table and returns to GameScreen at state 2 with the selection kept on 4.
        menu.keyPressed(-6);
        assertSame(screen, waitFor(GameScreen.class));
        waitFor(2);
        assertEquals(4, GameScreen.menuSelection);
    }

    @Test
    public void aQualifyingScoreIsStoredInOrderAndALowOneIsNot() throws Exception {
        start(true);
        // Music is off and the assets are loaded directly, so updateGameEnd runs without going
        // through the menu.
        GameScreen.musicEnabled = false;
        Method m = GameScreen.class.getDeclaredMethod("loadAssets");
        m.setAccessible(true);
        m.invoke(screen);
        // 1000 does not qualify: no Menu appears and store B is still not created.
        endGame(1000);
        assertFalse(ma.getDisplayAccess().getCurrent() instanceof Menu);
        try {
            RecordStore.openRecordStore("B", false);
            fail();
        } catch (RecordStoreNotFoundException e) {
        }

        // 17000 qualifies and opens the Menu for a name.
        endGame(17000);
        Menu menu = (Menu) waitFor(Menu.class);
        // These keys build the name stored as bm; -6 and -7, each followed by a paint, finish the
        // entry.
        menu.keyPressed(Canvas.KEY_NUM2);
        menu.keyPressed(Canvas.KEY_NUM2);
        menu.keyPressed(Canvas.KEY_NUM6);
        menu.keyPressed(Canvas.KEY_NUM9);
        menu.keyPressed(-6);
        menu.paint(Image.createImage(320, 240).getGraphics());
        menu.keyPressed(-7);
        menu.paint(Image.createImage(320, 240).getGraphics());
        RecordStore rs = RecordStore.openRecordStore("B", false);
        StringBuffer table = new StringBuffer();
        // Records are read by id from 1 upward, so the string is also the ranking.
        for (int id = 1; id <= rs.getNumRecords(); id++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            table.append(in.readUTF()).append(' ').append(in.readInt()).append(';');
        }
        rs.closeRecordStore();
        // 17000 goes in second, below 20000, and the list still holds five entries ending at 5000.
        assertEquals("pilot 20000;bm 17000;pilot 15000;pilot 10000;pilot 5000;", table.toString());

        menu.keyPressed(-6);
        assertSame(screen, waitFor(GameScreen.class));
        stop();
        // The restart keeps the stores, so the table comes back from store B into highScoreNames
        // and highScoreValues.
        start(false);
        assertEquals("bm", screen.highScoreNames.elementAt(1));
        assertEquals(new Integer(5000), screen.highScoreValues.elementAt(4));
    }
}

/*
 * Runs the game against a local HTTP score server. Each test starts the MIDlet on an empty
 * TopScores store and starts the server on port 0, reading back the port it got. It writes that
 * address into the emulator's JAD attributes before fetching the canvas. Tests seed the server
 * with plain GET requests, drive the canvas with key codes and the name-entry Session with its
 * commands, and check both the screens and what /top returns. Display changes arrive
 * asynchronously, so waitFor polls the current displayable.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;
import testsupport.Host;

/** Submitting a score and reading the global scorecard, against the score-server stand-in on localhost. */
public class OnlineTest {

    private HttpServer server;
    private String url;
    private MIDletAccess ma;
    private GameCanvas canvas;

    /**
     * Host.startAfresh runs Host.setUp, which creates the emulator whose JAD attributes are
     * patched below.
     */
    @Before
    public void setUp() throws Exception {
        ma = Host.startAfresh(GameMidlet.class, "TopScores");
        server = ScoreServer.start(0);
        // Built from the port the server reports, so it matches whatever port was bound.
        url = "http://localhost:" + server.getAddress().getPort();
        // What --propertiesjad gives the emulator: the MIDlet property that names the server.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((JadProperties) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("Score-URL", url);
        canvas = (GameCanvas) Host.current(ma);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server without waiting for running exchanges.
        server.stop(0);
    }

    private String get(String request) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token; an empty body has no token and gives "".
        Scanner in = new Scanner(new URL(url + request).openStream(), "UTF-8").useDelimiter("\\A");
        String body = in.hasNext() ? in.next() : "";
        in.close();
        return body;
    }

    @Test
    public void submitsAPickedNameAndShowsTheAnswer() throws Exception {
        get("/submit?name=ANN&score=900");
        // The ANN 900 seeded above makes the 150 submitted here rank second of two. State 11 is
        // the screen PlayTest reaches after a lost game, and star moves on to state 10.
        canvas.state = 11;
        canvas.game.score = 150;
        canvas.keyPressed(42);
        assertEquals(10, canvas.state);
        canvas.keyPressed(-4);
        canvas.keyPressed(-4);
        canvas.keyPressed(-5);
        Session session = canvas.session;
        assertSame(session, waitFor(session));
        // The commands, called directly rather than through softkeys, and the canvas keys build
        // the name the server later lists as Cc.
        session.commandAction(session.add, session);
        session.commandAction(session.pick, session);
        canvas.keyPressed(-2);
        canvas.keyPressed(-5);
        session.commandAction(session.add, session);
        session.commandAction(session.send, session);
        Form form = canvas.midlet.scoreForm;
        assertSame(form, waitFor(form));
        StringItem answer = (StringItem) form.get(0);
        // Polls for up to about two seconds while the status still reads SENDING, since the answer
        // comes later.
        for (int i = 0; i < 200 && answer.getText().startsWith("SENDING"); i++) {
            Thread.sleep(10);
        }
        assertEquals("SENT. RANK 2 OF 2", answer.getText());
        assertEquals("ANN 900\nCc 150\n", get("/top"));
        // The store started empty, so the 150 is also the best local score.
        assertEquals(150, canvas.midlet.topScores[0]);
        // The menu command on the form returns to the main menu, state 1, and shows the canvas
        // again.
        session.commandAction(session.menu, form);
        assertEquals(1, canvas.state);
        assertSame(canvas, waitFor(canvas));
    }

    @Test
    public void showsTheScorecardOrThatItCannotBeHad() throws Exception {
        get("/submit?name=ANN&score=100");
        get("/submit?name=BOB&score=300");
        String[] lines = scorecard();
        assertEquals("1. BOB 300", lines[1]);
        assertEquals("2. ANN 100", lines[2]);
        canvas.keyPressed(-5);
        assertEquals(1, canvas.state);
        // With the server gone, the same path must end in the unreachable message on the popup's
        // last line.
        server.stop(0);
        lines = scorecard();
        assertEquals("CANNOT BE REACHED", lines[lines.length - 1]);
    }

    /** Main menu, entry 4, star on the notice, then the waiting screen until the popup shows. */
    private String[] scorecard() throws Exception {
        // State 0 and select open the main menu; the cursor is then set straight to entry 4
        // instead of being walked there.
        canvas.state = 0;
        canvas.keyPressed(-5);
        canvas.menuScreen.cursor = 4;
        canvas.keyPressed(-5);
        assertEquals(4, canvas.menuScreen.mode);
        canvas.keyPressed(42);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Paints a 240 by 320 frame every 10 ms, for about three seconds at most, until the popup
        // state -4 is reached.
        for (int i = 0; i < 300 && canvas.state != -4; i++) {
            canvas.paint(g);
            Thread.sleep(10);
        }
        assertEquals(-4, canvas.state);
        return canvas.popup.lines;
    }

    /**
     * Returns whatever is current after about two seconds, so on a timeout assertSame reports the
     * displayable actually shown.
     */
    private Object waitFor(Object shown) throws InterruptedException {
        for (int i = 0; i < 200 && ma.getDisplayAccess().getCurrent() != shown; i++) {
            Thread.sleep(10);
        }
        return ma.getDisplayAccess().getCurrent();
    }
}

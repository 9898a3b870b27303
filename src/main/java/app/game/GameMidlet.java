/*
 * Builds the game once, on the first startApp: it reads the saved top scores, creates the config
 * and the full-screen canvas and keeps the canvas as homeScreen, which each later startApp shows
 * again. Pausing and destroying only stop the sound.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameConfig;

/**
 * The game's MIDlet: shows the canvas full screen, and keeps the five best scores (best first),
 * stored as five ints in the one record of the record store "TopScores".
 */
public final class GameMidlet extends MIDlet {

    public Display display;
    public Displayable homeScreen;
    public int[] topScores = new int[5];
    public char pickedLetter;
    public TimerTask scoreSubmitter;
    public Form scoreForm;
    private GameConfig config;

    protected void startApp() {
        // display is null only on the first start, so a resume after pauseApp reuses the canvas
        // and scores.
        if (display == null) {
            display = Display.getDisplay(this);
            try {
                RecordStore store = RecordStore.openRecordStore("TopScores", true);
                // An empty store leaves all five scores at 0; a record shorter than 20 bytes makes
                // readInt throw, and the scores read before it are kept.
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    for (int i = 0; i < 5; i++) {
                        topScores[i] = in.readInt();
                    }
                }
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println("no top scores: " + e);
            }
            config = new GameConfig();
            GameCanvas canvas = new GameCanvas(this, config);
            canvas.setFullScreenMode(true);
            homeScreen = canvas;
        }
        display.setCurrent(homeScreen);
    }

    protected void pauseApp() {
        config.stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        config.stopSound();
    }

    public void quit() {
        // The platform does not call destroyApp after notifyDestroyed, so the sound is stopped
        // here first.
        destroyApp(true);
        notifyDestroyed();
    }
}

package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen and shows it.
 */
public final class GameMidlet extends MIDlet {

    /** The running MIDlet, for Display.getDisplay. */
    public static GameMidlet midlet;
    /**
     * Same object as midlet; both are set in the constructor.
     */
    public static GameMidlet instance;
    /** Prints the instructions layout line by line. */
    public static boolean debugLog = false;
    /** Wraps panel messages by character instead of by word. */
    public static boolean charWrap = false;

    private GameScreen screen;

    public GameMidlet() {
        midlet = this;
        instance = this;
    }

    protected void startApp() {
        // Made once, so startApp after a pause shows the same screen again.
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exitGame() {
        // Relies on midlet, which is set when the MIDlet is constructed.
        midlet.notifyDestroyed();
    }
}

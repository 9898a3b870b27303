package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Settings of the game for the N60 handset profile: the 176x208 screen, the key codes, the text
 * font, the menu layout and the sound.
 */
public final class GameConfig {

    public static final String deviceModel = "N60";
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    /** Style rows of the text font: textColor white, highlightColor gold, then black; each with a black shadow. */
    public static final int textColor = 0;
    public static final int highlightColor = 1;
    public static BitmapFont normalFont;
    public static final TextBox textBox = new TextBox();

    static {
        try {
            // The row index is the style: 0 white, 1 gold, 2 black, each with a black shadow.
            // TextDraw.drawOutlined uses style 2.
            normalFont = BitmapFont.load("/t/text_N60.fnt",
                    new int[][]{{0xFFFFFF, 0}, {0xECA914, 0}, {0, 0}});
        } catch (IOException e) {
            System.out.println("no font: " + e);
        }
    }

    public String[] menuItems;
    public int menuX = screenWidth / 2;
    public int menuY = 50;
    public int softKeyOffset = 11;
    public int linesPerPage = 8;
    // mapKey already turns this handset's arrows, fire and soft keys into the canvas values; the
    // alternates are the keypad's 2/8/4/6 for the arrows. Zero is no key: no key sends code 0.
    public int selectKeyA;
    public int selectKeyB;
    public int leftSoftKeyA;
    public int leftSoftKeyB;
    public int rightSoftKeyA;
    public int rightSoftKeyB;
    /**
     * Keypad codes are the digits' characters: '2' is 50, '8' 56, '4' 52, '6' 54.
     */
    public int upKeyA = 50;
    public int upKeyB;
    public int downKeyA = 56;
    public int downKeyB;
    public int leftKeyA = 52;
    public int leftKeyB;
    public int rightKeyA = 54;
    public int rightKeyB;
    /** 1 sound on, 2 sound off. */
    public int soundMode = 2;
    private Player music;

    /** Loads "/path.png"; a missing image is reported and gives null. */
    public static Image loadImage(String path) {
        try {
            // "/m/item" loads "/m/item.png".
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    /**
     * Turns a raw key code into the value the canvas tests: 1 up, 6 down, 2 left, 5 right, 8 select
     * (the arrows, fire and keypad 5), 42 star and 35 pound (also the left and right soft keys).
     * Every other key keeps its code, so the digits stay apart (0 is 48, 1 is 49, 7 is 55).
     */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            // The results are the Canvas game actions UP 1, DOWN 6, LEFT 2, RIGHT 5 and FIRE 8, so
            // Canvas.UP tests work on them. 42 and 35 are the '*' and '#' characters.
            case -1:
                return 1;
            case -2:
                return 6;
            case -3:
                return 2;
            case -4:
                return 5;
            case -5:
            // Keypad 5, code 53, selects like fire.
            case 53:
                return 8;
            case -6:
                return 42;
            case -7:
                return 35;
            default:
                return keyCode;
        }
    }

    /** Creates the menu music player. Where the handset has no sound device there is none. */
    public void initSound() {
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/snd/menu.mid"), "audio/midi");
            // A loop count of -1 repeats the music until it is stopped.
            music.setLoopCount(-1);
        } catch (Exception e) {
            System.out.println("no sound: " + e);
            music = null;
        }
    }

    /** Reads and prefetches the music so it starts without delay. */
    public void loadSounds() {
        try {
            if (music != null) {
                music.prefetch();
            }
        } catch (Exception e) {
            System.out.println("no sound: " + e);
            music = null;
        }
    }

    public void playMenuMusic() {
        try {
            // With sound off this starts nothing, even when a player exists.
            if (music != null && soundMode == 1) {
                music.start();
            }
        } catch (Exception e) {
            System.out.println("no sound: " + e);
        }
    }

    public void stopSound() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            System.out.println("no sound: " + e);
        }
    }

    /** Main-menu entry 2: switches the sound and its menu label between on and off. */
    public void toggleSound() {
        if (soundMode == 1) {
            soundMode = 2;
            stopSound();
        } else {
            soundMode = 1;
            // The player is made on the first switch-on. If creation failed, music is null again
            // and the next switch-on retries.
            if (music == null) {
                initSound();
                loadSounds();
            }
            playMenuMusic();
        }
        // Index 2 is the sound entry of the main list, so its label changes in place.
        menuItems[2] = soundLabel();
    }

    /** The label of main-menu entry 2 for the current sound mode. */
    public String soundLabel() {
        return soundMode == 1 ? "SOUND: ON" : "SOUND: OFF";
    }
}

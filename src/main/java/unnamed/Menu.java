package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The high-score table and name entry, drawn through GameScreen's public callbacks.
 */
public class Menu extends Canvas {

    public int labelY;
    public int textColor;
    public int highlightColor;
    public int infoX;
    public int infoY;
    public int infoWidth;
    public int infoColor;

    private GameScreen screen;
    private Font font;
    private int score = -1;

    public Menu(String title, GameScreen screen, Font font, int okKey, int backKey, int mode,
            int x, int y, int width, int height, int screenWidth, int screenHeight) {
        this.screen = screen;
        this.font = font;
        setFullScreenMode(true);
    }

    public void setLabelX(int x) {
    }

    public void setLabelY(int y) {
        labelY = y;
    }

    public void setValueX(int x) {
    }

    public void setValueY(int y) {
    }

    public boolean acceptsScore(int value) {
        return false;
    }

    public void setScore(int value) {
        score = value;
    }

    public void start() {
        repaint();
    }

    protected void paint(Graphics g) {
        screen.paintDialog(g);
    }

    protected void keyPressed(int key) {
        screen.showScreen();
    }
}

package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameConfig;

/**
 * The global scorecard, or the reason it could not be had, drawn over the backdrop (canvas state
 * -4). Up and down scroll the lines; select, handled by the canvas, closes it.
 */
final class Popup {

    /**
     * Written by the WaitTask thread after the lines are in place and read by the painting thread,
     * hence volatile.
     */
    volatile boolean ready;
    final String[] lines;
    private int top;

    Popup(final String[] lines) {
        this.lines = lines;
    }

    void paint(final Graphics graphics) {
        // Lines sit 14 pixels apart from y 30 while above screenHeight - 30. On the 208-pixel
        // screen that is 11 lines, y 30 to 170.
        for (int i = top, y = 30; i < lines.length && y < GameConfig.screenHeight - 30; i++, y += 14) {
            TextDraw.drawCentered(graphics, lines[i], GameConfig.screenWidth / 2, y, GameConfig.normalFont);
        }
        TextDraw.drawCentered(graphics, "5: MENU", GameConfig.screenWidth / 2, GameConfig.screenHeight - 20, GameConfig.normalFont);
    }

    void keyPressed(final int key) {
        if (key == Canvas.UP && top > 0) {
            top--;
        } else if (key == Canvas.DOWN && top < lines.length - 1) {
            top++;
        }
    }
}

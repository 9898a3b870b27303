package app.game;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/** Timer task that repaints a canvas and waits until the paint is done. */
final class RepaintTask extends TimerTask {

    private final Canvas canvas;
    private final Canvas owner;

    RepaintTask(Canvas canvas, Canvas owner) {
        this.canvas = canvas;
        this.owner = owner;
    }

    public void run() {
        canvas.repaint();
        // Blocks until the queued paint is done, so the timer thread waits for each frame to be
        // drawn.
        owner.serviceRepaints();
    }
}

package app.game;

import unnamed.GameConfig;
import unnamed.GameModel;

/**
 * Joins the canvas and the play: starts a game, steps it once a frame and hands the canvas over
 * to its game-over screen (11) or its pause menu (mode 99) when the play asks for them.
 */
final class PlayState {

    final GameCanvas canvas;

    PlayState(GameCanvas canvas) {
        this.canvas = canvas;
        reset();
    }

    /** A new game, for the first start and every replay. */
    void reset() {
        canvas.game.newGame();
    }

    void update() {
        final GameModel game = canvas.game;
        game.step();
        // The request is read after the step that set it and cleared below, so each hand-over
        // happens once.
        if (game.nextScreen == 99) {
            canvas.menuScreen.setMode(99);
            canvas.state = 1;
        } else if (game.nextScreen == 11) {
            canvas.backdrop = GameConfig.loadImage("/mbg");
            canvas.state = 11;
        }
        game.nextScreen = 0;
    }
}

package app.game;

import javax.microedition.lcdui.Graphics;

import unnamed.GameConfig;

/**
 * Letter picker for the name sent with a score (canvas state 10). Left and right step through the
 * 26 rows, one per letter; up and down step through a row's forms (capital, small).
 */
final class Picker {

    final GameCanvas canvas;
    int row;
    int column;
    final char[][] letters = new char[26][];

    Picker(final GameCanvas canvas) {
        this.canvas = canvas;
        for (int i = 0; i < 26; i++) {
            // Column 0 is the capital and column 1 the small letter, so column stays 0 or 1.
            letters[i] = new char[]{(char) ('A' + i), (char) ('a' + i)};
        }
    }

    /** Shows the letter under the cursor between its neighbours in the alphabet. */
    void draw(final Graphics graphics) {
        final int y = GameConfig.screenHeight / 2;
        TextDraw.drawCentered(graphics, "PICK A LETTER", GameConfig.screenWidth / 2, y - 40, GameConfig.normalFont);
        // (row + 25) % 26 is the row before, wrapping, so at A the left neighbour is Z and at Z
        // the right one is A. Neighbours always show as capitals.
        TextDraw.drawCentered(graphics, String.valueOf(letters[(row + 25) % 26][0]), GameConfig.screenWidth / 2 - 30, y,
                GameConfig.normalFont);
        TextDraw.drawCentered(graphics, "[" + letters[row][column] + "]", GameConfig.screenWidth / 2, y,
                GameConfig.normalFont);
        TextDraw.drawCentered(graphics, String.valueOf(letters[(row + 1) % 26][0]), GameConfig.screenWidth / 2 + 30, y,
                GameConfig.normalFont);
        TextDraw.drawCentered(graphics, "5: SELECT", GameConfig.screenWidth / 2, y + 40, GameConfig.normalFont);
    }
}

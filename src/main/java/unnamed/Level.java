package unnamed;

/**
 * The level data, one map for every level, and the in-game menu.
 */
public final class Level {

    /** Corners of the enemies' path, {row, col}, from the entry to the base tile (15, 13). */
    private static final int[][] CORNERS = {{0, 2}, {6, 2}, {6, 9}, {11, 9}, {11, 13}, {15, 13}};
    /** Trees: tiles with an overhang, {row, col}. */
    private static final int[][] TREES = {{1, 12}, {3, 6}, {8, 13}, {9, 4}, {13, 2}, {14, 7}, {2, 14}};
    /**
     * The waves of each level: one row per enemy, {frames after the battle starts, 0 horse or 1
     * man, kind 1..4 in the enemy frame set}.
     */
    static final int[][][] WAVES = {
        {{0, 1, 1}, {40, 1, 1}, {80, 1, 2}, {260, 0, 3}, {300, 1, 1}, {340, 0, 3}},
        {{0, 1, 1}, {30, 1, 2}, {60, 0, 3}, {90, 1, 1}, {280, 0, 3}, {310, 1, 2}, {340, 0, 4}, {370, 1, 1}},
        {{0, 0, 4}, {25, 1, 1}, {50, 1, 2}, {75, 0, 3}, {250, 0, 4}, {275, 1, 2}, {300, 1, 1}, {325, 0, 3},
            {350, 0, 4}, {375, 1, 2}}
    };

    private final GameModel game;
    /** Items of the in-game menu (state -2). */
    String[] menuItems;
    /** The tiles of the path, {row, col}, one step apart. */
    int[][] path;

    Level(GameModel game) {
        this.game = game;
    }

    /** Leaves the in-game menu for the given play state. */
    void loadStage(int stage) {
        game.state = stage;
    }

    /** Fills the model's grids: grass, the trees, the path (2) and the terrain along the far edges. */
    void loadMap() {
        // The array length is one tile plus the Manhattan distance between each pair of corners:
        // 6+7+5+4+4+1 = 27 tiles for CORNERS.
        int length = 1;
        for (int i = 1; i < CORNERS.length; ++i) {
            length += Math.abs(CORNERS[i][0] - CORNERS[i - 1][0]) + Math.abs(CORNERS[i][1] - CORNERS[i - 1][1]);
        }
        path = new int[length][];
        int row = CORNERS[0][0];
        int col = CORNERS[0][1];
        path[0] = new int[]{row, col};
        int n = 1;
        // sign() steps both axes at once, so consecutive corners must share a row or a column.
        // Otherwise the walk goes diagonally and fills fewer entries than length counted.
        for (int i = 1; i < CORNERS.length; ++i) {
            while (row != CORNERS[i][0] || col != CORNERS[i][1]) {
                row += sign(CORNERS[i][0] - row);
                col += sign(CORNERS[i][1] - col);
                path[n++] = new int[]{row, col};
            }
        }
        // The grids are taken to be 16 by 16. Every tile starts as grass (1), and row 0 and column
        // 0 get terrain kinds cycling 1..5.
        for (int r = 0; r < 16; ++r) {
            for (int c = 0; c < 16; ++c) {
                game.overlayTypes[r][c] = 1;
            }
            game.tileTypes[r][0] = 1 + r % 5;
            game.tileTypes[0][r] = 1 + r % 5;
        }
        for (int i = 0; i < TREES.length; ++i) {
            game.overlayTypes[TREES[i][0]][TREES[i][1]] = 6;
        }
        // The path is written after the trees, so a path tile ends as 2 even if a tree is listed
        // on it.
        for (int i = 0; i < path.length; ++i) {
            game.overlayTypes[path[i][0]][path[i][1]] = 2;
        }
    }

    private static int sign(int n) {
        return n > 0 ? 1 : n < 0 ? -1 : 0;
    }
}

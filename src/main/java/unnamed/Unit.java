package unnamed;

/**
 * One thing on the map: a tower, an enemy, the cursor (camera) or the defended base.
 */
public final class Unit {

    /** Tile of a tower, an enemy or the cursor. */
    int row, col;
    /** Camera offset (cursor), pixel offset of a moving tower, pixel position of an enemy. */
    int offsetX, offsetY;
    /** Tower kind 10, 11 or 12; for an enemy 0 (horse shadow) or 1. */
    int type;
    int state;
    int frame;
    int health;
    /** Range in tiles. */
    int range;
    /** On an enemy, 2 picks the first enemy frame set. */
    int cellRow, cellCol;
    /** Row of the enemy in the spawn table. */
    int spawnIndex;
    /** Index of the enemy a tower aims at, -1 for none. */
    int targetId = -1;
    /** slots[0]: shot x, shot y, shot stage (1 flying, 2 impact), impact x, impact y. */
    int[][] slots = new int[1][5];
    /** Price paid for a tower; upgrade and sale prices follow from it. */
    int pricePaid;
    int powerLevel, rangeLevel, rateLevel, speedLevel;
    /** Steps walked along the path (enemy), frames to the next shot (tower). */
    int step;
}

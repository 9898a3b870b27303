package unnamed;

import java.util.Random;
import java.util.Vector;

import app.game.GameCanvas;

/**
 * The play GameRenderer draws: the map, the towers, the enemies, the base and the counters.
 * States: 2 level title, -4 full-screen image, 4 intro pan, 3 build, 5 battle, -2 in-game menu,
 * -3 pause, 20 result. Build phases: 1 idle (8 in battle), 3 select tower, 2 place, 10 tower box,
 * 5 upgrade list, 4 move.
 */
public final class GameModel {

    private static final Random RANDOM = new Random();
    /** Key values from GameConfig.mapKey. */
    private static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 8, KEY0 = 48, KEY1 = 49, KEY7 = 55;
    /** Funds at the start of a game, the base's health, an enemy's damage to it and a kill's pay. */
    static final int START_FUNDS = 2000, BASE_HEALTH = 500, BASE_DAMAGE = 100, KILL_FUNDS = 100;
    /** Frames an enemy takes from one path tile to the next. */
    static final int TILE_FRAMES = 8;

    public GameConfig config;
    private GameRenderer renderer;
    private GameCanvas canvas;
    public int score;
    public int state;
    public int phase;
    public int screenMode;
    public Level level = new Level(this);
    public int menuIndex;
    /** Level number. */
    public int levelNumber;
    /** Enemies of the level still alive. */
    public int enemiesLeft;
    public int funds;
    /**
     * The map is 16 by 16 tiles, so the cursor keeps row and col within 0..15.
     */
    public int[][] tileTypes = new int[16][16];
    public int[][] overlayTypes = new int[16][16];
    /** The cursor tile and the camera offset that puts it under the marker. */
    public Unit cursorUnit = new Unit();
    /** The defended base at tile (15, 13). */
    public Unit base = new Unit();
    /** Towers; those at index < placedTowers are placed, the one at placedTowers is being placed. */
    public Vector units = new Vector();
    public int placedTowers;
    /** The tower in the dialogs, -1 for none. */
    public int selectedUnit = -1;
    public int selectedOption;
    public boolean showRange;
    /** Tile a moving tower starts from. */
    public int targetRow, targetCol;
    public int pendingCost;
    /** 1 shows "Not enough money in vault". */
    public int warning;
    public int towerCount0, towerCount1, towerCount2;
    /** Rows of {1 tower or 2 enemy, index, depth}. */
    public int[][] drawOrder = new int[0][3];
    public Unit[] enemies;
    public int scrollX, scrollY;
    public int[][] spawnTable;
    /** The canvas screen the play hands over to (11 game over, 99 pause menu), 0 for none. */
    public int nextScreen;
    /** Frames spent in the current state. */
    private int timer;
    private int heldKey, heldFrames;

    public void setRenderer(GameRenderer renderer) {
        this.renderer = renderer;
    }

    public void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
    }

    static int random(int n) {
        return RANDOM.nextInt(n);
    }

    /** A new game: level 1, the start funds, no towers. */
    public void newGame() {
        renderer.loadImages();
        scrollX = GameConfig.screenWidth / 2;
        scrollY = renderer.tileHeight;
        levelNumber = 1;
        funds = START_FUNDS;
        score = 0;
        units.removeAllElements();
        placedTowers = 0;
        towerCount0 = towerCount1 = towerCount2 = 0;
        base.health = BASE_HEALTH;
        level.loadMap();
        startLevel();
    }

    /** Shows the title of the current level and sets its waves up. */
    private void startLevel() {
        // Level n uses WAVES[n - 1], with one row {spawn frame, enemy type} per enemy.
        spawnTable = Level.WAVES[levelNumber - 1];
        enemies = new Unit[spawnTable.length];
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i] = new Unit();
            enemies[i].spawnIndex = i;
            enemies[i].type = spawnTable[i][1];
            enemies[i].cellRow = 2;
        }
        enemiesLeft = enemies.length;
        // a tower still being placed is dropped with its dialog
        units.setSize(placedTowers);
        for (int i = 0; i < units.size(); ++i) {
            Unit tower = (Unit) units.elementAt(i);
            // Towers lose their target, their shot in flight and the shot state in slots[0][2] (0
            // none, 1 flying, 2 hit).
            tower.targetId = -1;
            tower.frame = 0;
            tower.slots[0][2] = 0;
        }
        base.state = 3;
        phase = 1;
        selectedUnit = -1;
        showRange = false;
        warning = 0;
        cursorUnit.row = 8;
        cursorUnit.col = 8;
        // Key 0 moves nothing; this only places the camera on the reset cursor at (8, 8).
        moveCursor(0);
        renderer.loadTitle();
        setState(2);
    }

    private void setState(int state) {
        this.state = state;
        timer = 0;
    }

    /** One frame of play, after the frame is drawn. */
    public void step() {
        ++timer;
        // A held direction moves again on the third step after the press, then every step.
        if (heldKey != 0 && ++heldFrames > 2) {
            moveCursor(heldKey);
        }
        if (base.state != -100) {
            // The base cycles frames 0..3 until destroyed; from then on stepBattle counts its
            // frame.
            base.frame = (base.frame + 1) % 4;
        }
        switch (state) {
            case 2:
                // The title holds for 21 steps, as does the full-screen image after it.
                if (timer > 20) {
                    // The second argument repeats every four levels: it is 0 for both level 1 and
                    // level 5.
                    renderer.loadEnemyImages(levelNumber, (levelNumber - 1) % 4);
                    renderer.unloadTitle();
                    renderer.loadDigitImages();
                    renderer.loadBackground(0);
                    setState(-4);
                }
                break;
            case -4:
                if (timer > 20) {
                    renderer.clearBackground();
                    setState(4);
                }
                break;
            case 3:
                // In build, towers only finish moves and sales; shoot runs only in battle (state
                // 5).
                stepTowers();
                break;
            case 5:
                stepBattle();
                break;
        }
        sortDrawOrder();
    }

    private void stepBattle() {
        if (base.state == -100) {
            // The destroyed base plays 7 steps, then the result screen shows the loss.
            if (++base.frame > 6) {
                endGame(0);
            }
            return;
        }
        for (int i = 0; i < enemies.length; ++i) {
            Unit enemy = enemies[i];
            switch (enemy.state) {
                case 0:
                    // timer restarts when key 7 sets state 5, so spawn frames count from the start
                    // of the battle.
                    if (timer >= spawnTable[i][0]) {
                        enemy.state = 1;
                        // Health scales with the level: 900 at level 3, which is nine hits from a
                        // power 2 tower (100 each).
                        enemy.health = 300 * levelNumber;
                        walk(enemy);
                    }
                    break;
                case 1:
                case 2:
                    ++enemy.step;
                    enemy.frame = (enemy.frame + 1) % 6;
                    // An enemy walks while its tile index is below the last path tile, so on a
                    // 10-tile path it reaches the base at step 72.
                    if (enemy.step / TILE_FRAMES < level.path.length - 1) {
                        walk(enemy);
                    } else {
                        enemy.state = -201;
                        enemy.frame = 0;
                        --enemiesLeft;
                        // Each arrival costs 100 of the base's 500 health, so the fifth arrival
                        // destroys it.
                        base.health -= BASE_DAMAGE;
                    }
                    break;
                case -200:
                case -201:
                    // Dying and arriving animate for three steps, then state -1 takes the enemy
                    // out of play.
                    if (++enemy.frame > 2) {
                        enemy.state = -1;
                    }
                    break;
            }
        }
        stepTowers();
        // This is checked after the towers, so a base at 0 loses even if the same step killed the
        // last enemy.
        if (base.health <= 0) {
            base.health = 0;
            base.state = -100;
            base.frame = 0;
        } else if (enemiesLeft == 0) {
            // Funds, towers and score carry into the next level; after the last level the game is
            // won.
            if (++levelNumber > Level.WAVES.length) {
                endGame(1);
            } else {
                startLevel();
            }
        }
    }

    /** Puts an enemy at its place on the path, in map pixels. */
    private void walk(Unit enemy) {
        int[] from = level.path[enemy.step / TILE_FRAMES];
        int[] to = level.path[enemy.step / TILE_FRAMES + 1];
        int t = enemy.step % TILE_FRAMES;
        // Path entries are {row, col}. Screen x follows col - row and y follows row + col, blended
        // over the 8 frames. With tile width 16, from (2, 3) to (2, 4) at t 4: (1*4 + 2*4)*16/8 =
        // 24, halfway between 16 and 32.
        enemy.offsetX = ((from[1] - from[0]) * (TILE_FRAMES - t) + (to[1] - to[0]) * t)
                * renderer.tileWidth / TILE_FRAMES;
        enemy.offsetY = ((from[0] + from[1]) * (TILE_FRAMES - t) + (to[0] + to[1]) * t)
                * renderer.tileHeight / TILE_FRAMES;
        // The enemy's tile switches to the next one at t 4, halfway, for range checks.
        enemy.row = t < TILE_FRAMES / 2 ? from[0] : to[0];
        enemy.col = t < TILE_FRAMES / 2 ? from[1] : to[1];
    }

    /** Result screen: n 1 all levels won, 0 base destroyed. */
    private void endGame(int n) {
        renderer.loadGameOver(n);
        if (n == 0) {
            renderer.loadGoImage();
        }
        setState(20);
    }

    private void stepTowers() {
        for (int i = 0; i < units.size(); ++i) {
            Unit tower = (Unit) units.elementAt(i);
            if (tower.state == 4) {
                // A sold tower animates for 7 steps before removal. i and selectedUnit step back
                // because later indices shift down.
                if (++tower.frame > 6) {
                    units.removeElementAt(i);
                    --placedTowers;
                    if (selectedUnit > i) {
                        --selectedUnit;
                    }
                    --i;
                }
            } else if (tower.state == 2) {
                // A moving tower closes its pixel offset by up to 2*speed across and speed down
                // each step, ending exactly at 0.
                tower.offsetX -= approach(tower.offsetX, 2 * tower.speedLevel);
                tower.offsetY -= approach(tower.offsetY, tower.speedLevel);
                if (tower.offsetX == 0 && tower.offsetY == 0) {
                    tower.state = 1;
                }
            } else if (state == 5 && tower.state == 1) {
                shoot(tower);
            }
        }
    }

    /** The part of offset, at most speed, to take off it on the way to 0. */
    private static int approach(int offset, int speed) {
        // Clamps offset to [-speed, speed]: offset 5 with speed 2 gives 2 and offset -1 gives -1,
        // so the last step lands on 0.
        return Math.max(-speed, Math.min(speed, offset));
    }

    /** Aims at the enemy furthest along in range, fires when loaded; a shot flies 3 frames. */
    private void shoot(Unit tower) {
        int[] shot = tower.slots[0];
        int x = cursorUnit.offsetX + GameConfig.screenWidth / 2 + (tower.col - tower.row) * renderer.tileWidth;
        int y = cursorUnit.offsetY + (tower.row + tower.col) * renderer.tileHeight - 10;
        // A shot in flight always has a target. It is fired with frame 1 at the tower; the next
        // step puts it 2/3 of the way and the one after hits.
        if (tower.frame > 0) {
            Unit enemy = enemies[tower.targetId];
            int ex = cursorUnit.offsetX + scrollX + enemy.offsetX;
            int ey = cursorUnit.offsetY + scrollY + enemy.offsetY - 12;
            if (++tower.frame < 3) {
                shot[0] = x + (ex - x) * tower.frame / 3;
                shot[1] = y + (ey - y) * tower.frame / 3;
            } else {
                tower.frame = 0;
                shot[2] = 2;
                shot[3] = ex;
                shot[4] = ey;
                // Damage is 50 per power level.
                hit(enemy, 50 * tower.powerLevel);
            }
        }
        if (tower.targetId != -1 && !inRange(tower, enemies[tower.targetId])) {
            // a shot at an enemy that died or left the range is lost
            tower.targetId = -1;
            tower.frame = 0;
        }
        // A new target is chosen only with no shot in flight, preferring the enemy furthest along
        // the path.
        for (int i = 0; i < enemies.length && tower.frame == 0; ++i) {
            if (inRange(tower, enemies[i])
                    && (tower.targetId == -1 || enemies[i].step > enemies[tower.targetId].step)) {
                tower.targetId = i;
            }
        }
        if (tower.step > 0) {
            --tower.step;
        } else if (tower.targetId != -1 && tower.frame == 0) {
            // Reload takes 9 steps at rate 1 and 3 steps at rate 3.
            tower.step = 12 - 3 * tower.rateLevel;
            tower.frame = 1;
            shot[0] = x;
            shot[1] = y;
            shot[2] = 1;
        }
    }

    private static boolean inRange(Unit tower, Unit enemy) {
        // Range is a square on tiles: range 2 covers the 5 by 5 tiles around the tower. Enemies
        // that are not walking are out of range.
        return (enemy.state == 1 || enemy.state == 2) && Math.abs(enemy.row - tower.row) <= tower.range
                && Math.abs(enemy.col - tower.col) <= tower.range;
    }

    /** Damages an enemy; a kill pays KILL_FUNDS and scores 10 per level. */
    void hit(Unit enemy, int damage) {
        // Hits on enemies not yet spawned, dying or gone do nothing.
        if (enemy.state != 1 && enemy.state != 2) {
            return;
        }
        enemy.state = 2;
        enemy.health -= damage;
        if (enemy.health <= 0) {
            enemy.state = -200;
            enemy.frame = 0;
            --enemiesLeft;
            funds += KILL_FUNDS;
            score += 10 * levelNumber;
        }
    }

    /** Towers first, as the build state sorts them itself; in battle enemies too, by depth. */
    private void sortDrawOrder() {
        int size = units.size();
        int count = size + (enemies == null ? 0 : enemies.length);
        // Using <= keeps at least one spare row.
        if (drawOrder.length <= count) {
            // One row more for a tower a key adds before the next step.
            drawOrder = new int[count + 1][3];
        }
        for (int i = 0; i < drawOrder.length; ++i) {
            int[] row = drawOrder[i];
            // Rows past count are marked 0, nothing to draw.
            if (i >= count) {
                row[0] = 0;
            } else if (i < size) {
                Unit tower = (Unit) units.elementAt(i);
                row[0] = 1;
                row[1] = i;
                // A tower's depth is the bottom of its tile; a moving tower adds its offset.
                row[2] = (tower.row + tower.col + 1) * renderer.tileHeight + (tower.state == 2 ? tower.offsetY : 0);
            } else {
                row[0] = 2;
                row[1] = i - size;
                row[2] = enemies[i - size].offsetY + scrollY;
            }
        }
        // Insertion sort by depth, in battle only. Equal depths keep their order, towers before
        // enemies.
        for (int i = 1; state == 5 && i < count; ++i) {
            int[] row = drawOrder[i];
            int k = i;
            for (; k > 0 && drawOrder[k - 1][2] > row[2]; --k) {
                drawOrder[k] = drawOrder[k - 1];
            }
            drawOrder[k] = row;
        }
    }

    /** Moves the cursor one tile (0 for none) and the camera so the cursor tile is under the marker. */
    private void moveCursor(int key) {
        if (key == UP && cursorUnit.row > 0) {
            --cursorUnit.row;
        } else if (key == DOWN && cursorUnit.row < 15) {
            ++cursorUnit.row;
        } else if (key == LEFT && cursorUnit.col > 0) {
            --cursorUnit.col;
        } else if (key == RIGHT && cursorUnit.col < 15) {
            ++cursorUnit.col;
        }
        int tw = renderer.tileWidth;
        int th = renderer.tileHeight;
        cursorUnit.offsetX = (GameConfig.screenWidth / tw - 6) * tw + 5 - GameConfig.screenWidth / 2
                - (cursorUnit.col - cursorUnit.row) * tw;
        cursorUnit.offsetY = (GameConfig.screenHeight / th - 18) * th - (cursorUnit.row + cursorUnit.col) * th;
    }

    /** Build price of tower kind 0..2; each one bought raises the next. */
    int price(int kind) {
        // Prices rise with each tower of the kind: kind 0 costs 800, then 1300, then 1800.
        return kind == 0 ? 800 + 500 * towerCount0 : kind == 1 ? 1500 + 800 * towerCount1 : 2000 + 1000 * towerCount2;
    }

    /** The index of the placed tower on a tile, -1 for none; a tower being sold is gone. */
    private int towerAt(int row, int col) {
        // Only placed towers count: the one being placed at index placedTowers is skipped, as are
        // towers being sold (state 4).
        for (int i = 0; i < placedTowers; ++i) {
            Unit tower = (Unit) units.elementAt(i);
            if (tower.row == row && tower.col == col && tower.state != 4) {
                return i;
            }
        }
        return -1;
    }

    /** A tile a tower may stand on: grass without a tower. */
    private boolean isFree(int row, int col) {
        return overlayTypes[row][col] == 1 && towerAt(row, col) == -1;
    }

    private int key(int key) {
        // Config codes map to directions first; unset fields are 0 and match no key.
        if (key == config.upKeyA || key == config.upKeyB) {
            return UP;
        } else if (key == config.downKeyA || key == config.downKeyB) {
            return DOWN;
        } else if (key == config.leftKeyA || key == config.leftKeyB) {
            return LEFT;
        } else if (key == config.rightKeyA || key == config.rightKeyB) {
            return RIGHT;
        } else if (key == config.selectKeyA || key == config.selectKeyB) {
            return SELECT;
        }
        return key;
    }

    /** Play keys, as GameConfig.mapKey gives them. */
    public void keyPressed(int n) {
        int key = key(n);
        switch (state) {
            case -2:
                if (key == UP && menuIndex > 0) {
                    --menuIndex;
                } else if (key == DOWN && menuIndex < level.menuItems.length - 1) {
                    ++menuIndex;
                } else if (key == SELECT) {
                    // Menu leaves the in-game menu before its items go, for the pause menu of the canvas.
                    if (menuIndex == 1) {
                        state = 3;
                        nextScreen = 99;
                    } else if (menuIndex == 2) {
                        // Pause waits in state -3 until any key returns to build.
                        state = -3;
                    }
                    renderer.onMenuSelect(menuIndex);
                } else if (key == KEY0) {
                    level.loadStage(3);
                }
                return;
            case -3:
                state = 3;
                return;
            case 20:
                // Any key on the result screen hands over to the canvas game-over screen.
                nextScreen = 11;
                return;
            case 3:
            case 5:
                break;
            default:
                // The title, image and intro states ignore keys.
                return;
        }
        // Dialogs close back to phase 1 in build or phase 8 in battle.
        int idle = state == 3 ? 1 : 8;
        // Phases 2, 10, 5 and 4 rely on selectedUnit naming a tower.
        Unit tower = selectedUnit >= 0 ? (Unit) units.elementAt(selectedUnit) : null;
        switch (phase) {
            case 1:
            case 8:
                if (key == KEY1) {
                    phase = 3;
                    selectedOption = 0;
                } else if (key == SELECT && towerAt(cursorUnit.row, cursorUnit.col) != -1) {
                    selectedUnit = towerAt(cursorUnit.row, cursorUnit.col);
                    selectedOption = 0;
                    showRange = true;
                    phase = 10;
                } else if (key == KEY7 && state == 3) {
                    // Key 7 starts the battle, and key 0 opens the in-game menu, only from build.
                    setState(5);
                    phase = 8;
                } else if (key == KEY0 && state == 3) {
                    level.menuItems = new String[]{"Resume", "Menu", "Pause"};
                    menuIndex = 0;
                    state = -2;
                } else {
                    holdCursor(key);
                }
                break;
            case 3:
                if (key == LEFT && selectedOption > 0) {
                    --selectedOption;
                } else if (key == RIGHT && selectedOption < 2) {
                    ++selectedOption;
                } else if (key == SELECT && funds >= price(selectedOption)) {
                    tower = new Unit();
                    tower.type = 10 + selectedOption;
                    tower.state = -1;
                    // Kind 0 starts with power 2, kind 1 with speed 3, and kind 2 with range level
                    // 3 (range 4).
                    tower.powerLevel = selectedOption == 0 ? 2 : 1;
                    tower.rangeLevel = selectedOption == 2 ? 3 : 1;
                    tower.rateLevel = 1;
                    tower.speedLevel = selectedOption == 1 ? 3 : 1;
                    tower.range = tower.rangeLevel + 1;
                    // units.size() before adding equals placedTowers, which keeps the placed
                    // towers first.
                    selectedUnit = units.size();
                    units.addElement(tower);
                    phase = 2;
                } else if (key == SELECT) {
                    warning = 1;
                } else if (key == KEY0) {
                    phase = idle;
                }
                break;
            case 2:
                if (key == SELECT && isFree(cursorUnit.row, cursorUnit.col)) {
                    int kind = tower.type - 10;
                    tower.pricePaid = price(kind);
                    funds -= tower.pricePaid;
                    if (kind == 0) {
                        ++towerCount0;
                    } else if (kind == 1) {
                        ++towerCount1;
                    } else {
                        ++towerCount2;
                    }
                    tower.row = cursorUnit.row;
                    tower.col = cursorUnit.col;
                    tower.state = 1;
                    // The tower joins the placed range [0, placedTowers).
                    ++placedTowers;
                    selectedUnit = -1;
                    phase = idle;
                } else if (key == KEY0) {
                    // Cancelling drops the unplaced tower; nothing was charged.
                    units.removeElementAt(selectedUnit);
                    selectedUnit = -1;
                    phase = idle;
                } else {
                    holdCursor(key);
                }
                break;
            case 10:
                if (key == LEFT && selectedOption > 0) {
                    --selectedOption;
                } else if (key == RIGHT && selectedOption < 2) {
                    ++selectedOption;
                } else if (key == SELECT && selectedOption == 0) {
                    phase = 5;
                } else if (key == SELECT && selectedOption == 1) {
                    targetRow = tower.row;
                    targetCol = tower.col;
                    showRange = false;
                    phase = 4;
                } else if (key == SELECT) {
                    // The refund is half the price paid plus 20 per stat level: a tower bought for
                    // 800 with levels 2, 1, 1, 1 returns 500.
                    funds += tower.pricePaid / 2
                            + 20 * (tower.powerLevel + tower.rangeLevel + tower.rateLevel + tower.speedLevel);
                    // Removal waits for the sale animation in stepTowers.
                    tower.state = 4;
                    tower.frame = 0;
                    closeBox(idle);
                } else if (key == KEY0) {
                    closeBox(idle);
                }
                break;
            case 5:
                if (key == UP && selectedOption > 0) {
                    --selectedOption;
                } else if (key == DOWN && selectedOption < 3) {
                    ++selectedOption;
                } else if (key == SELECT) {
                    upgrade(tower, selectedOption);
                } else if (key == KEY0) {
                    selectedOption = 0;
                    phase = 10;
                }
                break;
            case 4:
                // The cost is 5 per tile of row plus column distance: from (3, 4) to (5, 1) is 5
                // tiles, so 25.
                pendingCost = 5 * (Math.abs(targetCol - cursorUnit.col) + Math.abs(targetRow - cursorUnit.row));
                if (key == SELECT && funds >= pendingCost && isFree(cursorUnit.row, cursorUnit.col)) {
                    funds -= pendingCost;
                    // The offset is the old screen place minus the new one, so the tower draws on
                    // its old tile and slides over.
                    tower.offsetX = (targetCol - targetRow - cursorUnit.col + cursorUnit.row) * renderer.tileWidth;
                    tower.offsetY = (targetCol + targetRow - cursorUnit.col - cursorUnit.row) * renderer.tileHeight;
                    tower.row = cursorUnit.row;
                    tower.col = cursorUnit.col;
                    tower.state = 2;
                    tower.targetId = -1;
                    closeBox(idle);
                } else if (key == KEY0) {
                    showRange = true;
                    phase = 10;
                } else {
                    holdCursor(key);
                }
                break;
        }
    }

    /** Raises one stat (0 power, 1 range, 2 fire rate, 3 speed) below its cap, for its level times the price paid. */
    void upgrade(Unit tower, int stat) {
        // Caps are 3 for power, range and rate, and 5 for speed. The cost is the price paid times
        // the current level: a tower bought for 800 pays 800 for level 2 and 1600 for level 3.
        int level = stat == 0 ? tower.powerLevel : stat == 1 ? tower.rangeLevel
                : stat == 2 ? tower.rateLevel : tower.speedLevel;
        if (level >= (stat == 3 ? 5 : 3)) {
            return;
        }
        if (funds < tower.pricePaid * level) {
            warning = 1;
            return;
        }
        funds -= tower.pricePaid * level;
        if (stat == 0) {
            ++tower.powerLevel;
        } else if (stat == 1) {
            // range stays rangeLevel + 1.
            tower.range = ++tower.rangeLevel + 1;
        } else if (stat == 2) {
            ++tower.rateLevel;
        } else {
            ++tower.speedLevel;
        }
    }

    private void closeBox(int idle) {
        selectedUnit = -1;
        showRange = false;
        phase = idle;
    }

    private void holdCursor(int key) {
        if (key == UP || key == DOWN || key == LEFT || key == RIGHT) {
            moveCursor(key);
            heldKey = key;
            heldFrames = 0;
        }
    }

    /** Stops a held cursor move. */
    public void keyReleased() {
        // Any release stops the repeat, whichever key it was.
        heldKey = 0;
    }

    /**
     * Reopens a dialog once the money warning is over; the renderer has set the tower box (10), and
     * when no tower is selected the warning came from buying, so the given dialog is reopened.
     */
    void selectMenu(int dialog) {
        // While a tower is selected, the phase the renderer set is kept.
        if (selectedUnit < 0) {
            phase = dialog;
        }
    }
}

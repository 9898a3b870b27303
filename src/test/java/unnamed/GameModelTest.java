/*
 * Checks play rules on a GameModel built directly, with its own GameConfig and GameRenderer and no
 * canvas. setUp starts a MIDlet so the emulator is in place and steps a new game to the pan. It
 * then sets the build state by hand and gives 10000 in funds. Tests press keys and call step,
 * upgrade and hit directly on the model.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import app.game.GameMidlet;
import testsupport.Host;

/** The rules that play rests on, on a model of its own stepped without a canvas. */
public class GameModelTest {

    private GameModel game;

    @Before
    public void setUp() throws Exception {
        Host.start(GameMidlet.class);
        game = new GameModel();
        game.config = new GameConfig();
        game.setRenderer(new GameRenderer(game));
        game.newGame();
        // Steps until the pan, state 4.
        while (game.state != 4) {
            game.step();
        }
        // the renderer ends the pan
        game.state = 3;
        game.funds = 10000;
    }

    private void keys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            game.keyReleased();
        }
    }

    private Unit tower(int i) {
        return (Unit) game.units.elementAt(i);
    }

    @Test
    public void aTowerGoesOnlyOnFreeGrass() {
        // Placement from these keys is refused, and the phase stays at 2.
        keys(new int[]{49, 8, 5, 8});
        assertEquals(2, game.phase);
        keys(new int[]{2, 8, 49, 8, 8});
        assertEquals(2, game.phase);
        // 48 places the tower on this cursor tile: one unit, one placed tower.
        keys(new int[]{48});
        assertEquals(1, game.units.size());
        assertEquals(1, game.placedTowers);
    }

    @Test
    public void upgradesCostLevelTimesPriceUpToTheirCaps() {
        keys(new int[]{49, 8, 8});
        Unit tower = tower(0);
        game.upgrade(tower, 0);
        game.upgrade(tower, 0);
        assertEquals(3, tower.powerLevel);
        // Power 1 to 2 costs 800 and 2 to 3 costs 1600: 10000 - 2400.
        assertEquals(10000 - 800 - 1600, game.funds);
        game.funds = 10000;
        for (int i = 0; i < 5; i++) {
            game.upgrade(tower, 3);
        }
        assertEquals(5, tower.speedLevel);
        // Five tries with four charged, 800 times 1, 2, 3 and 4; level 5 is the cap.
        assertEquals(10000 - 800 * (1 + 2 + 3 + 4), game.funds);
        game.funds = 799;
        game.upgrade(tower, 1);
        // 799 is one short of the 800 for the next range level, so there is a warning and no
        // change.
        assertEquals(1, game.warning);
        assertEquals(1, tower.rangeLevel);
        game.funds = 800;
        game.upgrade(tower, 1);
        // Range level 2 gives a range of 3.
        assertEquals(3, tower.range);
    }

    @Test
    public void aTowerWhoseTargetDiesMidShotAimsAgain() {
        keys(new int[]{49, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 8, 8, 55});
        // The keys move the cursor, place a tower and start the wave; stepping goes on until the
        // tower's frame leaves 0.
        for (int i = 0; i < 300 && tower(0).frame == 0; i++) {
            game.step();
        }
        assertTrue(tower(0).frame > 0);
        // 10000 damage kills the target while the tower is mid-shot.
        game.hit(game.enemies[tower(0).targetId], 10000);
        game.step();
        for (int i = 0; i < 300 && tower(0).targetId == -1; i++) {
            game.step();
        }
        // The tower has aimed again at an enemy in state 1.
        assertEquals(1, game.enemies[tower(0).targetId].state);
    }

    @Test
    public void theLastLevelWonEndsTheGame() {
        game.levelNumber = Level.WAVES.length;
        keys(new int[]{55});
        // While state 5 lasts, every enemy is hit for 10000 each frame.
        for (int frame = 0; frame < 1000 && game.state == 5; frame++) {
            game.step();
            for (int i = 0; i < game.enemies.length; i++) {
                game.hit(game.enemies[i], 10000);
            }
        }
        assertEquals(20, game.state);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import app.game.GameMidlet;
import testsupport.Host;

/** The rules the play jobs rest on, on a model of its own stepped without a canvas. */
public class GameModelTest {

    private GameModel game;

    @Before
    public void setUp() throws Exception {
        Host.start(GameMidlet.class);
        game = new GameModel();
        game.config = new GameConfig();
        game.setRenderer(new GameRenderer(game));
        game.newGame();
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
    public void pricesRiseWithEachTowerAndNeedTheFunds() {
        assertEquals(800, game.price(0));
        assertEquals(2000, game.price(2));
        keys(new int[]{49, 5, 8, 8});
        assertEquals(8500, game.funds);
        assertEquals(1500, tower(0).costMultiplier);
        assertEquals(2300, game.price(1));
        game.funds = 2299;
        keys(new int[]{49, 5, 8});
        assertEquals(1, game.warning);
        assertEquals(3, game.phase);
        assertEquals(1, game.units.size());
    }

    @Test
    public void aTowerGoesOnlyOnFreeGrass() {
        keys(new int[]{49, 8, 5, 8});
        assertEquals(2, game.phase);
        keys(new int[]{2, 8, 49, 8, 8});
        assertEquals(2, game.phase);
        keys(new int[]{48});
        assertEquals(1, game.units.size());
        assertEquals(1, game.visibleUnits);
    }

    @Test
    public void upgradesCostLevelTimesPriceUpToTheirCaps() {
        keys(new int[]{49, 8, 8});
        Unit tower = tower(0);
        game.upgrade(tower, 0);
        game.upgrade(tower, 0);
        assertEquals(3, tower.powerLevel);
        assertEquals(10000 - 800 - 1600, game.funds);
        game.funds = 10000;
        for (int i = 0; i < 5; i++) {
            game.upgrade(tower, 3);
        }
        assertEquals(5, tower.speedLevel);
        assertEquals(10000 - 800 * (1 + 2 + 3 + 4), game.funds);
        game.funds = 799;
        game.upgrade(tower, 1);
        assertEquals(1, game.warning);
        assertEquals(1, tower.rangeLevel);
        game.funds = 800;
        game.upgrade(tower, 1);
        assertEquals(3, tower.range);
    }

    @Test
    public void aMoveCostsFivePerTileAndASaleGivesHalfBackAndTwentyALevel() {
        keys(new int[]{49, 8, 8, 8, 5, 8, 6, 6, 2});
        game.funds = 14;
        keys(new int[]{8});
        assertEquals(4, game.phase);
        game.funds = 15;
        keys(new int[]{8});
        assertEquals(0, game.funds);
        assertEquals(10, tower(0).row);
        assertEquals(2, tower(0).state);
        keys(new int[]{8, 5, 5, 8});
        assertEquals(400 + 20 * 5, game.funds);
        assertEquals(4, tower(0).state);
    }

    @Test
    public void leaksHurtTheBaseUntilTheGameEnds() {
        keys(new int[]{55});
        while (game.hoverUnit.health == 500) {
            game.step();
        }
        assertEquals(400, game.hoverUnit.health);
        game.hoverUnit.health = 100;
        while (game.hoverUnit.health > 0) {
            game.step();
        }
        assertEquals(-100, game.hoverUnit.state);
        for (int i = 0; i < 7; i++) {
            game.step();
        }
        assertEquals(20, game.state);
    }

    @Test
    public void aTowerWhoseTargetDiesMidShotAimsAgain() {
        keys(new int[]{49, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 8, 8, 55});
        while (tower(0).frame == 0) {
            game.step();
        }
        game.hit(game.enemies[tower(0).targetId], 10000);
        game.step();
        while (tower(0).targetId == -1) {
            game.step();
        }
    }

    @Test
    public void theLastLevelWonEndsTheGame() {
        game.stock = Level.WAVES.length;
        keys(new int[]{55});
        while (game.state == 5) {
            game.step();
            for (int i = 0; i < game.enemies.length; i++) {
                game.hit(game.enemies[i], 10000);
            }
        }
        assertEquals(20, game.state);
    }
}

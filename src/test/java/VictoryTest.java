/*
 * Wins level 1 by resetting each enemy unit and ending the turn, then forces level 10 and wins
 * again to reach the ending. Both tests share the static canvas and run in name order, so b_
 * continues the level 2 battle that a_ left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VictoryTest {
    static GameCanvas c;

    /**
     * Resets the units in boards[1]'s slot range, which the next turn end treats as a victory.
     */
    static void killEnemies() {
        Tile enemy = c.boards[1];
        for (int i = enemy.firstIndex; i < enemy.firstIndex + enemy.count; i++) {
            c.units[i].reset();
        }
    }

    @Test
    public void a_victoryLeadsToTheNextLevel() throws Exception {
        c = GameDriver.battle(1);
        killEnemies();
        GameDriver.endTurn(c);
        GameDriver.waitState(c, 40);
        assertEquals("the after-victory hint", -2, c.hints[(Integer) GameDriver.field(c, "hintIndex")][0]);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 33);
        assertEquals(2, c.currentLevel);
        assertEquals(2, c.unlockedLevel);
        assertEquals(114, c.introText);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 29);
        assertEquals(12, c.mapCols);
        assertEquals(14, c.mapRows);
        assertEquals(9, c.unitCount);
        assertFalse(c.units[5].dead);
    }

    @Test
    public void b_theTenthVictoryShowsTheEnding() throws Exception {
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.waitState(c, 5);
        c.currentLevel = 10;
        killEnemies();
        GameDriver.endTurn(c);
        GameDriver.waitState(c, 40);
        GameDriver.key(c, '5');
        // A win on level 10 leads to state 44 and sets pendingReload; '5' then returns to the main
        // menu.
        GameDriver.waitState(c, 44);
        assertTrue(c.pendingReload);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 1);
    }
}

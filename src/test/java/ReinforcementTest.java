/*
 * Calls reinforcements on level 8 through level menu item 18: call picks an option, sets the
 * marker on the target cell with a real cursor move, accepts, and waits for the marker to land.
 * The test then checks the called infantry after the next turn. It takes slot 6, right after side
 * 0's own units, and pushes side 1's block to start at 7. The side records the option and starts a
 * cooldown of 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 8: side 0 may call all three options; 6 own, 7 enemy and 2 neutral units. */
public class ReinforcementTest {
    /** Calls the reinforcement option (text id) onto a cell through the level menu. */
    static void call(GameCanvas c, int option, int col, int row) throws Exception {
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 18);
        GameDriver.waitState(c, 23);
        GameDriver.choose(c, c.reinforcementMenu, option);
        GameDriver.waitState(c, 32);
        // The cursor starts one column west, so the '6' move ends on the target cell.
        GameDriver.cursor(c, col - 1, row);
        GameDriver.move(c, '6');
        GameDriver.key(c, GameDriver.LEFT_SOFT); // accept
        GameDriver.waitState(c, 5);
        // phase 0 means the marker has landed, and call is also used by ReinforcementRocksTest.
        GameDriver.waitUntil("the marker lands", () -> c.boards[0].phase == 0);
    }

    @Test
    public void calledInfantryArrivesAtTheNextTurn() throws Exception {
        GameCanvas c = GameDriver.battle(8);
        Tile side = c.boards[0];
        call(c, 38, 3, 17);
        assertEquals(0, side.pendingOption);
        assertEquals(3, side.tileCol);
        assertEquals(17, side.tileRow);

        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.waitState(c, 22);
        // The menu starts at text 15, so index 3 is the call entry, text 18.
        assertTrue("one call at a time", c.levelMenu.disabled[18 - 15]);
        GameDriver.key(c, GameDriver.RIGHT_SOFT);
        GameDriver.waitState(c, 5);

        GameDriver.endTurn(c);
        Unit called = c.units[6];
        assertEquals(60, called.id);
        assertEquals(0, called.kind);
        assertEquals(0, called.team);
        assertEquals(3, called.cellX);
        assertEquals(17, called.cellY);
        assertEquals(7, side.count);
        assertEquals(7, c.boards[1].firstIndex);
        // Sixteen is one more than the level's 15 units.
        assertEquals(16, c.unitCount);
        assertEquals(14, c.movableCount);
        assertSame(c.units[7], c.enemyBoard.units[0]);
        assertEquals(-1, side.pendingOption);
        assertEquals(0, side.lastOption);
        assertEquals(4, side.cooldown);
    }
}

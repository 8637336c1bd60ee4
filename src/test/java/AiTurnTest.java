/*
 * Starts a level-1 battle, puts a friendly unit next to the enemies and ends the turn through
 * level menu item 16. It then lets the computer play without skipping and checks that the unit was
 * hit and side 1 earned no upgrade points. It also checks that the turn counter reached 2 and that
 * enemy units 3 and 4 were spent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AiTurnTest {
    @Test
    public void theComputerAttacksAUnitInReachAndHandsTheTurnBack() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        Unit bait = c.units[1];
        bait.init(7, 6, 0, 2, (byte) 0, (byte) 2); // near both blocking enemies
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 16);
        assertEquals(1, c.currentPlayer);
        assertSame(c.enemyBoard, c.boards[1]);
        // Unlike GameDriver.endTurn, no right soft key is sent here, so the computer's animations
        // play out in full.
        GameDriver.waitUntil("the computer's turn, unskipped, to end", () -> c.currentPlayer == 0);
        assertTrue("attacked", bait.hp < 100);
        assertArrayEquals("the computer earns no upgrades", new int[4], c.boards[1].upgradePoints);
        assertEquals(2, c.turnCounter);
        for (int i = 3; i < 5; i++) {
            assertFalse("every enemy unit had its go", c.units[i].ready);
        }
        assertEquals(0, c.boards[0].selectedIndex);
    }
}

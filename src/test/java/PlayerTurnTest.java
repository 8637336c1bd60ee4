/*
 * Plays one level-1 turn by hand. The infantry is selected, moved two rows north and walked there,
 * then attacks an enemy placed three cells north of its end cell. The right soft key steps through
 * next-unit prompts to end the turn and skips the computer's turn, after which turn 2 restores the
 * unit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTurnTest {
    @Test
    public void selectMoveAttackAndEndTurn() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        Unit infantry = c.units[0], enemy = c.units[3];
        // The host's soft buttons send commands; the labels change while 菜单 is held.
        for (int i = 0; i < 2; i++) {
            // commandAction with leftCommand is what the host's soft button calls, and it opens
            // the level menu. Right soft closes the menu again, and doing this twice checks that
            // the changed labels still lead back to the board.
            c.commandAction(c.leftCommand, c);
            GameDriver.waitState(c, 22);
            GameDriver.key(c, GameDriver.RIGHT_SOFT);
            GameDriver.waitState(c, 5);
        }

        enemy.init(1, 5, 1, 6, (byte) 1, (byte) 10); // an enemy three cells north of the walk's end
        assertEquals(1, c.getCenterCol());
        assertEquals(10, c.getCenterRow());

        GameDriver.key(c, '5'); // select: the reachable area is filled from the unit's 30 points
        assertEquals(0, c.boards[0].selectedIndex);
        // Each step north costs 10, so the start cell holds all 30 points and the cell two steps
        // away holds 10.
        assertEquals(30, c.tileState[1][10]);
        assertEquals(10, c.tileState[1][8]);
        GameDriver.move(c, '2');
        GameDriver.move(c, '2');
        assertEquals(8, c.getCenterRow());
        GameDriver.key(c, '5'); // move
        GameDriver.waitUntil("walk", () -> c.boards[0].actionCode == 10 && !infantry.moving);
        assertEquals(1, infantry.cellX);
        assertEquals(8, infantry.cellY);
        // Two steps of 10 leave 10 of the unit's 30 points.
        assertEquals(10, infantry.movePoints);
        assertEquals("an enemy in range keeps the unit selected", 0, c.boards[0].selectedIndex);
        // Action 55 is offered because the enemy is in range after the move.
        assertEquals(55, c.pendingAction);

        GameDriver.key(c, GameDriver.RIGHT_SOFT); // the cursor travels to the target
        GameDriver.waitUntil("cursor on target", () -> c.boards[0].actionCode == 10
                && c.getCenterCol() == 1 && c.getCenterRow() == 5);
        GameDriver.key(c, '5'); // attack
        GameDriver.waitUntil("strike", () -> c.boards[0].actionCode == 10 && enemy.hp < 100);
        // The random rolls are left on here, so only a range of 10 to 13 damage is checked.
        assertTrue(enemy.hp <= 90 && enemy.hp >= 87);
        // Side 0's upgrade slot 0 gains one point per point of damage dealt.
        assertEquals(100 - enemy.hp, c.boards[0].upgradePoints[0]);
        assertFalse(infantry.ready);
        assertEquals(0, infantry.movePoints);

        // Up to three more units may be offered before end turn, and each such prompt must be 54.
        for (int i = 0; i < 3 && c.pendingAction != 61; i++) {
            assertEquals(54, c.pendingAction); // next unit
            GameDriver.key(c, GameDriver.RIGHT_SOFT);
        }
        assertEquals(61, c.pendingAction);
        GameDriver.key(c, GameDriver.RIGHT_SOFT); // end turn
        assertEquals(1, c.currentPlayer);
        GameDriver.waitUntil("the player's next turn", () -> {
            // The right soft key is held on each poll to skip the computer's animations.
            c.keyPressed(GameDriver.RIGHT_SOFT); // skips the computer's animations
            Thread.sleep(70);
            c.keyReleased(GameDriver.RIGHT_SOFT);
            Thread.sleep(70);
            return c.currentPlayer == 0;
        });
        assertEquals(2, c.turnCounter);
        assertTrue(infantry.ready);
        assertEquals(30, infantry.movePoints);
    }
}

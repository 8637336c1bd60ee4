/*
 * Builds level 1 once through GameDriver, freezes it and gives the turn to the computer's
 * TacticsAi. Each test places the player's unit in slot 0 and the computer's unit in slot 3, then
 * drives the AI's deciding step one call at a time. The canvas and AI are static and shared across
 * tests. setUp therefore resets index 0 of the per-unit arrays, which the tests read as slot 3's,
 * along with the path state.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The computer's deciding step (TacticsAi.executeAiStep) on level 1, one unit at a time. */
public class AiRulesTest {
    static GameCanvas c;
    static TacticsAi ai;
    Unit unit, player;

    @Before
    public void setUp() throws Exception {
        if (c == null) {
            c = GameDriver.battle(1);
            GameDriver.freeze(c);
            c.currentPlayer = 1; // the computer's turn, as advanceTurn leaves it
            ai = c.enemyBoard;
        }
        player = c.units[0];
        // Puts the player's kind-0 unit at (1,10), far from (7,2) unless a test moves it.
        player.init(1, 10, 0, 2, (byte) 0, (byte) 1);
        unit = c.units[3];
        unit.init(7, 2, 1, 6, (byte) 1, (byte) 10);
        ai.pathHistories[0].removeAllElements();
        ai.savedActions[0][0] = 0;
        ai.actionCounters[0] = 0;
        c.clearPathState(); // as the end of each unit's step leaves it
    }

    /**
     * A mode above 0 overwrites the unit's mode first. 0 keeps the mode the previous step left.
     * actionCode 10 is the idle state, so each call starts after a finished action.
     */
    void step(int mode) {
        if (mode > 0) {
            ai.unitModes[0] = mode;
        }
        ai.selectedIndex = 3;
        ai.actionCode = 10;
        ai.skipPressed = true;
        ai.executeAiStep();
    }

    @Test
    public void aStarGoesRoundWater() {
        ai.targetCells[0] = new int[]{7, 8};
        step(3);
        Vector path = ai.pathHistories[0];
        // The target (7,8) is stored first. The loop appends the start (7,2) after the last entry
        // and checks that every neighbouring pair is one orthogonal step apart.
        assertEquals("8 cells of cost 10 beat 6 through water", 8, path.size());
        int[] prev = {7, 8};
        assertArrayEquals(prev, new int[]{((int[]) path.elementAt(0))[0], ((int[]) path.elementAt(0))[1]});
        for (int i = 1; i <= path.size(); i++) {
            int[] cell = i < path.size() ? (int[]) path.elementAt(i) : new int[]{7, 2};
            assertEquals(1, Math.abs(cell[0] - prev[0]) + Math.abs(cell[1] - prev[1]));
            assertNotEquals("no water on the route", 100, c.getMoveCost(cell[0], cell[1], false));
            prev = cell;
        }
        step(0); // walks the first free stretch of the route
        assertEquals(11, ai.actionCode);
        ai.finishAction();
        // From row 2, reaching (7,5) takes 3 cells of the 8, leaving 5.
        assertArrayEquals("the farthest route cell its 30 points reach", new int[]{7, 5}, new int[]{unit.cellX, unit.cellY});
        assertEquals("the walked part is dropped from the route", 5, path.size());
    }

    @Test
    public void noPathFallsBackToAvoid() {
        unit.init(7, 2, 5, 6, (byte) 1, (byte) 10); // a tank cannot enter water
        ai.targetCells[0] = new int[]{6, 6};
        step(3);
        assertEquals(2, ai.unitModes[0]);
        assertEquals(0, ai.pathHistories[0].size());
    }

    @Test
    public void avoidTurnsToAttackThenPriorityAttack() {
        // (7,5) is straight below the unit at distance squared 9.
        player.init(7, 5, 0, 2, (byte) 0, (byte) 1);
        step(2);
        assertEquals(4, ai.unitModes[0]);
        assertArrayEquals(new int[]{7, 5}, ai.targetCells[0]);
        assertEquals(1, ai.actionCounters[0]);
        step(0); // in range of the nearest enemy
        assertEquals(9, ai.unitModes[0]);
        assertEquals(1, ai.targetIds[0]);
        // Mode 8 walks toward its target and then returns to the fallback mode 9. Here that is one
        // row, from 2 to 3.
        step(0); // infantry steps closer first
        assertEquals(8, ai.unitModes[0]);
        assertEquals(9, ai.fallbackModes[0]);
        step(0);
        ai.finishAction();
        assertEquals(3, unit.cellY);
        assertEquals(9, ai.unitModes[0]);
    }

    @Test
    public void countdownAndOnceReturnToFallback() {
        ai.actionCounters[0] = 2;
        ai.fallbackModes[0] = 1;
        // The first step keeps mode 5, and the second returns to fallback 1.
        step(5);
        assertEquals(5, ai.unitModes[0]);
        step(0);
        assertEquals(1, ai.unitModes[0]);
        // Id 60 is the first id side 0's reinforcements receive, and none has arrived. Id 1 is the
        // player's unit, so mode 6 then ends.
        ai.targetIds[0] = 60;
        step(6);
        assertEquals("waits while id 60 is not on the board", 6, ai.unitModes[0]);
        ai.targetIds[0] = 1;
        step(6);
        assertEquals(1, ai.unitModes[0]);
    }

    @Test
    public void engineerRetreats() {
        unit.init(7, 2, 12, 6, (byte) 1, (byte) 10);
        player.init(7, 5, 0, 2, (byte) 0, (byte) 1);
        step(2);
        assertEquals(11, ai.unitModes[0]);
        step(0);
        assertEquals(8, ai.unitModes[0]);
        assertEquals(11, ai.fallbackModes[0]);
        // Distance squared above 9 puts the chosen cell more than 3 cells, in a straight line,
        // from the player.
        assertTrue(player.distanceSquared(ai.targetCells[0][0], ai.targetCells[0][1]) > 9);
    }

    @Test
    public void engineerBlockingSendsNearbyUnitsAtTheThreat() {
        unit.init(7, 2, 12, 6, (byte) 1, (byte) 10);
        player.init(7, 5, 0, 2, (byte) 0, (byte) 1);
        ai.targetUnit = null; // no target chosen yet this game
        ai.unitModes[1] = 1; // the tank at (8,4) blocks
        // Difficulty 1 applies to this one step and is restored because later tests share c.
        int difficulty = c.difficulty;
        c.difficulty = 1;
        step(1);
        c.difficulty = difficulty;
        assertEquals(11, ai.unitModes[0]);
        // The blocking tank switches to mode 4, aimed at the player's cell.
        assertEquals(4, ai.unitModes[1]);
        assertArrayEquals(new int[]{7, 5}, ai.targetCells[1]);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1 hints: two at turn 0, one at round 1, one after victory. */
public class HintTest {
    @Test
    public void hintsAtStartFromTheMenuAndAtTheirRound() throws Exception {
        GameCanvas c = GameDriver.battle(1); // the start hints were skipped with the left soft key
        assertEquals(3, GameDriver.field(c, "hintIndex"));

        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 19);
        GameDriver.waitState(c, 29);
        assertEquals("the menu shows them from the first", 1, GameDriver.field(c, "hintIndex"));
        GameDriver.key(c, '5');
        assertEquals(2, GameDriver.field(c, "hintIndex"));
        assertEquals(29, c.gameState);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 5);
        assertEquals("the place is kept", 3, GameDriver.field(c, "hintIndex"));

        GameDriver.endTurn(c);
        GameDriver.waitState(c, 29);
        assertEquals(2, c.turnCounter);
        assertEquals(3, GameDriver.field(c, "hintIndex"));
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 5);
    }
}

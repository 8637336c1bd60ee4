/*
 * Calls option 39 onto the rocks at (7,17) and ends the turn. No unit appears there, and the unit
 * counts stay at 15 in all and 6 for side 0. The call is still cleared, and the cooldown of 4
 * still starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 8 has rocks at (7,17), a cell no unit may enter. */
public class ReinforcementRocksTest {
    @Test
    public void aTankCalledOntoRocksDoesNotArrive() throws Exception {
        GameCanvas c = GameDriver.battle(8);
        ReinforcementTest.call(c, 39, 7, 17);
        GameDriver.endTurn(c);
        assertEquals(15, c.unitCount);
        assertNull(c.unitAt(7, 17));
        assertEquals(6, c.boards[0].count);
        assertEquals(-1, c.boards[0].pendingOption);
        assertEquals(4, c.boards[0].cooldown);
    }
}

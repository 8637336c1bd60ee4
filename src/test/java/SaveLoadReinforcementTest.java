/*
 * Checks that a battle saved after a called reinforcement has arrived (id 60, in slot 6) loads
 * back whole. After loading, the snapshot must match and the computer's board must point at the
 * loaded unit slots.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveLoadReinforcementTest {
    @Test
    public void anArrivedReinforcementAndAllAfterItLoadBack() throws Exception {
        GameCanvas c = GameDriver.battle(8);
        c.unlockedLevel = 8; // the level that loading opens
        ReinforcementTest.call(c, 38, 3, 17);
        GameDriver.endTurn(c);
        assertEquals(60, c.units[6].id);
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 22);
        GameDriver.waitState(c, 5);
        String saved = SaveLoadTest.snapshot(c);

        SaveLoadTest.loseAndLoad(c, 7);
        assertEquals(saved, SaveLoadTest.snapshot(c));
        assertSame("the computer's units follow the loaded slots", c.units[7], c.enemyBoard.units[0]);
    }
}

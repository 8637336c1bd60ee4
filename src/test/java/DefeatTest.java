/*
 * Drives level 5 through its lost-battle screens. After engineer.reset and the end of the turn,
 * the defeat screen (state 41) leads to the replay question (39). Accepting reloads level 5 in the
 * same unit objects, back at the start cell on turn 0. A surrender through level menu item 24 is
 * then refused (42 back to 5), the battle is left to the main menu and resumed with item 26, and
 * finally the surrender is accepted. Declining the replay lands on the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 5 is lost when the engineer (id 1) dies. */
public class DefeatTest {
    @Test
    public void defeatReplayAndSurrender() throws Exception {
        GameCanvas c = GameDriver.battle(5);
        Unit engineer = c.units[0];
        assertEquals(1, engineer.id);
        engineer.reset();
        GameDriver.endTurn(c);
        GameDriver.waitState(c, 41);
        GameDriver.key(c, GameDriver.RIGHT_SOFT); // 返回: replay?
        GameDriver.waitState(c, 39);
        GameDriver.key(c, GameDriver.LEFT_SOFT); // yes
        GameDriver.waitState(c, 33);
        assertEquals(5, c.currentLevel);
        // '5' leaves the intro (state 33) for the level's hints (state 29), as in
        // GameDriver.battle.
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 29);
        // The replay puts the same Unit object back in slot 0 rather than a new one.
        assertSame(engineer, c.units[0]);
        assertFalse("the level starts over", engineer.dead);
        assertEquals(2, engineer.cellX);
        assertEquals(14, engineer.cellY);
        assertEquals(0, c.turnCounter);
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.waitState(c, 5);

        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 24);
        GameDriver.waitState(c, 42);
        GameDriver.key(c, GameDriver.RIGHT_SOFT); // no
        GameDriver.waitState(c, 5);
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 23);
        GameDriver.waitState(c, 1);
        // Item 23 left the battle for the main menu, and the continue entry, index 0, must still
        // be enabled there.
        assertFalse("a cancelled surrender keeps the battle to continue", c.mainMenu.disabled[0]);
        // Text 26 is continue, the main menu's first item, which returns to the board in state 5.
        GameDriver.choose(c, c.mainMenu, 26);
        GameDriver.waitState(c, 5);
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 24);
        GameDriver.waitState(c, 42);
        GameDriver.key(c, GameDriver.LEFT_SOFT); // yes
        GameDriver.waitState(c, 41);
        GameDriver.key(c, GameDriver.RIGHT_SOFT);
        GameDriver.waitState(c, 39);
        GameDriver.key(c, GameDriver.RIGHT_SOFT); // no replay: the main menu
        GameDriver.waitState(c, 1);
    }
}

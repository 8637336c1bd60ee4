/*
 * Plays two-player games from the main menu. In the first, blue ends its turn, red moves a unit,
 * and all blue units are reset so red wins when its turn ends. In the second, blue surrenders.
 * newGame is the shared path to blue's playable turn, passing the turn screen in state 35.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TwoPlayerTest {
    /** From the main menu to blue's first turn of a new two-player game. */
    static void newGame(GameCanvas c) throws Exception {
        GameDriver.choose(c, c.mainMenu, 27);
        GameDriver.waitState(c, 24);
        GameDriver.choose(c, c.modeMenu, 43);
        GameDriver.waitState(c, 33);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 35); // blue's turn
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 5);
    }

    @Test
    public void blueThenRedThenRedWins() throws Exception {
        GameCanvas c = GameDriver.toMainMenu();
        newGame(c);
        assertTrue(c.multiMode);
        assertSame(c.multiBoard, c.boards[1]);
        assertEquals(16, c.mapCols);
        assertEquals(0, c.currentPlayer);
        assertEquals(0, c.boards[0].selectedIndex);

        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 16);
        GameDriver.waitState(c, 35); // red's turn
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 5);
        assertEquals(1, c.currentPlayer);
        // Each player has its own board. After the switch, red's board is active, its selection
        // starts at unit 5, and its fog is lifted at (11,2) while blue's stays.
        assertEquals(1, c.activeBoard);
        assertEquals(5, c.boards[1].selectedIndex);
        assertFalse(c.boards[1].fog[11][2]);
        assertTrue("each side has its own fog", c.boards[0].fog[11][2]);
        Unit red = c.units[5];
        GameDriver.cursor(c, 11, 2);
        GameDriver.key(c, '5');
        GameDriver.move(c, '8');
        GameDriver.key(c, '5');
        GameDriver.waitUntil("red walks", () -> c.boards[1].actionCode == 10 && red.cellY == 3);

        for (int i = 0; i < 5; i++) {
            c.units[i].reset();
        }
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 16);
        GameDriver.waitState(c, 43);
        assertEquals("red wins", 79, c.resultText);
        GameDriver.key(c, GameDriver.RIGHT_SOFT); // 继续
        GameDriver.waitState(c, 1);

        newGame(c);
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        // Level menu item 24 leads to state 42, where the left soft key surrenders.
        GameDriver.choose(c, c.levelMenu, 24);
        GameDriver.waitState(c, 42);
        GameDriver.key(c, GameDriver.LEFT_SOFT); // blue surrenders
        GameDriver.waitState(c, 43);
        assertEquals("red wins", 79, c.resultText);
    }
}

/*
 * Pauses the MIDlet at three points: mid-walk, in the level menu, and while the main menu slides
 * out. State 15 must freeze the walking unit, and startApp must resume the walk to its end in
 * state 5. A double pause must still restore the level menu (22), and the interrupted slide must
 * still reach the new game menu (24).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The host pauses the MIDlet when its window is iconified and starts it again when restored. */
public class PauseTest {
    @Test
    public void aPauseComesBackWhereTheGameWasGoing() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        Unit unit = c.units[0];
        GameDriver.key(c, '5');
        GameDriver.move(c, '2');
        GameDriver.move(c, '2');
        c.keyPressed('5');
        GameDriver.waitUntil("walk", () -> unit.moving);
        BaseMidlet.getMidlet().pauseApp();
        int y = unit.pixelY;
        // Half a second gives a running game loop ample time to move the unit, so an unchanged
        // pixelY shows the pause held.
        Thread.sleep(500);
        c.keyReleased('5');
        assertEquals(15, c.gameState);
        assertEquals(y, unit.pixelY);
        BaseMidlet.getMidlet().startApp();
        assertSame(c, Display.getDisplay(BaseMidlet.getMidlet()).getCurrent());
        GameDriver.waitUntil("walk end", () -> c.boards[0].actionCode == 10 && unit.cellY == 8);
        assertEquals(5, c.gameState);

        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.waitState(c, 22);
        BaseMidlet.getMidlet().pauseApp();
        BaseMidlet.getMidlet().pauseApp();
        BaseMidlet.getMidlet().startApp();
        assertEquals("a second pause keeps the level menu", 22, c.gameState);
        GameDriver.choose(c, c.levelMenu, 23);
        GameDriver.waitState(c, 1);

        // A pause while the main menu slides out (state 30) towards the new game menu.
        while (c.mainMenu.firstItem + c.mainMenu.selected != 27) {
            // The loop steps down with '8' from index 0 and up with '2' otherwise, until the
            // selection is new game, text 27.
            GameDriver.key(c, c.mainMenu.selected < 1 ? '8' : '2');
        }
        // The key is held rather than sent through GameDriver.key, so the pause lands during the
        // slide-out instead of after it.
        c.keyPressed('5');
        GameDriver.waitUntil("the slide-out", () -> c.gameState == 30);
        BaseMidlet.getMidlet().pauseApp();
        c.keyReleased('5');
        BaseMidlet.getMidlet().startApp();
        GameDriver.waitState(c, 24);
        GameDriver.choose(c, c.modeMenu, 44);
        GameDriver.waitState(c, 1);
    }
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The host pauses the MIDlet when its window is iconified and starts it again when restored. */
public class PauseTest {
    @Test
    public void aPausedWalkGoesOnWhereItStood() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        Unit unit = c.units[0];
        GameDriver.key(c, '5');
        GameDriver.move(c, '2');
        GameDriver.move(c, '2');
        c.keyPressed('5');
        GameDriver.waitUntil("walk", () -> unit.moving);
        BaseMidlet.getMidlet().pauseApp();
        int y = unit.pixelY;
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
        GameDriver.key(c, GameDriver.RIGHT_SOFT);
        GameDriver.waitState(c, 5);
    }
}

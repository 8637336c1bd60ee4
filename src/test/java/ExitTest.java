/*
 * Chooses level menu item 25, which asks for confirmation in state 31. Refusing returns to the
 * board, while accepting destroys the MIDlet, stops the game thread and leaves one record in the
 * CompanyLevel store. Loading that record through the private loadGame method must bring back the
 * hp of 42 set before exiting.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheLevelMenuSavesAndStops() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 25);
        GameDriver.waitState(c, 31);
        GameDriver.key(c, GameDriver.RIGHT_SOFT); // no
        GameDriver.waitState(c, 5);
        // Set after the refusal, so a saved 42 can only come from the exit.
        c.units[0].hp = 42;
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 25);
        GameDriver.waitState(c, 31);
        GameDriver.key(c, GameDriver.LEFT_SOFT); // yes
        GameDriver.waitUntil("the MIDlet destroyed",
                () -> org.microemu.MIDletBridge.getCurrentMIDlet() != BaseMidlet.getMidlet());
        assertTrue(c.stopRequested);
        assertNull("the game loop is told to end", c.gameThread);
        RecordStore store = RecordStore.openRecordStore("CompanyLevel", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Overwriting hp with 1 means only a load can put 42 back.
        c.units[0].hp = 1;
        c.levelFresh = true;
        GameDriver.freeze(c);
        // loadGame is private, so it is reached through reflection.
        java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadGame", String.class);
        load.setAccessible(true);
        load.invoke(c, "CompanyLevel");
        assertEquals("the battle was saved on the way out", 42, c.units[0].hp);
    }
}

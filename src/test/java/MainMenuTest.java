/*
 * Runs the main menu in one shared session, with the methods ordered by name so each starts where
 * the last left the canvas. A first start hides continue and load, and help and about open and
 * close. The settings toggle sound and vibration with the entry's text changing, and the new game
 * menu backs out. Exit then writes both settings, now off, to the options record store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static GameCanvas c;

    @Test
    public void a_firstStartHidesContinueAndLoad() throws Exception {
        c = GameDriver.toMainMenu();
        assertTrue(c.mainMenu.disabled[0]);
        assertTrue(c.mainMenu.disabled[2]);
        // The menu has seven items from text 26, and with indices 0 and 2 hidden, five remain
        // enabled.
        assertEquals(5, c.mainMenu.countEnabled(0, 6));
    }

    @Test
    public void b_helpAndAbout() throws Exception {
        GameDriver.choose(c, c.mainMenu, 29);
        GameDriver.waitState(c, 6);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 1);
        GameDriver.choose(c, c.mainMenu, 31);
        GameDriver.waitState(c, 7);
        GameDriver.key(c, GameDriver.RIGHT_SOFT);
        GameDriver.waitState(c, 1);
    }

    @Test
    public void c_settingsToggle() throws Exception {
        GameDriver.choose(c, c.mainMenu, 30);
        GameDriver.waitState(c, 21);
        GameDriver.choose(c, c.settingsMenu, 48);
        assertFalse(c.soundOn);
        // The sound entry swaps text 48 for 49 in place: the selection now yields 49 and the index
        // for 48 is hidden.
        assertEquals("the entry now reads sound off", 49, c.settingsMenu.firstItem + c.settingsMenu.selected);
        assertTrue(c.settingsMenu.disabled[0]);
        GameDriver.choose(c, c.settingsMenu, 50);
        assertFalse(c.vibrateOn);
        GameDriver.choose(c, c.settingsMenu, 49);
        assertTrue(c.soundOn);
        // Sound is turned off again, so both saved settings should read false.
        GameDriver.choose(c, c.settingsMenu, 48);
        GameDriver.choose(c, c.settingsMenu, 52);
        GameDriver.waitState(c, 1);
    }

    @Test
    public void d_newGameAndBack() throws Exception {
        GameDriver.choose(c, c.mainMenu, 27);
        GameDriver.waitState(c, 24);
        GameDriver.choose(c, c.modeMenu, 44);
        GameDriver.waitState(c, 1);
    }

    @Test
    public void e_exitKeepsTheSettings() throws Exception {
        GameDriver.choose(c, c.mainMenu, 32);
        GameDriver.waitUntil("the MIDlet destroyed",
                () -> org.microemu.MIDletBridge.getCurrentMIDlet() != BaseMidlet.getMidlet());
        RecordStore store = RecordStore.openRecordStore("options", false);
        // The newest record is taken to be the one before getNextRecordID, and its first two
        // booleans are sound and vibration.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        assertFalse("sound", in.readBoolean());
        assertFalse("vibration", in.readBoolean());
    }
}

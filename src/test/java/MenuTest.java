import static org.junit.Assert.*;

import org.junit.Test;

/** The level menu's shape: 11 items from text 15, 6 drawn at once. */
public class MenuTest {
    static Menu levelMenu(int... hidden) {
        Menu m = new Menu(11, 15);
        m.visibleCount = 6;
        for (int id : hidden) {
            m.setEnabled(id, true);
        }
        return m;
    }

    @Test
    public void movingSkipsHiddenItemsAndScrollsOverEnabledOnes() {
        Menu m = levelMenu(18, 22);
        assertEquals(9, m.clamp(0, 10));
        int[] expected = {1, 2, 4, 5, 6, 8, 9, 10, 10};
        for (int i = 0; i < expected.length; i++) {
            m.move(false);
            assertEquals(expected[i], m.selected);
            assertTrue(m.clamp(m.scrollTop, m.selected) <= 6);
            assertFalse(m.disabled[m.scrollTop]);
        }
        assertEquals("the last six enabled items are drawn", 4, m.scrollTop);
        m.move(true);
        assertEquals(9, m.selected);
        assertEquals(4, m.scrollTop);
        for (int i = 0; i < 8; i++) {
            m.move(true);
        }
        assertEquals(0, m.selected);
        assertEquals(0, m.scrollTop);
    }

    @Test
    public void refreshPutsTheSelectionOnAnEnabledItem() {
        Menu m = levelMenu(18, 22);
        m.setSelected(18);
        m.refresh();
        assertEquals("the next one below", 19, m.firstItem + m.selected);
        m = levelMenu(24, 25);
        m.setSelected(25);
        m.refresh();
        assertEquals("none below: the nearest above", 8, m.selected);
        assertTrue(m.clamp(m.scrollTop, m.selected) <= 6);
    }

    @Test
    public void anItemEnabledAgainIsDrawnAtOnce() {
        // The main menu: continue (26) is hidden at the first start, shown once a battle runs.
        Menu m = new Menu(7, 26);
        m.visibleCount = 6;
        m.setEnabled(26, true);
        m.refresh();
        assertEquals(1, m.scrollTop);
        m.setEnabled(26, false);
        m.refresh();
        assertEquals(0, m.scrollTop);
        // Settings: sound on again (48) above the view that starts on sound off (49).
        m = new Menu(5, 48);
        m.setEnabled(48, true);
        m.setEnabled(51, true);
        m.setSelected(52);
        m.move(true);
        m.move(true);
        assertEquals(1, m.scrollTop);
        m.setEnabled(48, false);
        m.setEnabled(49, true);
        assertEquals(0, m.scrollTop);
    }
}

/*
 * Tests Menu on its own, without the game. levelMenu builds 11 items from text 15 with six drawn
 * at once, passing each listed id to setEnabled with true to hide it. The tests check that move
 * skips hidden items and keeps at most six enabled items from scrollTop to the selection. They
 * also check that refresh moves a selection off a hidden item downward first, upward when nothing
 * is below, and that the main menu scrolls only when more than six items are enabled.
 */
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
        assertEquals(9, m.countEnabled(0, 10));
        // Indices 3 and 7 (texts 18 and 22) are skipped, and at the last index, 10, a further move
        // stays put.
        int[] expected = {1, 2, 4, 5, 6, 8, 9, 10, 10};
        for (int i = 0; i < expected.length; i++) {
            m.move(false);
            assertEquals(expected[i], m.selected);
            assertTrue(m.countEnabled(m.scrollTop, m.selected) <= 6);
        }
        assertEquals("from hidden 18 on, the last six enabled items are drawn", 3, m.scrollTop);
        m.move(true);
        // Moving up inside the view leaves scrollTop where it was.
        assertEquals(9, m.selected);
        assertEquals(3, m.scrollTop);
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
        // Texts 24 and 25 are indices 9 and 10, both hidden, so the selection falls back to index
        // 8.
        assertEquals("none below: the nearest above", 8, m.selected);
        assertTrue(m.countEnabled(m.scrollTop, m.selected) <= 6);
    }

    @Test
    public void theMainMenuScrollsOnlyWhenItsItemsDoNotFit() {
        // After a restart: continue (26) hidden, load shown, exit selected.
        Menu m = new Menu(7, 26);
        m.visibleCount = 6;
        m.setEnabled(26, true);
        m.setSelected(32);
        m.refresh();
        // drawMenu counts scrollTop as items above the view: six that fit get no arrows.
        assertEquals(0, m.scrollTop);
        m.setEnabled(26, false);
        // Enabling continue again makes seven items, one more than fits.
        assertEquals("seven: the first one scrolls out", 1, m.scrollTop);
        m.setEnabled(26, true);
        assertEquals(0, m.scrollTop);
    }
}

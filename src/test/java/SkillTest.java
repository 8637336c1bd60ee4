/*
 * Drives the level 6 engineer through its skills by action-menu id, each applied one cell away
 * from (7,9), and checks the map, item slots and hit points each one changes. The last mine then
 * meets a hand-set area victory condition. Every step shares one static battle, so each starts
 * from the state the one before left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 6: the engineer (id 1) at (7,9) stands below the captured gate (7,8)-(8,8). */
public class SkillTest {
    static GameCanvas c;
    static Unit engineer;

    @BeforeClass
    public static void setUp() throws Exception {
        c = GameDriver.battle(6);
        engineer = c.units[0];
        assertEquals(11, engineer.kind);
        GameDriver.noRandom();
    }

    /** Selects the engineer, chooses the skill in its action menu and applies it one cell away. */
    static void skill(int id, int direction) throws Exception {
        engineer.endAction(); // ready again
        GameDriver.cursor(c, 7, 9);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 20);
        GameDriver.choose(c, c.actionMenu, id);
        GameDriver.waitState(c, 5);
        GameDriver.move(c, direction);
        GameDriver.key(c, '5');
        GameDriver.waitUntil("skill " + id, () -> c.boards[0].actionCode == 10);
        assertFalse(engineer.ready);
    }

    /**
     * Returns the first of the side's 15 item slots that is unspent and lies at (col,row), or -1
     * if there is none; positions must have at least 15 rows.
     */
    static int ownItemAt(Tile side, int col, int row) {
        for (int i = 0; i < 15; i++) {
            if (!side.spent[i] && side.positions[i][0] == col && side.positions[i][1] == row) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void recaptureLayClearAndRepair() throws Exception {
        skill(37, '2');
        assertEquals("the gate is class 4 again", 19, c.tileMap[7][8]);
        assertEquals(19, c.tileMap[8][8]);

        skill(36, '4');
        assertTrue("a mine at (6,9)", ownItemAt(c.boards[0], 6, 9) >= 0);

        skill(34, '4');
        assertEquals("the mine is cleared", -1, ownItemAt(c.boards[0], 6, 9));

        // The patient is placed at (8,9), right of the engineer, so that skill 35 applied with '6'
        // reaches it.
        Unit patient = c.units[1];
        patient.init(8, 9, 0, 2, (byte) 0, (byte) 2);
        patient.hp = 50;
        skill(35, '6');
        assertEquals(70, patient.hp); // (40 + 0) / 2

        skill(36, '4');
        c.condType = 3; // victory: an own item inside (5,8)-(6,9)
        c.condMinCol = 5;
        c.condMaxCol = 6;
        c.condMinRow = 8;
        c.condMaxRow = 9;
        GameDriver.endTurn(c);
        GameDriver.waitState(c, 40);
    }
}

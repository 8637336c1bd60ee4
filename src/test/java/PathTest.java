/*
 * Selects the level-1 light tank and checks tileState, which holds the move points left on
 * reaching each cell, or -1. selectTile then builds a route into pathBuffer, listed from the
 * chosen cell back to the unit. pathCount is one less than the number of cells on the route, or -1
 * when the cell is outside the area.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1: the light tank at (2,9) has 68 points; road costs it 10, plain 15, water is closed. */
public class PathTest {
    @Test
    public void reachableAreaAndRoute() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        GameDriver.cursor(c, 2, 9);
        GameDriver.key(c, '5');
        assertEquals(2, c.boards[0].selectedIndex);
        byte[][] s = c.tileState;
        assertEquals(68, s[2][9]);
        // A road step costs 10, so 68 goes to 58 and then 48, while the plain step to (2,8) costs
        // 15 and leaves 53.
        assertEquals(58, s[3][9]);
        assertEquals(48, s[3][8]);
        assertEquals(8, s[3][4]);
        assertEquals("out of points", -1, s[3][3]);
        assertEquals(53, s[2][8]);
        assertEquals(43, s[0][9]);
        assertEquals("occupied", -1, s[1][10]);
        assertEquals("occupied", -1, s[3][10]);
        assertEquals(28, s[4][11]);

        c.selectTile(3, 5);
        int[][] route = {{3, 5}, {3, 6}, {3, 7}, {3, 8}, {3, 9}, {2, 9}};
        assertEquals(route.length - 1, c.pathCount);
        for (int i = 0; i < route.length; i++) {
            assertArrayEquals(route[i], new int[]{c.pathBuffer[i][0], c.pathBuffer[i][1]});
        }
        c.selectTile(3, 3);
        assertEquals("no route out of the area", -1, c.pathCount);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

/** Level 4: the village (cols 1-3, rows 3-4) is a class-4 region with neutral units 40 and 41. */
public class RegionTest {
    @Test
    public void walkingInConvertsTheRegionAndItsUnitsThenCaptureRevertsIt() throws Exception {
        GameCanvas c = GameDriver.battle(4);
        Unit walker = c.units[0], enemy = c.units[5], n40 = c.units[10], n41 = c.units[11];
        assertEquals(40, n40.id);
        walker.init(3, 5, 0, 2, (byte) 0, (byte) 1);
        enemy.init(1, 4, 1, 6, (byte) 1, (byte) 20); // an enemy standing in the region
        c.boards[1].positions[0] = new int[]{2, 3};   // and an enemy item in it
        c.boards[1].spent[0] = false;
        c.boards[0].revealAround(3, 5, 5);
        GameDriver.cursor(c, 3, 5);
        GameDriver.key(c, '5');
        GameDriver.move(c, '2');
        GameDriver.key(c, '5'); // one step north, into the region
        GameDriver.waitUntil("walk", () -> c.boards[0].actionCode == 10 && walker.cellY == 4);

        for (int x = 1; x <= 3; x++) {
            for (int y = 3; y <= 4; y++) {
                assertEquals("class 5 at " + x + "," + y, 16, c.tileMap[x][y]);
            }
        }
        assertTrue(c.boards[1].spent[0]);
        // [side 0][side 1], the joined units after side 0's own, in board order
        Unit[] side0 = {c.units[0], c.units[1], c.units[2], c.units[3], c.units[4], enemy, n40, n41};
        assertEquals(8, c.boards[0].count);
        assertEquals(8, c.boards[1].firstIndex);
        assertEquals(4, c.boards[1].count);
        assertEquals(12, c.movableCount);
        assertEquals(12, c.unitCount);
        for (int i = 0; i < 8; i++) {
            assertSame(side0[i], c.units[i]);
            assertEquals(0, c.units[i].team);
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(21 + i, c.units[8 + i].id);
            assertSame(c.units[8 + i], c.enemyBoard.units[i]);
        }

        GameDriver.freeze(c);
        Unit engineer = c.units[2];
        engineer.init(4, 3, 11, 4, (byte) 0, (byte) 3);
        engineer.capture(3, 3); // what the recapture skill does
        for (int x = 1; x <= 3; x++) {
            for (int y = 3; y <= 4; y++) {
                assertEquals("class 4 again at " + x + "," + y, 19, c.tileMap[x][y]);
            }
        }
        assertEquals(0, engineer.movePoints);
        assertEquals("units stay with the side they joined", 8, c.boards[0].count);
    }
}

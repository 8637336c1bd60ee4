/*
 * Saves a battle through the level menu, loses it, loads it from the main menu and compares text
 * snapshots taken before and after. Hit points, upgrades, items and AI modes are first changed by
 * hand, so each of them must survive the round trip. snapshot and loseAndLoad are the shared
 * yardstick and path back in, also used by SaveLoadReinforcementTest.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SaveLoadTest {
    /**
     * Writes the turn, the cursor, each unit slot below unitCount and each side's fog, items,
     * cooldown and upgrades into one string. Two states then compare with a single assertEquals,
     * and a failure shows the differing line.
     */
    static String snapshot(GameCanvas c) {
        StringBuilder s = new StringBuilder("turn " + c.turnCounter + " cursor " + c.cursorPixelX + "," + c.cursorPixelY);
        for (int i = 0; i < c.unitCount; i++) {
            Unit u = c.units[i];
            s.append("\n").append(i).append(" id ").append(u.id).append(" at ").append(u.cellX).append(",")
                    .append(u.cellY).append(" kind ").append(u.kind).append(" hp ").append(u.hp).append(" movePoints ")
                    .append(u.movePoints).append(" dir ").append(u.direction).append(" team ").append(u.team)
                    .append(u.dead ? " dead" : "").append(u.ready ? " ready" : "");
        }
        for (Tile t : c.boards) {
            s.append("\nside ").append(t.firstIndex).append("+").append(t.count)
                    .append(" fog ").append(Arrays.deepToString(t.fog)).append(" items ")
                    .append(Arrays.deepToString(t.positions)).append(Arrays.toString(t.spent))
                    .append(" cooldown ").append(t.cooldown).append(" upgrades ")
                    .append(Arrays.toString(t.upgradePoints)).append(Arrays.toString(t.upgradeLevel));
        }
        // The enemy board's AI modes appear only on this line.
        s.append("\nupgrades ").append(Arrays.toString(c.boards[0].upgradePoints))
                .append(Arrays.toString(c.boards[0].upgradeLevel))
                .append(" ai ").append(Arrays.toString(c.enemyBoard.unitModes));
        return s.toString();
    }

    @Test
    public void savedBattleLoadsBackFromTheMainMenu() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        Unit unit = c.units[0];
        GameDriver.key(c, '5');
        GameDriver.move(c, '2');
        GameDriver.key(c, '5');
        GameDriver.waitUntil("walk", () -> c.boards[0].actionCode == 10 && unit.cellY == 9);
        // These fields are set directly rather than played, so the loaded state can only match if
        // the save writes them.
        c.units[3].hp = 42;
        c.boards[0].upgradePoints[2] = 33;
        c.boards[0].upgradeLevel[1] = 2;
        c.boards[1].spent[0] = false;
        c.boards[1].positions[0] = new int[]{5, 6};
        c.enemyBoard.unitModes[1] = 3;
        GameDriver.cursor(c, 3, 10);
        GameDriver.key(c, '5'); // saved with a unit selected that has a skill: a found mine beside it
        c.boards[1].spent[1] = false;
        c.boards[1].positions[1] = new int[]{3, 9};
        c.boards[1].highlighted[1] = true;
        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 22);
        GameDriver.waitState(c, 5);
        String saved = snapshot(c);

        loseAndLoad(c, 3);
        assertEquals(saved, snapshot(c));
        // snapshot leaves out the selection and the reachable-area grid, so these checks cover
        // them: the unit selected at (3,10) is index 1, and its cell holds its move points again.
        assertEquals(1, c.boards[0].selectedIndex);
        assertEquals("its reachable area is filled again", c.units[1].movePoints, c.tileState[3][10]);
    }

    /** Loses the battle (its first units killed), so that the main menu offers loading, and loads. */
    static void loseAndLoad(GameCanvas c, int killed) throws Exception {
        // With its first units reset, the battle is lost when the turn passes; the right soft key
        // then leads from state 41 through 39 to the main menu.
        for (int i = 0; i < killed; i++) {
            c.units[i].reset();
        }
        GameDriver.endTurn(c);
        GameDriver.waitState(c, 41);
        GameDriver.key(c, GameDriver.RIGHT_SOFT);
        GameDriver.waitState(c, 39);
        GameDriver.key(c, GameDriver.RIGHT_SOFT);
        GameDriver.waitState(c, 1);
        // Main menu item 28 and mode menu item 42 lead to state 33, where '5' resumes the loaded
        // battle.
        GameDriver.choose(c, c.mainMenu, 28);
        GameDriver.waitState(c, 24);
        GameDriver.choose(c, c.modeMenu, 42);
        GameDriver.waitState(c, 33);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 5);
    }
}

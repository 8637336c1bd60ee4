/*
 * Checks that damage dealt earns points that buy upgrade levels, that a level raises damage, that
 * the upgrade screen draws its text, and that levels and points carry into the next level. attack
 * readies the attacker, selects it and then the target by cursor, and waits until the target's hit
 * points drop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Infantry (class 0, power 15) hits infantry for 10 at level 0; level 1 costs 50 points. */
public class UpgradeTest {
    static void attack(GameCanvas c, Unit attacker, Unit target) throws Exception {
        attacker.endAction();
        GameDriver.cursor(c, attacker.cellX, attacker.cellY);
        GameDriver.key(c, '5');
        GameDriver.cursor(c, target.cellX, target.cellY);
        int hp = target.hp;
        GameDriver.key(c, '5');
        GameDriver.waitUntil("strike", () -> c.boards[0].actionCode == 10 && target.hp < hp);
    }

    /** Paints the upgrade screen and looks for dark text right after the first row's number. */
    static boolean inkAfterLevel(GameCanvas c) {
        // Paints onto a 240x320 image and samples a 12x12 square right of the first row's level
        // number. Its x adds the font's line width for 10, one glyph and spacing to 48, and any
        // pixel with all three channels below 0x80 counts as dark.
        Image shot = Image.createImage(240, 320);
        c.paint(shot.getGraphics());
        BitmapFont f = c.fontRenderer;
        int[] rgb = new int[12 * 12];
        shot.getRGB(rgb, 0, 12, 32 + 16 + f.getLineWidth(10) + f.glyphWidth + f.spacing, 40 + 61, 12, 12);
        for (int p : rgb) {
            if ((p >> 16 & 0xFF) < 0x80 && (p >> 8 & 0xFF) < 0x80 && (p & 0xFF) < 0x80) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void damageBuysLevelsThatHitHarderAndCarryOver() throws Exception {
        GameCanvas c = GameDriver.battle(1);
        GameDriver.noRandom();
        Unit infantry = c.units[0], enemy = c.units[3];
        enemy.init(1, 7, 1, 6, (byte) 1, (byte) 10);
        // 45 points plus 10 from the first hit reach level 1's cost of 50, leaving 5.
        c.boards[0].upgradePoints[0] = 45;
        attack(c, infantry, enemy);
        assertEquals(90, enemy.hp);
        assertEquals(1, c.boards[0].upgradeLevel[0]);
        assertEquals(5, c.boards[0].upgradePoints[0]);

        GameDriver.key(c, GameDriver.LEFT_SOFT);
        GameDriver.choose(c, c.levelMenu, 21);
        GameDriver.waitState(c, 37);
        assertTrue("级 after the first level number", inkAfterLevel(c));
        GameDriver.key(c, GameDriver.RIGHT_SOFT);
        GameDriver.waitState(c, 5);

        attack(c, infantry, enemy);
        assertEquals("10 + 15 * 1 / 8", 79, enemy.hp);

        for (int i = 3; i < 5; i++) {
            c.units[i].reset();
        }
        GameDriver.endTurn(c);
        GameDriver.waitState(c, 40);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 33);
        GameDriver.key(c, '5');
        GameDriver.waitState(c, 29);
        assertEquals("upgrades carry over to the next level", 1, c.boards[0].upgradeLevel[0]);
        assertEquals(16, c.boards[0].upgradePoints[0]);
    }
}

/*
 * Checks attack damage between one side-0 unit and one side-1 unit on a frozen level-1 board with
 * the random rolls at 0. hit re-initialises both units before each attack, so every case starts
 * from fresh units whatever ran before it. It returns the damage after checking that it was taken
 * from the target's hp and that the attacker's move points were spent.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Damage rules with the random rolls at 0: 3/4 power, less 3/4 of the defence the side hit. */
public class DamageTest {
    static GameCanvas c;
    static Unit a, b;

    @BeforeClass
    public static void setUp() throws Exception {
        c = GameDriver.battle(1);
        // The game thread is paused first, so its updates cannot move or change the two units
        // while the attacks are made directly.
        GameDriver.freeze(c);
        GameDriver.noRandom();
        a = c.units[0];
        b = c.units[3];
    }

    /**
     * The attacker's cell sets the angle of the hit on the target at (5,5), which faces east: from
     * (8,5) it is a front hit, from (5,2) a side hit and from (2,5) a rear hit.
     */
    static int hit(int kindA, int colA, int rowA, int kindB) {
        a.init(colA, rowA, kindA, 0, (byte) 0, (byte) 1);
        b.init(5, 5, kindB, 0, (byte) 1, (byte) 10); // faces east
        int hp = b.hp;
        int damage = a.attack(b);
        assertEquals(hp - damage, b.hp);
        assertEquals(0, a.movePoints);
        return damage;
    }

    @Test
    public void frontSideAndRearDefence() {
        // tank (power 95) on a light tank (defence 27 / 18 / 10): 70 - 19, 70 - 13, 70 - 7
        assertEquals(51, hit(5, 8, 5, 2));
        assertEquals(57, hit(5, 5, 2, 2));
        assertEquals(63, hit(5, 2, 5, 2));
        assertEquals("45 degrees is a side hit", 57, hit(5, 7, 3, 2));
    }

    @Test
    public void classRules() {
        assertEquals("infantry next to its target: 4 x 10, no defence", 40, hit(0, 6, 5, 2));
        assertEquals("artillery on a light tank halves", 65, hit(9, 10, 5, 2));
        // From (7,5) the artillery is two cells away, so the 65 is halved again, giving 32 in
        // integer division.
        assertEquals("artillery at distance 2 halves again", 32, hit(9, 7, 5, 2));
        assertEquals("tank on infantry quarters", 17, hit(5, 8, 5, 1));
        assertEquals("tank on artillery quarters", 15, hit(5, 8, 5, 10));
    }

    @Test
    public void atLeastTen() {
        // Infantry two cells away gets no next-to rule, and 10 - 19 is below zero, so the floor of
        // 10 applies.
        assertEquals(10, hit(0, 7, 5, 2)); // 10 - 19 from two cells away
        // With only 5 hp left, the 10-point floor would take the target below zero, so hp must
        // stop at 0 and the unit must be marked dead.
        b.hp = 5;
        a.attack(b);
        assertTrue(b.dead);
        assertEquals(0, b.hp);
    }
}

/*
 * Drives combat through Game.step() and simulated keys on a fresh game with every actor slot above
 * 0 emptied, then calls hero and enemy methods directly to check damage, parry, level and drop
 * rules. Each test spawns the enemies it needs beside the hero through enemy() and reads results
 * from the attrs and stats arrays. Where the outcome shows only on screen, it uses render() plus
 * pixel reads.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Actors and combat: the six jobs through Game.step() and the keys, then the rules they rest on. */
public class CombatTest extends GameTestBase
{
    /**
     * Character code of '1', the first quick-slot key.
     */
    static final int KEY_1 = 49;
    Hero hero;

    @Before
    public void play()
    {
        // Empties slots from 1 up so only the enemies a test spawns can act.
        newGame();
        hero = Game.hero;
        for (int i = 1; i < Game.actors.length; i++)
        {
            Game.actors[i] = null;
        }
        step(12); // past any double-tap window of an earlier test
    }

    /** Kind 'kind' dx pixels right (dx > 0, facing the hero) or left of the hero, standing still. */
    EnemyUnit enemy(int kind, int dx)
    {
        // attrs[15] 0 faces the hero when he is to its left. State 0 and stats[39] 0, the parry
        // chance, make it stand and never parry.
        EnemyUnit e = Creature.spawn(kind, hero.getX() + dx, hero.getY());
        e.attrs[15] = (short)(dx > 0 ? 0 : 1);
        e.changeState((short)0);
        e.stats[39] = 0;
        return e;
    }

    @Test
    public void heroTurnsWalksDashesAndChainsAttacks()
    {
        int x = hero.getX();
        // A single left tap only turns: facing becomes 0 and x stays.
        tap(LEFT);
        step(1);
        assertEquals(0, hero.attrs[15]);
        assertEquals(x, hero.getX());
        press(RIGHT);
        step(5);
        release(RIGHT);
        assertEquals(1, hero.attrs[15]);
        assertTrue(hero.getX() > x);
        step(12);
        // Two left taps one frame apart enter state 9, which ends by itself within 15 frames.
        tap(LEFT);
        step(1);
        tap(LEFT);
        assertEquals(9, hero.attrs[3]);
        step(15);
        assertEquals(0, hero.attrs[3]);
        // Held fire keeps state 5 while phase climbs, for up to 60 frames until phase 4.
        press(FIRE);
        step(1);
        assertEquals(5, hero.attrs[3]);
        for (int i = 0; i < 60 && hero.phase < 4; i++)
        {
            step(1);
        }
        release(FIRE);
        assertEquals(5, hero.attrs[3]);
        assertEquals(4, hero.phase);
    }

    @Test
    public void quickSkillCastsThenRefusesWhileCoolingAndWithoutMana()
    {
        hero.storedItems.clear(); // no auto-used MP potions
        // The pixel sits near the bottom-left of the quick-slot rectangle; its color before any
        // cast is the ready look.
        short[] slot = Layout.getRect(10, 4);
        int px = slot[0] + 4, py = slot[1] + slot[3] - 4;
        render();
        int ready = pixel(px, py);
        tap(KEY_1);
        // 60 minus 10, the level-1 mana of skill 0.
        assertEquals(50, hero.stats[6]);
        assertEquals(5, hero.attrs[3]);
        assertEquals(5, hero.phase);
        render();
        assertNotEquals(ready, pixel(px, py));
        step(20);
        assertEquals(0, hero.attrs[3]);
        tap(KEY_1); // not ready
        assertEquals(50, hero.stats[6]);
        assertEquals(0, hero.attrs[3]);
        // 80 frames after the cast pass the 2 s cooldown, 40 frames at 50 ms, so the slot looks
        // ready again.
        step(60);
        render();
        assertEquals(ready, pixel(px, py));
        // 5 is below the 10 needed, so the cast is refused; with 60 it goes through.
        hero.stats[6] = 5;
        tap(KEY_1); // not enough mana
        assertEquals(5, hero.stats[6]);
        assertEquals(0, hero.attrs[3]);
        hero.stats[6] = 60;
        tap(KEY_1);
        assertEquals(50, hero.stats[6]);
    }

    @Test
    public void enemiesChaseStrikeAndShoot()
    {
        EnemyUnit e = enemy(0, 40);
        e.stats[37] = 0;
        hero.stats[44] = 0;
        boolean chased = false, struck = false;
        // Runs until stats[4] drops below stats[5] or 80 frames pass.
        for (int i = 0; i < 80 && hero.stats[4] == hero.stats[5]; i++)
        {
            step(1);
            chased |= e.attrs[3] == 11;
            // struck counts only after chase state 11 was seen, so the strike must follow the
            // chase.
            struck |= chased && e.attrs[3] == 5;
        }
        assertTrue(chased && struck);
        assertTrue(hero.stats[4] < hero.stats[5]);
        assertEquals(6, hero.attrs[3]);
        // The hit puts the hero in state 6 and raises stats[44] from 0 to 5.
        assertEquals(5, hero.stats[44]);

        // attrs[1] is the enemy's own slot, so clearing it removes the enemy before the archer.
        Game.actors[e.attrs[1]] = null;
        step(20);
        hero.stats[4] = hero.stats[5];
        EnemyUnit archer = enemy(1, 80);
        archer.stats[37] = 100;
        archer.stats[2] = 0; // stays out of melee reach
        boolean shot = false;
        for (int i = 0; i < 80 && hero.stats[4] == hero.stats[5]; i++)
        {
            step(1);
            for (int j = 1; j < Game.actors.length; j++)
            {
                // Any Attack actor in a slot counts as a shot.
                shot |= Game.actors[j] instanceof Attack;
            }
        }
        assertTrue(shot);
        assertTrue(hero.stats[4] < hero.stats[5]);

        Game.actors[archer.attrs[1]] = null;
        EnemyUnit charger = enemy(2, 60);
        charger.stats[43] = 100;
        for (int i = 0; i < 60 && charger.attrs[3] != 15; i++)
        {
            step(1);
        }
        // Two more frames show that state 15 holds.
        step(2);
        assertEquals(15, charger.attrs[3]);
        charger.receiveHit(hero); // hit mid-charge
        step(30);
        assertEquals(2, charger.stats[2]); // walks at its own speed again
    }

    @Test
    public void heroHitsAnEnemyAndDiesToOne()
    {
        EnemyUnit e = enemy(0, -20);
        e.waitTime = 1000;
        // Facing 0 turns the hero toward the enemy 20 px to his left; waitTime 1000 keeps it from
        // acting.
        hero.turn((short)0);
        tap(FIRE);
        for (int i = 0; i < 10 && e.stats[4] == e.stats[5]; i++)
        {
            step(1);
        }
        assertTrue(e.stats[4] < e.stats[5]);
        assertEquals(6, e.attrs[3]);
        render();
        // 0xFF8040 anywhere on the frame counts as the damage number.
        assertTrue("damage number drawn", onScreen(0xFF8040));

        // No stored potions, stats[4] at 1 and waitTime 0 let the enemy finish him within 200
        // frames while Game.state stays 4.
        hero.storedItems.clear();
        hero.stats[4] = 1;
        e.waitTime = 0;
        boolean dying = false;
        for (int i = 0; i < 200 && Game.state == 4; i++)
        {
            step(1);
            dying |= hero.attrs[3] == 8;
        }
        assertTrue(dying);
        assertEquals(0, hero.stats[4]);
        assertTrue(hero.hasFlag(256));
        assertEquals(2, Game.state);
    }

    @Test
    public void killGivesRageExpAndALevel()
    {
        EnemyUnit e = enemy(0, 20);
        e.waitTime = 1000;
        // stats[4] 1 makes one hit kill; the loop ends once its slot no longer holds it.
        e.stats[4] = 1;
        hero.stats[44] = 0;
        hero.stats[10] = 10;
        tap(FIRE);
        for (int i = 0; i < 60 && Game.actors[e.attrs[1]] == e; i++)
        {
            step(1);
        }
        assertNull(Game.actors[e.attrs[1]]);
        // The kill gives stats[44] 8 and level 2, and stats[4] is refilled to the new stats[5] of
        // 230.
        assertEquals(8, hero.stats[44]);
        assertEquals(2, hero.stats[0]);
        assertEquals(5, hero.stats[10]); // 10 + 15 - 20
        assertEquals(230, hero.stats[5]);
        assertEquals(230, hero.stats[4]);
    }

    @Test
    public void potionsUnderThirtyPercentAndRegenEvery125Ticks()
    {
        hero.stats[4] = 50;
        hero.stats[6] = 10;
        // One step uses one potion of each id, adding 50 to stats[4] and 30 to stats[6] and
        // leaving 2 of each.
        step(1);
        assertEquals(100, hero.stats[4]);
        assertEquals(40, hero.stats[6]);
        assertEquals(2, ((Icon)hero.storedItems.get("0")).getCount());
        assertEquals(2, ((Icon)hero.storedItems.get("2")).getCount());

        Icon charm = Icon.create((short)0, (short)2); // worn: 3 MP every 125 ticks
        hero.addToBag(charm);
        assertTrue(hero.equipItem(charm));
        int t = 12 + 1; // ticks so far: the @Before frames and the one above
        // 111 frames bring the count to 124 with stats[6] still 40; the 125th adds 3.
        step(125 - t - 1);
        assertEquals(40, hero.stats[6]);
        step(1);
        assertEquals(43, hero.stats[6]);
        assertTrue(hero.unequip(charm)); // taken off: no more
        step(125);
        assertEquals(43, hero.stats[6]);
    }

    @Test
    public void damageHalvesDefenceHasAFloorAndZeroHpMarksDying()
    {
        hero.stats[4] = 100;
        // 13 - 20 / 2 = 3; (10, 20) gives 0, raised to 1; stats[4] goes 100 - 3 - 1 = 96.
        assertEquals(3, hero.calcDamage(13, 20));
        assertEquals(1, hero.calcDamage(10, 20)); // floor of 1
        assertEquals(96, hero.stats[4]);
        assertFalse(hero.hasFlag(128));
        hero.stats[4] = 2;
        // 2 - 3 stops at 0 and sets flag 128.
        hero.calcDamage(13, 20);
        assertEquals(0, hero.stats[4]);
        assertTrue(hero.hasFlag(128));
    }

    @Test
    public void parryIsFullFacingTheHeroTwoThirdsFromTheSideAThirdFacingAway() throws Exception
    {
        // Swaps Rand's static random for one whose nextInt(n) returns n / 2; finally puts the real
        // one back for later tests.
        Field f = Rand.class.getDeclaredField("random");
        f.setAccessible(true);
        Object real = f.get(null);
        f.set(null, new Random()
        {
            public int nextInt(int n)
            {
                return n / 2; // every roll is 50 of 100
            }
        });
        try
        {
            EnemyUnit e = enemy(0, 30); // the hero is to its left: facing 0 faces him
            // Against a roll of 50: 90 facing him parries; facing 2 scales to 60 and parries;
            // facing 1 scales to 30 and is hit; 60 at facing 3 scales to 40 and is hit; 60 facing
            // him parries.
            assertTrue(parries(e, 90, 0));
            assertTrue(parries(e, 90, 2));
            assertEquals(0, e.attrs[15]); // turned to the attacker
            assertFalse(parries(e, 90, 1));
            assertFalse(parries(e, 60, 3));
            assertTrue(parries(e, 60, 0));
        }
        finally
        {
            f.set(null, real);
        }
    }

    boolean parries(EnemyUnit e, int chance, int facing)
    {
        // Each call restores full stats[4], the given facing and state 0. receiveHit returns true
        // on a hit, shown by state 6 and lost stats[4], and false on a parry, shown by state 7.
        e.stats[39] = chance;
        e.stats[4] = e.stats[5];
        e.attrs[15] = (short)facing;
        e.changeState((short)0);
        boolean hit = e.receiveHit(hero);
        assertEquals(hit ? 6 : 7, e.attrs[3]);
        assertEquals(hit, e.stats[4] < e.stats[5]);
        return !hit;
    }

    @Test
    public void levelUpKeepsSurplusExpAcrossSeveralLevels()
    {
        hero.stats[10] = 19;
        // 19 is one short of the 20 needed: -1, still level 1.
        assertEquals(-1, hero.levelUp());
        assertEquals(1, hero.stats[0]);
        hero.stats[10] = 20 + 30 + 5;
        // 55 climbs two levels, keeps 5, and sets stats[26] to 42 and stats[5] to 260.
        assertEquals(3, hero.levelUp());
        assertEquals(3, hero.stats[0]);
        assertEquals(5, hero.stats[10]);
        assertEquals(42, hero.stats[26]);
        assertEquals(260, hero.stats[5]);
    }

    @Test
    public void dropRollsGiveItemSkillAndGoldOnlyWhenTheyHit()
    {
        int gold = hero.stats[11];
        // Chance 100 gives all three drops: bag item 1, store item 12 and 60 gold; chance 0 leaves
        // every count as it was.
        kill(enemy(0, 60), 100);
        assertEquals(1, ((Icon)hero.bagItems.get("1")).getCount());
        assertEquals(1, ((Icon)hero.storedItems.get("12")).getCount());
        assertEquals(gold + 60, hero.stats[11]);
        kill(enemy(0, 60), 0);
        assertEquals(1, ((Icon)hero.bagItems.get("1")).getCount());
        assertEquals(1, ((Icon)hero.storedItems.get("12")).getCount());
        assertEquals(gold + 60, hero.stats[11]);
    }

    void kill(EnemyUnit e, int chance)
    {
        // Going by the assertions, attrs[41] is the drop chance, [42] the store item id, [43] the
        // bag item id and [44] the gold.
        e.attrs[41] = (short)chance;
        e.attrs[42] = 12;
        e.attrs[43] = 1;
        e.attrs[44] = 60;
        e.stats[4] = 0;
        for (int i = 0; i < 60 && Game.actors[e.attrs[1]] == e; i++)
        {
            step(1);
        }
        assertNull(Game.actors[e.attrs[1]]);
    }

    static boolean onScreen(int rgb)
    {
        // Scans the last render for an exact RGB match and stops at the first.
        for (int y = 0; y < H; y++)
        {
            for (int x = 0; x < W; x++)
            {
                if (pixel(x, y) == rgb)
                {
                    return true;
                }
            }
        }
        return false;
    }
}

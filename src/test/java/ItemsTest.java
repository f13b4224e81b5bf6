import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** Items bought, picked up, used, sold and worn; skills from cards, points and casting; growth to level 45. */
public class ItemsTest extends GameTestBase
{
    private static int count(Hashtable items, int id)
    {
        // Items are keyed by the id as a string; a missing key counts as zero.
        Icon icon = (Icon) items.get(id + "");
        return icon == null ? 0 : icon.getCount();
    }

    private static Icon item(int kind, int id)
    {
        return Icon.create((short) kind, (short) id);
    }

    @Test
    public void itemsAreBoughtPickedUpUsedAndSold()
    {
        newGame();
        Hero h = Game.hero;
        // bought as the shop does, one fresh icon a unit: same ids stack into one entry, the store stops at 999
        h.addToBag(item(0, 2));
        h.addToBag(item(0, 2));
        assertEquals(2, count(h.bagItems, 2));
        // 1000 adds, but the count stops at 999.
        for (int i = 0; i < 1000; i++)
        {
            h.addToStore(item(1, 2));
        }
        assertEquals(999, count(h.storedItems, 2));
        // picked up: a bag item, a store item, gold; the drop leaves no actor behind
        int gold = h.stats[11];
        // If the pickups left an actor behind, the free slot would have moved.
        int free = Game.freeSlot();
        Missile.spawn((byte) 0, 4);
        Missile.spawn((byte) 1, 12);
        Missile.spawn((byte) 2, 50);
        assertEquals(1, count(h.bagItems, 4));
        assertEquals(1, count(h.storedItems, 12));
        assertEquals(gold + 50, h.stats[11]);
        assertEquals(free, Game.freeSlot());
        // used: a potion adds its stat (clamped to the max) and is used up; the last one leaves the store
        h.stats[4] = 10;
        assertTrue(h.useItem(item(1, 0)));
        assertEquals(60, h.stats[4]);
        assertTrue(h.useItem(item(1, 1)));
        assertEquals(h.stats[5], h.stats[4]);
        h.useItem(item(1, 0));
        // These two uses empty the starting stack of 3, so the entry is removed. A fourth use
        // fails and leaves HP unchanged.
        h.useItem(item(1, 0));
        assertNull(h.storedItems.get("0"));
        h.stats[4] = 10;
        assertFalse(h.useItem(item(1, 0)));
        assertEquals(10, h.stats[4]);
        // sold: part of a stack, then the rest; what is gone can't be sold
        assertTrue(h.removeFromBag(item(0, 2), 1));
        assertEquals(1, count(h.bagItems, 2));
        // Removing more than is held still succeeds and drops the entry.
        assertTrue(h.removeFromBag(item(0, 2), 5));
        assertNull(h.bagItems.get("2"));
        assertFalse(h.removeFromBag(item(0, 2), 1));
        // 999 - 990 leaves 9.
        assertTrue(h.removeItemCount(item(1, 2), 990));
        assertEquals(9, count(h.storedItems, 2));
        assertTrue(h.removeItemCount(item(1, 12), 1));
        assertNull(h.storedItems.get("12"));
    }

    @Test
    public void equipAndUnequipMoveTheItemStats()
    {
        newGame();
        Hero h = Game.hero;
        Icon wood = item(0, 0), steel = item(0, 1), armour = item(0, 5);
        h.addToBag(steel);
        h.addToBag(armour);
        int attack = h.stats[8];
        // the preview: the item's own stats with nothing worn, the difference against the worn one after
        assertEquals(5, h.compareStats(wood)[5]);
        assertTrue(h.equipItem(wood));
        // Slot 29 holds the worn weapon id and slot 28 the armour id; -1 means empty.
        assertEquals(0, h.stats[29]);
        assertEquals(attack + 5, h.stats[8]);
        assertEquals(10, h.compareStats(steel)[5]);
        // level 5 required: refused, nothing changes
        assertFalse(h.equipItem(steel));
        assertEquals(0, h.stats[29]);
        assertEquals(attack + 5, h.stats[8]);
        h.setLevel((short) 5, false);
        // setLevel changes base attack, so the base is recomputed without wood's 5.
        attack = h.stats[8] - 5;
        // a swap in the same slot takes the old item's stats off
        assertTrue(h.equipItem(steel));
        assertEquals(1, h.stats[29]);
        assertEquals(attack + 15, h.stats[8]);
        int maxHp = h.stats[5], defence = h.stats[9];
        assertTrue(h.equipItem(armour));
        assertEquals(5, h.stats[28]);
        assertEquals(maxHp + 50, h.stats[5]);
        assertEquals(defence + 10, h.stats[9]);
        assertTrue(h.unequip(steel));
        assertTrue(h.unequip(armour));
        assertEquals(-1, h.stats[29]);
        assertEquals(-1, h.stats[28]);
        assertEquals(attack, h.stats[8]);
        assertEquals(maxHp, h.stats[5]);
        assertEquals(defence, h.stats[9]);
        assertEquals(2, count(h.bagItems, 1) + count(h.bagItems, 5));
    }

    /** Runs frames (drawing each: the card screen ends its animations while drawing) until the menu shows screen. */
    private static void untilScreen(int screen)
    {
        // Gives up after 100 frames; the assert then reports the screen it was actually on.
        for (int i = 0; i < 100 && GameMenu.getScreen() != screen; i++)
        {
            step(1);
            render();
        }
        assertEquals(screen, GameMenu.getScreen());
    }

    private static void placeCard(int downs)
    {
        tap(FIRE);
        for (int i = 0; i < downs; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        // Twelve drawn frames let the card placement animation finish.
        for (int i = 0; i < 12; i++)
        {
            render();
        }
    }

    @Test
    public void skillsAreLearnedThroughCardsAndLevelledByPoints()
    {
        newGame();
        Hero h = Game.hero;
        h.addToStore(item(1, 10)); // two wind cards (attribute 1) and a fire card (2): combo 1 + 1 + 2 - 3 = skill 1
        assertFalse(Skills.isLearned(1));
        Game.setState((byte) 7);
        // The fifth menu entry opens the card screen, screen 9.
        for (int i = 0; i < 4; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals(9, GameMenu.getScreen());
        placeCard(0);
        placeCard(0);
        placeCard(1);
        tap(FIRE);
        tap(FIRE);
        untilScreen(7);
        assertEquals(1, Skills.data[1]);
        // The card stacks are used up by the combo.
        assertNull(h.storedItems.get("10"));
        assertNull(h.storedItems.get("11"));
        // the skill screen opens on it: holding confirm spends points until the table's 60 are paid
        h.addExp(70);
        press(FIRE);
        for (int i = 0; i < 30 && Skills.data[1] == 1; i++)
        {
            step(1);
        }
        release(FIRE);
        assertEquals(2, Skills.data[1]);
        assertEquals(10, h.getExp());
        assertTrue(GameMenu.dialogOpen);
    }

    /** Presses num1 (quick slot 0, skill 0) after waiting; returns the mana spent. */
    private static int castAfter(int frames)
    {
        step(frames);
        int mp = Game.hero.stats[6];
        // '1' is key code 49.
        tap('1');
        return mp - Game.hero.stats[6];
    }

    @Test
    public void castingSpendsTheTableManaAndWaitsTheTableCooldown()
    {
        newGame();
        for (int i = 1; i < Game.actors.length; i++)
        {
            Game.actors[i] = null;
        }
        assertEquals(10, castAfter(1));
        // The cast happens on the tap's frame. 38 waited frames plus that one make 39, one short
        // of the 40-frame cooldown.
        assertEquals(0, castAfter(38)); // 2 s at 50 ms a frame: 40 frames
        assertEquals(10, castAfter(0));
        // level 4: its own row (16 mana, 1 s), at 100 ms a frame: 10 frames
        Skills.levelUp((byte) 0);
        Skills.levelUp((byte) 0);
        Skills.levelUp((byte) 0);
        Game.frameTime = 100;
        // Mana is refilled so the 16-mana level-4 cast is affordable.
        Game.hero.stats[6] = Game.hero.stats[7];
        // A 39-frame wait clears any cooldown left over from the earlier casts.
        assertEquals(16, castAfter(39));
        // 8 frames plus the tap's frame make 9, one short of 10.
        assertEquals(0, castAfter(8));
        assertEquals(16, castAfter(0));
        Game.frameTime = 50;
    }

    @Test
    public void growthFollowsTheCurvesToLevel45()
    {
        newGame();
        Hero h = Game.hero;
        int[] start = h.stats.clone();
        int[] grown = {5, 7, 8, 9, 26};
        for (int level = 2; level <= 46; level++)
        {
            int[] before = h.stats.clone();
            // Exactly the exp the next level needs, so each call gains one level.
            h.stats[10] = h.stats[26];
            h.levelUp();
            assertEquals(Math.min(level, 45), h.stats[0]);
            for (int i = 0; i < grown.length; i++)
            {
                // Level 46 is capped at 45, so on that pass nothing grows.
                assertTrue(level > 45 ? h.stats[grown[i]] == before[grown[i]] : h.stats[grown[i]] > before[grown[i]]);
            }
            assertEquals(h.stats[5], h.stats[4]);
            assertEquals(h.stats[7], h.stats[6]);
        }
        assertEquals(1907, h.stats[5]); // (20 * 44 * 44 + 3000 * 44 + 20000) / 100
        // Returning to level 1 restores every stat except exp and stat 27, which are reset by
        // hand.
        h.setLevel((short) 1, false);
        h.stats[10] = start[10];
        h.stats[27] = start[27];
        assertArrayEquals(start, h.stats);
    }
}

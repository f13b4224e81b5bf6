/*
 * Exercises saving and loading through the key paths a player uses, with direct Game.saveGame and
 * RecordStore calls for setup. Each test starts on a new game with both save stores deleted.
 * Helpers read private statics by reflection to check the dialog text and the menu's hero
 * reference. They also turn item tables into strings, so a whole inventory compares in one assert.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Save and load through the system tab and the title: two record-store slots, the game resumed, the notices. */
public class SaveTest extends GameTestBase
{
    /**
     * The expected notice texts, compared exactly with the dialog's text.
     */
    private static final String SAVED = "\u4fdd\u5b58\u6210\u529f\uff01", SAVE_ERROR = "\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01";

    @Before
    public void newGameWithEmptySlots()
    {
        Game.setState((byte) 2); // the title closes any box left open
        newGame();
        // Deleting a store that does not exist throws; the exception is ignored so either slot may
        // already be empty.
        for (int slot = 1; slot <= 2; slot++)
        {
            try
            {
                RecordStore.deleteRecordStore(Game.SAVE_NAME + slot);
            }
            catch (Exception e)
            {
            }
        }
    }

    private static Object field(Class c, String name) throws Exception
    {
        // Reads a private static field; f.get(null) only works for static fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static String message() throws Exception
    {
        // Asserts the box is open first, so a missing notice fails here instead of reading stale
        // text.
        assertTrue(GameMenu.dialogOpen);
        return (String) field(GameMenu.class, "dialogText");
    }

    /** Lets the message box grow, answers it with its left label, and runs the frame after. */
    private static void answer()
    {
        step(6);
        tap(SOFT_L);
        step(1);
    }

    /** System tab (from play), option 0 save or 1 load. */
    private static void system(int option)
    {
        // Sets state 7 directly instead of walking the menu; the cursor starts on option 0, so
        // option DOWN taps reach it.
        Game.setState((byte) 7);
        for (int i = 0; i < option; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
    }

    private static String items(Hashtable t)
    {
        String s = "";
        // Only ids 0 to 31 are listed, in order, as id x count, so tables with the same contents
        // give the same string.
        for (int id = 0; id < 32; id++)
        {
            Icon icon = (Icon) t.get(id + "");
            s += icon == null ? "" : id + "x" + icon.getCount() + " ";
        }
        return s;
    }

    @Test
    public void saveIntoAnEmptySlotThenOverAUsedOne() throws Exception
    {
        system(0);
        assertEquals(111, GameMenu.getScreen());
        assertSame(Game.UNUSED, Game.getSlotNames()[0]);
        assertSame(Game.UNUSED, Game.getSlotNames()[1]);
        tap(FIRE); // empty: saved at once
        assertEquals(SAVED, message());
        assertTrue(Game.slotUsed[0]);
        answer();
        tap(DOWN);
        // Gold 500 + 100 = 600 is saved into slot 2; a further 100 makes 700, not yet saved, while
        // slot 2's name still ends with 600.
        Game.hero.addGold(100);
        tap(FIRE);
        answer();
        Game.hero.addGold(100);
        tap(FIRE); // used: asked first, nothing written yet
        assertEquals("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", message());
        assertTrue(Game.getSlotNames()[1].endsWith("\u91d1600"));
        answer();
        assertEquals(SAVED, message());
        // readSlots reloads the names from the stores, showing 500 in slot 1 and 700 in slot 2
        // after the overwrite.
        Game.readSlots();
        assertEquals("\u7b49\u7ea71 \u91d1500", Game.getSlotNames()[0]);
        assertEquals("\u7b49\u7ea71 \u91d1700", Game.getSlotNames()[1]);
    }

    @Test
    public void loadFromTheTitleAndTheSystemTabResumesTheSavedGame() throws Exception
    {
        Hero saved = Game.hero;
        saved.setLevel((short) 5, false);
        saved.addToBag(Icon.create((short) 0, (short) 1));
        saved.equipItem(Icon.create((short) 0, (short) 1));
        saved.addToStore(Icon.create((short) 1, (short) 12));
        saved.addGold(321);
        Skills.levelUp((byte) 1);
        saved.setSkillSlot((byte) 0, (short) 0, (short) 1); // num1 casts skill 1
        assertTrue(Game.saveGame(Game.SAVE_NAME, 1));
        // The expected values are copied (array clones and strings), so the loads below cannot
        // change them.
        int[] stats = saved.stats.clone();
        String bag = items(saved.bagItems), store = items(saved.storedItems);
        byte[] skills = Skills.data.clone();
        // Route 0 loads from the title (DOWN, FIRE reach state 13) and route 1 from the system
        // tab. Each starts on a new game with skill slot 0 cleared, so the cast at the end proves
        // the slot was restored.
        for (int route = 0; route < 2; route++)
        {
            Game.newGame();
            Game.hero.setSkillSlot((byte) 0, (short) 0, (short) 0);
            if (route == 0)
            {
                Game.setState((byte) 2);
                tap(DOWN);
                tap(FIRE);
                assertEquals(13, Game.state);
            }
            else
            {
                system(1);
            }
            assertEquals(13, GameMenu.getScreen());
            // Level 5 and 500 + 321 = 821 gold, read from the slot name.
            assertEquals("\u7b49\u7ea75 \u91d1821", Game.getSlotNames()[0]);
            tap(FIRE);
            Hero h = Game.hero;
            assertEquals(4, Game.state);
            assertSame(h, Game.actors[0]);
            assertSame(h, Game.targets[0]);
            // The loaded hero must replace the old one everywhere it is held: actors, targets and
            // the menu's private reference.
            assertSame(h, field(GameMenu.class, "hero"));
            assertArrayEquals(stats, h.stats);
            assertEquals(bag, items(h.bagItems));
            assertEquals(store, items(h.storedItems));
            assertArrayEquals(skills, Skills.data);
            int mp = h.stats[6];
            // Key 1 casts from the restored skill slot and costs exactly skill 1's mana.
            tap('1');
            assertEquals(mp - Skills.getManaCost((byte) 1), h.stats[6]);
        }
    }

    @Test
    public void loadingAnEmptyOrBrokenSlotShowsItsNotice() throws Exception
    {
        Hero h = Game.hero;
        Game.setState((byte) 2);
        tap(DOWN);
        tap(FIRE);
        // FIRE on the empty first slot gives the no-save notice.
        tap(FIRE);
        assertEquals("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", message());
        answer();
        assertFalse(GameMenu.dialogOpen);
        // a record cut short: its name reads, the quests at its end don't
        Skills.levelUp((byte) 2);
        h.setSkillSlot((byte) 0, (short) 0, (short) 2);
        Game.saveGame(Game.SAVE_NAME, 1);
        RecordStore rs = RecordStore.openRecordStore(Game.SAVE_NAME + 1, false);
        byte[] b = rs.getRecord(1);
        rs.setRecord(1, b, 0, b.length - 4);
        rs.closeRecordStore();
        // Skills and slot 0 are reset after saving, so a partial load would show as skill 2
        // learned or slot 0 set.
        Skills.reset();
        h.setSkillSlot((byte) 0, (short) 0, (short) 0);
        tap(SOFT_R);
        tap(DOWN);
        tap(FIRE);
        assertTrue(Game.slotUsed[0]);
        tap(FIRE);
        assertEquals("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", message());
        // The failed load stays on screen 13 and keeps the same hero, the reset skills and the
        // cleared slot.
        assertEquals(13, Game.state);
        assertSame(h, Game.hero);
        assertSame(h, Game.actors[0]);
        assertFalse(Skills.isLearned(2));
        assertEquals(0, ((int[]) field(Hero.class, "skillSlots"))[0]);
    }

    @Test
    public void aFailedSaveShowsItsNotice() throws Exception
    {
        assertTrue(Game.saveGame(Game.SAVE_NAME, 1));
        system(0);
        int[] stats = Game.hero.stats;
        Game.hero.stats = null; // hero.save throws
        tap(FIRE);
        answer(); // overwrite
        assertEquals(SAVE_ERROR, message());
        answer(); // the notice closes, the screen takes keys again
        assertFalse(GameMenu.dialogOpen);
        tap(DOWN);
        tap(FIRE); // empty slot
        // Saving into the empty slot 2 fails the same way.
        assertEquals(SAVE_ERROR, message());
        Game.hero.stats = stats;
        Game.readSlots();
        // Slot 1 keeps the earlier 500-gold save and slot 2 stays unused, so neither failed write
        // left a record behind.
        assertEquals("\u7b49\u7ea71 \u91d1500", Game.getSlotNames()[0]);
        assertFalse(Game.slotUsed[1]);
    }
}

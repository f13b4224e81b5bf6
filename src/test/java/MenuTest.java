/*
 * Drives the menus end to end with simulated key taps. It checks both the state the game exposes
 * (Game.state, GameMenu.getScreen(), hero stats, item tables, Skills.data, ItemList) and pixels of
 * the rendered screen. Each test starts from a fresh game with no dialog open. Helpers build
 * common key sequences, such as opening the menu, jumping to a system option or dismissing a
 * message box. The pixel helpers render first and then read Layout rectangles, so many checks
 * count non-background pixels instead of reading text.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** The menus driven as the player drives them: keys into Game.step(), GameMenu.update() behind it. */
public class MenuTest extends GameTestBase
{
    /**
     * Colours compared with rendered pixels. POPUP at one fixed point means a popup box is drawn,
     * MARK at a rect's top-left means that row is highlighted, GREEN is the colour of an improved
     * stat, and PANEL and FIELD are backgrounds that ink() counts against.
     */
    static final int POPUP = 16379058, MARK = 0xF9EC08, GREEN = 0x40FF40, PANEL = 0xE8D5A0, FIELD = 0xFFF8E0;
    Hero h;

    @Before
    public void start()
    {
        newGame();
        // dialogOpen is static, so it is cleared here and a box left open by an earlier test
        // cannot carry over.
        GameMenu.dialogOpen = false;
        h = Game.hero;
    }

    /**
     * Taps a key n times; an n of zero or less taps nothing, which system() relies on when the
     * cursor already sits on the option.
     */
    static void taps(int key, int n)
    {
        for (int i = 0; i < n; i++)
        {
            tap(key);
        }
    }

    /** Left soft key in play, then an idle frame. */
    static void menu()
    {
        tap(SOFT_L);
        step(1);
    }

    /** From play to the system tab, then option n of the system menu. */
    static void system(int n)
    {
        menu();
        taps(RIGHT, 5);
        // Moves by the signed distance from wherever the menu left the cursor; from option 1 to 4
        // this taps DOWN three times, and from 3 to 2 it taps UP once.
        taps(n >= Game.selectedOption ? DOWN : UP, Math.abs(n - Game.selectedOption));
        tap(FIRE);
    }

    /** Lets the message box grow, confirms it, then idle frames. */
    static void dismiss()
    {
        step(6);
        tap(SOFT_L);
        step(2);
    }

    /** Steps and draws while a card animation runs. */
    static void animate()
    {
        // Twelve frames, each both stepped and drawn, so the card animation is over before the
        // next check.
        for (int i = 0; i < 12; i++)
        {
            step(1);
            render();
        }
    }

    /**
     * Item tables are keyed by the id's decimal string; an absent id reads as 0, so a sold-out
     * item and a never-owned one look the same.
     */
    static int count(Hashtable t, int id)
    {
        Icon i = (Icon) t.get(id + "");
        return i == null ? 0 : i.getCount();
    }

    static boolean popup()
    {
        render();
        return pixel(24, 160) == POPUP;
    }

    /**
     * The rect is {x, y, width, height}; pixels are copied row by row with the width as
     * scanlength, and the alpha byte is masked off so values compare with the 24-bit constants.
     */
    static int[] grab(short[] r)
    {
        render();
        int[] p = new int[r[2] * r[3]];
        screen.getRGB(p, 0, r[2], r[0], r[1], r[2], r[3]);
        for (int i = 0; i < p.length; i++)
        {
            p[i] &= 0xffffff;
        }
        return p;
    }

    /** Pixels of rect (screen, part) that are not colour c. */
    static int ink(int s, int part, int c)
    {
        int n = 0;
        int[] p = grab(Layout.getRect(s, part));
        for (int i = 0; i < p.length; i++)
        {
            // A c of -1 matches no masked pixel, so ink(s, part, -1) is the rect's whole area;
            // tests compare with it to tell whether all, none or some pixels are colour c.
            n += p[i] != c ? 1 : 0;
        }
        return n;
    }

    static boolean marked(int s, int part)
    {
        render();
        short[] r = Layout.getRect(s, part);
        return pixel(r[0], r[1]) == MARK;
    }

    @Test
    public void menuOpensWalksTheSixTabsAndGoesBackToPlay()
    {
        tap(SOFT_L);
        // The left soft key opens the menu at once, in state 39 on screen 3, before any idle
        // frame.
        assertEquals(39, Game.state);
        assertEquals(3, GameMenu.getScreen());
        step(1);
        tap(UP); // not a tab key
        assertEquals(3, GameMenu.getScreen());
        // RIGHT walks the tabs 3, 5, 4, 10, 7 while staying in state 39; the fifth RIGHT reaches
        // the system tab, state 7 with screen 14.
        int[] screens = {5, 4, 10, 7};
        for (int i = 0; i < screens.length; i++)
        {
            tap(RIGHT);
            assertEquals(screens[i], GameMenu.getScreen());
            assertEquals(39, Game.state);
        }
        tap(RIGHT);
        assertEquals(7, Game.state);
        assertEquals(14, GameMenu.getScreen());
        // SOFT_R goes to state 4 both from the system tab and from a tab just opened by menu().
        tap(SOFT_R);
        assertEquals(4, Game.state);
        menu();
        tap(SOFT_R);
        assertEquals(4, Game.state);
    }

    @Test
    public void storeItemsUseOneSellForHalfAndACardCannotBeUsed()
    {
        // HP is set to 10 so the potion's heal shows; the check below expects 60, capped at max HP
        // in stats[5].
        h.stats[4] = 10;
        menu();
        taps(RIGHT, 2);
        assertEquals(4, GameMenu.getScreen());
        tap(FIRE);
        tap(FIRE); // use a small HP potion
        assertEquals(2, count(h.storedItems, 0));
        assertEquals(Math.min(60, h.stats[5]), h.stats[4]);
        int gold = h.stats[11];
        tap(FIRE);
        tap(DOWN);
        tap(FIRE); // sell: the quantity prompt
        taps(RIGHT, 3); // more than the two owned
        tap(FIRE);
        assertEquals(0, count(h.storedItems, 0));
        // The quantity is capped at the two owned and each sells for half its price: 2 × 20 / 2 =
        // 20 gold.
        assertEquals(gold + 2 * 20 / 2, h.stats[11]);
        taps(DOWN, 3);
        // Three rows down from the emptied potion row is id 10, a card; using it brings up a popup
        // and leaves the one card in the store.
        assertEquals(10, ItemList.instance.getSelected().getId());
        tap(FIRE);
        assertTrue(popup());
        tap(FIRE);
        assertEquals(1, count(h.storedItems, 10));
        tap(SOFT_R);
        assertFalse(popup());
        assertEquals(4, GameMenu.getScreen());
    }

    @Test
    public void bagEquipsRefusesALowLevelAsksBeforeUnequipAndSells()
    {
        h.addToBag(Icon.create((short) 0, (short) 1)); // level 5 sword
        h.addToBag(Icon.create((short) 0, (short) 4));
        // Attack and gold are captured before any change, so equipping and selling are checked as
        // differences.
        int attack = h.stats[8], gold = h.stats[11];
        menu();
        taps(RIGHT, 3);
        assertEquals(10, GameMenu.getScreen());
        tap(FIRE);
        tap(FIRE);
        // Equipping the first bag row sets stats[29] to 0 and raises attack by 5.
        assertEquals(0, h.stats[29]);
        assertEquals(attack + 5, h.stats[8]);
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        // The second row is the level-5 sword from setup; at level 1 it is refused with a popup
        // and stats[29] stays 0.
        assertTrue(popup());
        assertEquals(0, h.stats[29]);
        tap(SOFT_R);
        tap(UP);
        tap(FIRE);
        // FIRE twice on the equipped row asks before unequipping.
        assertTrue(popup());
        tap(SOFT_R); // no: stays on
        assertEquals(0, h.stats[29]);
        tap(FIRE);
        tap(FIRE);
        // Confirming unequips: stats[29] goes back to -1 and attack to the captured value.
        assertEquals(-1, h.stats[29]);
        assertEquals(attack, h.stats[8]);
        taps(DOWN, 2);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        // Selling id 4 pays 45 gold and removes it, and the menu stays on the bag screen.
        assertEquals(gold + 45, h.stats[11]);
        assertEquals(0, count(h.bagItems, 4));
        assertEquals(10, GameMenu.getScreen());
    }

    @Test
    public void equipmentSlotsPreviewCandidatesAndTheStatsScreenFollows()
    {
        h.addToBag(Icon.create((short) 0, (short) 1));
        h.addToBag(Icon.create((short) 0, (short) 6));
        menu();
        int[] before = grab(Layout.getRect(15, 6)); // attack on the stats screen
        tap(RIGHT);
        assertEquals(5, GameMenu.getScreen());
        tap(FIRE); // weapon slot: the candidates
        step(1);
        // Choosing the weapon slot switches the item list to mode 1, with three candidates.
        assertEquals(1, ItemList.instance.getMode());
        assertEquals(3, ItemList.instance.getCount());
        int[] text = grab(Layout.getRect(12, 6));
        tap(DOWN);
        assertFalse(Arrays.equals(text, grab(Layout.getRect(12, 6)))); // the highlighted row's text
        tap(UP);
        assertTrue(ink(16, 4, GREEN) < ink(16, 4, -1)); // attack +5, better: green
        assertEquals(ink(16, 2, -1), ink(16, 2, GREEN)); // max HP +0
        tap(DOWN);
        // The second candidate is refused with a popup and nothing is equipped (-1).
        tap(FIRE);
        assertTrue(popup());
        assertEquals(-1, h.stats[29]);
        tap(SOFT_R);
        tap(UP);
        // Equipping the first candidate sets stats[29] to 0 and returns the list to mode 0, the
        // slot list.
        tap(FIRE);
        assertEquals(0, h.stats[29]);
        assertEquals(0, ItemList.instance.getMode());
        taps(DOWN, 2);
        tap(FIRE); // boots slot
        // The boots slot lists two candidates; equipping the first stores 6 in stats[32], matching
        // the id 6 added in setup.
        assertEquals(2, ItemList.instance.getCount());
        tap(FIRE);
        assertEquals(6, h.stats[32]);
        // LEFT goes back to the stats screen, whose attack rect must now be drawn differently.
        tap(LEFT);
        assertEquals(3, GameMenu.getScreen());
        assertFalse(Arrays.equals(before, grab(Layout.getRect(15, 6))));
    }

    @Test
    public void skillPointsLevelASkillAndTheNoticesSpendNothingWrong()
    {
        h.stats[27] = 60;
        menu();
        taps(RIGHT, 4);
        assertEquals(7, GameMenu.getScreen());
        step(1);
        tap(DOWN);
        tap(FIRE); // skill 1 is not learned
        assertTrue(GameMenu.dialogOpen);
        assertEquals(60, h.stats[27]);
        assertEquals(0, h.stats[55]);
        dismiss();
        tap(UP);
        press(FIRE); // held: 3, 4, ... 10 = 52 points reach the 50 needed
        for (int i = 0; i < 20 && !GameMenu.dialogOpen; i++)
        {
            step(1);
        }
        release(FIRE);
        // Once 50 points have gone in, the skill reaches level 2 and the counter in stats[54]
        // resets to 0; of the 60, 50 are spent and the 2 surplus is returned, leaving 10.
        assertEquals(2, Skills.data[0]);
        assertEquals(0, h.stats[54]);
        assertEquals(10, h.stats[27]); // the 2 over come back
        dismiss();
        press(FIRE); // 3 + 4 + the last 3
        for (int i = 0; i < 20 && !GameMenu.dialogOpen; i++)
        {
            step(1);
        }
        release(FIRE);
        assertEquals(0, h.stats[27]);
        // The last 10 points go into stats[54] without reaching another level, so the level stays
        // 2.
        assertEquals(10, h.stats[54]);
        assertEquals(2, Skills.data[0]);
        dismiss();
        Skills.data[0] = 5;
        h.stats[27] = 50;
        // At level 5 with 50 points, FIRE only opens a notice and spends nothing.
        tap(FIRE);
        assertTrue(GameMenu.dialogOpen);
        assertEquals(50, h.stats[27]);
        assertEquals(10, h.stats[54]);
        dismiss();
    }

    @Test
    public void questsShowBothTabsAndDetailsAndTaskItemsList()
    {
        // Store item id 31 gives the task-items list its second entry.
        h.addToStore(Icon.create((short) 1, (short) 31));
        system(2);
        assertEquals(8, GameMenu.getScreen());
        render();
        assertEquals(PANEL, pixel(5, 5)); // "active" tab
        assertTrue(ink(13, 13, PANEL) > 0); // three active quests
        // With three active quests, row rect 14 is drawn as plain panel.
        assertEquals(0, ink(13, 14, PANEL));
        tap(DOWN);
        assertTrue(marked(13, 7));
        tap(FIRE);
        render();
        // FIRE opens the details and turns this point from panel to field colour; SOFT_R closes
        // them again.
        assertEquals(FIELD, pixel(10, 200));
        tap(SOFT_R);
        render();
        assertEquals(PANEL, pixel(10, 200));
        tap(RIGHT); // "finished": one quest
        render();
        assertEquals(PANEL, pixel(125, 5));
        assertTrue(marked(13, 6));
        assertEquals(0, ink(13, 12, PANEL));
        tap(SOFT_R);
        assertEquals(4, Game.state);
        system(3);
        assertEquals(6, GameMenu.getScreen());
        // Option 3 lists two task items, and the second is id 31 added above.
        assertEquals(2, ItemList.instance.getCount());
        tap(DOWN);
        assertEquals(31, ItemList.instance.getSelected().getId());
        tap(SOFT_R);
        assertEquals(4, Game.state);
    }

    @Test
    public void cardsPlaceThreeShowTheComboAndUpgradeUsesThem()
    {
        h.addToStore(Icon.create((short) 1, (short) 10)); // cards: 10 (attr 1) x2, 11 (attr 2) x1
        system(4);
        assertEquals(9, GameMenu.getScreen());
        tap(FIRE);
        int[] text = grab(Layout.getRect(19, 10));
        tap(DOWN);
        tap(DOWN); // the back row has no text
        assertFalse(Arrays.equals(text, grab(Layout.getRect(19, 10)))); // the highlighted card's text
        tap(UP);
        tap(UP);
        tap(SOFT_R);
        // Two rounds of FIRE, FIRE place the two owned copies of card 10, each followed by its
        // animation.
        for (int i = 0; i < 2; i++)
        {
            tap(FIRE);
            tap(FIRE);
            animate();
        }
        tap(FIRE);
        // One row down is card 11, which fills the third slot.
        tap(DOWN);
        tap(FIRE);
        animate();
        short[] icon = Layout.getRect(17, 9);
        render();
        assertEquals(0x2878D8, pixel(icon[0] + 4, icon[1] + 4)); // combo 1 + 1 + 2
        tap(UP);
        tap(FIRE);
        tap(FIRE); // a third 10: not owned
        animate();
        // The failed placement leaves the combo icon unchanged.
        assertEquals(0x2878D8, pixel(icon[0] + 4, icon[1] + 4));
        tap(FIRE);
        tap(FIRE); // upgrade
        animate();
        step(1); // the skill screen stays
        // Upgrading raises skill 1 to level 1, uses up all three cards, and lands on the skill
        // screen 7.
        assertEquals(1, Skills.data[1]);
        assertEquals(0, count(h.storedItems, 10));
        assertEquals(0, count(h.storedItems, 11));
        assertEquals(7, GameMenu.getScreen());
    }

    @Test
    public void shopsBuyACountIntoBagAndStoreAndRefuseWithoutGold()
    {
        system(5);
        assertEquals(12, GameMenu.getScreen());
        tap(FIRE);
        taps(LEFT, 3); // not below 1
        tap(RIGHT);
        tap(FIRE); // two wooden swords at 100
        // 300 + 2 × 100 = 500 gold before buying; the bag's one sword becomes three.
        assertEquals(300, h.stats[11]);
        assertEquals(3, count(h.bagItems, 0));
        tap(SOFT_R);
        // SOFT_R from the shop list goes back to the system tab, state 7.
        assertEquals(7, Game.state);
        tap(DOWN);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        taps(LEFT, 3);
        taps(RIGHT, 2);
        tap(FIRE); // three big HP potions at 60
        assertEquals(120, h.stats[11]);
        // 300 − 3 × 60 = 120 gold, and six potions in store, so three were already there.
        assertEquals(6, count(h.storedItems, 1));
        tap(FIRE);
        tap(FIRE); // 180 more: not enough gold
        assertTrue(popup());
        assertEquals(120, h.stats[11]);
        assertEquals(6, count(h.storedItems, 1));
        tap(SOFT_R);
        assertFalse(popup());
        assertEquals(12, GameMenu.getScreen());
        tap(SOFT_R);
        assertEquals(14, GameMenu.getScreen());
    }

    @Test
    public void questListPagesAndWrapsBothWays()
    {
        // Seven active quests with detail texts 1 to 7 glyphs wide, so the ink of each quest's
        // details grows with its index.
        Game.questStates = new int[] {1, 1, 1, 1, 1, 1, 1};
        String[] t = new String[14];
        for (int i = 0; i < 7; i++)
        {
            t[2 * i] = "Q" + i;
            t[2 * i + 1] = "\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00".substring(6 - i); // i + 1 wide
        }
        Game.questTexts = t;
        system(2);
        int first = details();
        taps(DOWN, 6); // past the first page of five
        assertTrue(marked(13, 10));
        int last = details();
        assertTrue(last > first);
        tap(DOWN);
        // DOWN from the last quest wraps to the first and UP wraps back, each checked by the ink
        // of the details.
        assertEquals(first, details());
        tap(UP);
        assertEquals(last, details());
    }

    /** Ink of the highlighted quest's details. */
    static int details()
    {
        // Opens, measures and closes, so the list is left as it was.
        tap(FIRE);
        int n = ink(13, 18, FIELD);
        tap(SOFT_R);
        return n;
    }

    @Test
    public void cursorsWrapAndTheUpgradeButtonIsSkippedUntilTheSlotsAreFull()
    {
        menu();
        tap(LEFT); // tab 0 back to the last tab
        assertEquals(7, Game.state);
        // RIGHT from the system tab wraps to tab 0, screen 3; two LEFTs from there reach the skill
        // screen 7.
        tap(RIGHT);
        assertEquals(3, GameMenu.getScreen());
        taps(LEFT, 2);
        assertEquals(7, GameMenu.getScreen());
        // 10 points are enough to put some into skill 0 below.
        h.stats[27] = 10;
        tap(UP); // skill 0 up to skill 1: not learned
        tap(FIRE);
        assertTrue(GameMenu.dialogOpen);
        dismiss();
        tap(DOWN); // back round to skill 0
        tap(FIRE);
        assertTrue(h.stats[54] > 0);
        tap(SOFT_R);
        system(4);
        tap(UP); // 0 up past the button to slot 2
        assertTrue(marked(17, 4));
        tap(DOWN); // 2 down past the button to slot 0
        assertTrue(marked(17, 2));
    }

    @Test
    public void itemListPagesAndWraps()
    {
        menu();
        taps(RIGHT, 2); // store: 6 items, pages of 3
        ItemList l = ItemList.instance;
        tap(UP);
        // UP from the first row wraps to the last item, id 11, at index 2 of the page starting at
        // offset 3.
        assertEquals(11, l.getSelected().getId());
        assertEquals(3, l.getOffset());
        assertEquals(2, l.getSelectedIndex());
        tap(DOWN);
        // DOWN from the last item wraps back to the first page.
        assertEquals(0, l.getOffset());
        assertEquals(0, l.getSelectedIndex());
        taps(DOWN, 3);
        // Three DOWNs pass the first page; the second page starts at offset 3 with id 3 and shows
        // three rows.
        assertEquals(3, l.getOffset());
        assertEquals(3, l.getSelected().getId());
        assertEquals(3, l.getVisibleCount());
    }

    @Test(timeout = 10000)
    public void wrappedTextPutsAGlyphWiderThanTheBoxOnALineOfItsOwn()
    {
        int line = g.getFont().getHeight() + 1;
        // Each glyph takes its own line, and a line is the font height plus one, so the returned
        // height is two lines.
        assertEquals(2 * line, TextRenderer.drawWrappedText(g, "\u6587\u5b57", 0, 0, 0, 4, 40, 20, 0, -1));
    }
}

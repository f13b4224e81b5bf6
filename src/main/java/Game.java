/*
 * This canvas runs a fixed-rate loop on its own thread. step() takes the frame's keys and updates
 * the current state, render() draws it, and GameMenu screens and message boxes sit over the
 * states. During play, collect() snapshots the occupied actor slots and each actor updates once;
 * slot 0 is kept for the hero, and other actors take slots from freeSlot(). newGame() and
 * loadGame() build a fresh world and hero, and resumeGame() then puts the hero into play.
 * saveGame() and readSlot() use one record store per name and slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game canvas: main loop, game states, world, quests and save slots.
// States: 2 title, 4 play, 7 system tab (menu screen 14), 13 load screen from the title, 39 menu open.
public final class Game extends Canvas implements Runnable
{
    public static Hero hero;
    /**
     * Projectiles and enemies store their own slot index in attrs[1] and remove themselves by
     * nulling that entry.
     */
    public static Actor[] actors = new Actor[32];
    /**
     * Filled by collect() with the indexes of non-null slots, actorCount entries long.
     */
    public static int[] activeIds = new int[32];
    public static int actorCount;
    /**
     * The actors that enemy projectiles test against; resumeGame sets this to the hero alone.
     */
    public static Actor[] targets = new Actor[0];
    public static int[] typeFlags = {0, 1, 0, 0};
    public static SkillIcon[] sprites;
    public static SkillIcon[] effectSets;
    public static short[] spriteIndex = {1, 4, 6, 3};
    public static int areaType;
    public static int quickMode;
    public static boolean quickFlag;
    public static int frameTime = 50;
    public static int frameCount;
    public static byte state;
    public static byte previousState;
    public static int selectedOption;
    public static String[] questTexts = {
        "\u6e05\u7406\u6751\u5916", "\u51fb\u8d25\u6751\u5916\u6e38\u8361\u7684\u602a\u7269\u3002",
        "\u5bfb\u627e\u836f\u8349", "\u91c7\u56de\u836f\u8349\u4ea4\u7ed9\u6751\u957f\u3002",
        "\u521d\u5165\u6c5f\u6e56", "\u4e0e\u6751\u957f\u4ea4\u8c08\u3002"};
    public static int[] questStates = new int[3];
    public static boolean[] slotUsed = new boolean[2];
    public static short[] screenData;

    public static final String SAVE_NAME = "wunv_Name";
    public static final String UNUSED = "\u672a\u4f7f\u7528";
    private static String[] slotNames = {UNUSED, UNUSED};
    private static final String[] titleOptions = {"\u65b0\u6e38\u620f", "\u8bfb\u53d6\u8bb0\u5f55", "\u9000\u51fa\u6e38\u620f"};
    // system tab options -> menu screens: save, load, quests, task items, cards, equipment shop, item shop
    private static final int[] systemScreens = {111, 13, 8, 6, 9, 12, 12};
    private static int titleCursor;
    /**
     * Scratch list of slot indexes, sorted by feet y in drawBackground.
     */
    private static int[] drawOrder = new int[32];
    private static boolean running;

    public Game()
    {
        setFullScreenMode(true);
        // Static data is loaded before the title state is set and before the loop thread starts.
        init();
        setState((byte)2);
        running = true;
        new Thread(this).start();
    }

    // Static data: sprites, map, menu images, quick-slot rects. Tests call it directly.
    public static void init()
    {
        sprites = SkillIcon.loadAll();
        effectSets = sprites;
        Map.load(0);
        GameMenu.loadImages();
        Hero.initSlotRects();
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            try
            {
                // Any error in a frame is printed, and the loop continues with the next frame.
                step();
                repaint();
                serviceRepaints();
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
            // Pads each frame to frameTime ms: a 30 ms frame sleeps 20 ms, and a frame of 49 ms or
            // more sleeps 1 ms.
            long wait = frameTime - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    protected void keyPressed(int keyCode)
    {
        Keys.press(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        Keys.release(keyCode);
    }

    protected void paint(Graphics g)
    {
        render(g);
    }

    // One frame of logic; starts by publishing this frame's key presses.
    public static void step()
    {
        Keys.frame();
        switch(state)
        {
        case 2:
            updateTitle();
            break;
        case 4:
            updatePlay();
            break;
        case 7:
            updateSystem();
            break;
        case 13:
        case 39:
            updateMenu();
            // the card screen's back leaves screen 11, which has no input of its own
            if(GameMenu.getScreen() == 11)
            {
                GameMenu.closeScreen();
                setState((byte)7);
            }
            break;
        }
        // Counts every step, whatever the state.
        frameCount++;
    }

    // One frame of drawing.
    public static void render(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        switch(state)
        {
        case 2:
            drawTitle(g);
            return;
        case 4:
            drawBackground(g);
            if(hero == null)
            {
                return;
            }
            // Each draw call may change the clip, so the clip is reset to the full 240 by 320
            // screen before the next call.
            g.setClip(0, 0, 240, 320);
            GameMenu.drawHud(g);
            g.setClip(0, 0, 240, 320);
            hero.drawSlots(g);
            break;
        default:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            GameMenu.drawScreen(g);
            break;
        }
        // Message boxes are drawn last, on top of any state.
        if(GameMenu.dialogOpen)
        {
            g.setClip(0, 0, 240, 320);
            GameMenu.drawMessageBox(g);
        }
    }

    public static void setState(byte s)
    {
        previousState = state;
        state = s;
        switch(s)
        {
        case 2:
            titleCursor = 0;
            GameMenu.dialogOpen = false;
            clearMenu();
            break;
        case 4:
            clearMenu();
            break;
        case 7:
            GameMenu.openScreen(14);
            break;
        }
    }

    private static void clearMenu()
    {
        // Calls GameMenu.closeScreen fifteen times before title or play is shown.
        for(int i = 0; i < 15; i++)
        {
            GameMenu.closeScreen();
        }
    }

    private static void updateTitle()
    {
        if(Keys.isPressed(65537))
        {
            // Adding 2 mod 3 steps back one with wrap-around, so 0 goes to 2.
            titleCursor = (titleCursor + 2) % 3;
        }
        else if(Keys.isPressed(524290))
        {
            titleCursor = (titleCursor + 1) % 3;
        }
        else if(Keys.isPressed(20608))
        {
            Keys.clear();
            switch(titleCursor)
            {
            case 0:
                newGame();
                break;
            case 1:
                GameMenu.openScreen(13);
                setState((byte)13);
                break;
            default:
                // Ends the run loop after the current frame.
                running = false;
                if(CMIDlet.instance != null)
                {
                    CMIDlet.instance.cgdes(true);
                }
                break;
            }
        }
    }

    private static void drawTitle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x603010);
        g.fillRect(60, 140, 120, 110);
        g.setColor(0xC09040);
        g.drawRect(60, 140, 119, 109);
        for(int i = 0; i < 3; i++)
        {
            // Options sit 30 pixels apart starting at y 156, and the selected one gets a filled
            // bar behind it.
            int y = 156 + i * 30;
            if(i == titleCursor)
            {
                g.setColor(0x1476D3);
                g.fillRect(70, y - 3, 100, 24);
                g.setColor(0xFFFFFF);
            }
            else
            {
                g.setColor(0xC0C0C0);
            }
            g.drawString(titleOptions[i], 120, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // New game: map, hero in slot 0, enemies, starting gold, items and quests, then play.
    public static void newGame()
    {
        Skills.reset();
        // The map must be loaded first, because the hero starts at Map.startX and Map.startY.
        Map.load(0);
        hero = new Hero();
        // attrs[6] selects the sprite, attrs[8] and attrs[9] the position, and attrs[15] = 1 faces
        // right.
        short[] a = new short[21];
        a[6] = 1;
        a[8] = (short)Map.startX;
        a[9] = (short)Map.startY;
        a[15] = 1;
        a[16] = 4;
        a[17] = 1;
        a[18] = 1;
        a[19] = 10;
        a[20] = 10;
        hero.attrs = a;
        hero.setup();
        hero.setFlag(8);
        hero.setFlag(16);
        hero.changeState((short)0);
        // spawnEnemies puts this hero into slot 0 and clears the other slots, so it runs after
        // hero is assigned.
        spawnEnemies();
        hero.addGold(500);
        // The store gets three each of ids 0..3, then ids 10, 11 and 30, for 15 items in all.
        for(short id = 0; id < 4; id++)
        {
            for(int n = 0; n < 3; n++)
            {
                hero.addToStore(Icon.create((short)1, id));
            }
        }
        // two cards (store ids 10, 11) and a task item (30)
        hero.addToStore(Icon.create((short)1, (short)10));
        hero.addToStore(Icon.create((short)1, (short)11));
        hero.addToStore(Icon.create((short)1, (short)30));
        hero.addToBag(Icon.create((short)0, (short)0));
        // Above 0 counts as active and exactly 100 as finished, so all three quests are active and
        // quest 2 is also finished.
        questStates = new int[]{1, 99, 100};
        quickMode = 0;
        quickFlag = false;
        selectedOption = 0;
        resumeGame();
    }

    // Empties the actor slots but the hero's (slot 0) and places the map's enemies.
    private static void spawnEnemies()
    {
        // Slots 1..31 are cleared, so enemies fill them from slot 1; a spawn that finds no free
        // slot returns null and is skipped.
        for(int i = 1; i < actors.length; i++)
        {
            actors[i] = null;
        }
        actors[0] = hero;
        short[][] sp = Map.spawns;
        for(int i = 0; sp != null && i < sp.length; i++)
        {
            Creature.spawn(sp[i][0], sp[i][1], sp[i][2]);
        }
        areaType = 1;
    }

    private static void collect()
    {
        // The snapshot is taken before updates. Actors spawned during this frame wait until the
        // next frame, and actors removed meanwhile are caught by the null test.
        actorCount = 0;
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] != null)
            {
                activeIds[actorCount++] = i;
            }
        }
    }

    private static void updatePlay()
    {
        // An open message box pauses the world and takes the input.
        if(GameMenu.dialogOpen)
        {
            GameMenu.updateMessageBox();
            return;
        }
        if(Keys.isPressed(4096))
        {
            GameMenu.tabCursor[0] = 0;
            GameMenu.openScreen(3);
            setState((byte)39);
            Keys.clear();
            return;
        }
        collect();
        for(int i = 0; i < actorCount; i++)
        {
            Actor a = actors[activeIds[i]];
            if(a != null)
            {
                a.update();
            }
        }
        Camera.follow(hero);
        // Actor.updateDeath sets flag 256 once the death animation ends, which sends the game back
        // to the title.
        if(hero.hasFlag(256))
        {
            setState((byte)2);
        }
    }

    private static void updateMenu()
    {
        if(GameMenu.dialogOpen)
        {
            GameMenu.updateMessageBox();
        }
        else
        {
            GameMenu.update();
        }
    }

    private static void updateSystem()
    {
        if(GameMenu.dialogOpen)
        {
            GameMenu.updateMessageBox();
        }
        else if(Keys.isPressed(65537))
        {
            // Seven options with wrap-around; adding 6 mod 7 steps back one.
            selectedOption = (selectedOption + 6) % 7;
        }
        else if(Keys.isPressed(524290))
        {
            selectedOption = (selectedOption + 1) % 7;
        }
        else if(Keys.isPressed(20608))
        {
            setState((byte)39);
            if(selectedOption >= 5)
            {
                GameMenu.setShopType((byte)(selectedOption - 5));
            }
            GameMenu.openScreen(systemScreens[selectedOption]);
            Keys.clear();
        }
        else
        {
            GameMenu.update();
        }
    }

    public static int freeSlot()
    {
        // The search starts at 1 so slot 0 stays the hero's, and returns -1 when all 31 other
        // slots are taken.
        for(int i = 1; i < actors.length; i++)
        {
            if(actors[i] == null)
            {
                return i;
            }
        }
        return -1;
    }

    // The play scene (map, then actors from back to front); black when no game exists.
    public static void drawBackground(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if(hero == null)
        {
            return;
        }
        int camX = Camera.getX();
        int camY = Camera.getY();
        Map.draw(g, camX, camY);
        int n = 0;
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] == null)
            {
                continue;
            }
            // Insertion sort by feet y, so actors lower on screen are drawn later and appear in
            // front. With equal y the lower slot stays first, because the comparison is strict.
            int j = n++;
            while(j > 0 && actors[drawOrder[j - 1]].attrs[9] > actors[i].attrs[9])
            {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = i;
        }
        for(int i = 0; i < n; i++)
        {
            Actor a = actors[drawOrder[i]];
            g.setClip(0, 0, 240, 320);
            a.draw(g, camX, camY);
            g.setClip(0, 0, 240, 320);
            // Each actor's effects are drawn right after the actor at its screen feet position, so
            // floating texts keep the same back-to-front order.
            a.drawEffects(g, a.attrs[8] - camX, a.attrs[9] - camY);
        }
        g.setClip(0, 0, 240, 320);
    }

    // g.drawRegion with anchor 0 = TOP|LEFT; the region is clamped to the image, empty regions are skipped.
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, int anchor)
    {
        if(image == null)
        {
            return;
        }
        // Clamps the source rectangle to the image. Example: srcX -4 with width 20 becomes srcX 0
        // with width 16.
        if(srcX < 0)
        {
            width += srcX;
            srcX = 0;
        }
        if(srcY < 0)
        {
            height += srcY;
            srcY = 0;
        }
        if(srcX + width > image.getWidth())
        {
            width = image.getWidth() - srcX;
        }
        if(srcY + height > image.getHeight())
        {
            height = image.getHeight() - srcY;
        }
        if(width <= 0 || height <= 0)
        {
            return;
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static int[] getActiveQuests()
    {
        return questIds(false);
    }

    public static int[] getFinishedQuests()
    {
        return questIds(true);
    }

    private static int[] questIds(boolean finished)
    {
        int n = 0;
        int[] ids = new int[questStates.length];
        for(int i = 0; i < questStates.length; i++)
        {
            // A finished quest has a state of exactly 100, which is also above 0, so it appears in
            // both lists.
            if(finished ? questStates[i] == 100 : questStates[i] > 0)
            {
                ids[n++] = i;
            }
        }
        // Copies the result into an array of exact length.
        int[] r = new int[n];
        System.arraycopy(ids, 0, r, 0, n);
        return r;
    }

    // One record per slot store (name + slot): description, hero, quick slots, quests.
    public static boolean saveGame(String name, int slot)
    {
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The leading string is the description readSlot shows. The order of description,
            // hero, quick slots and quests must match what loadGame reads.
            out.writeUTF("\u7b49\u7ea7" + hero.stats[0] + " \u91d1" + hero.stats[11]);
            hero.save(out);
            Hero.saveSlots(out);
            Rand.write(questStates, out);
            out.flush();
            byte[] b = bytes.toByteArray();
            rs = RecordStore.openRecordStore(name + slot, true);
            // A new store gets record 1 from addRecord, and later saves overwrite record 1.
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(b, 0, b.length);
            }
            else
            {
                rs.setRecord(1, b, 0, b.length);
            }
            return true;
        }
        catch(Throwable t)
        {
            // Any failure gives false, and the store is closed either way.
            return false;
        }
        finally
        {
            close(rs);
        }
    }

    // Reads the slot into a new hero on a fresh world; the game is resumed by resumeGame().
    public static boolean loadGame(String name, int slot)
    {
        RecordStore rs = null;
        // a failed load leaves the running game's skills and quick slots as they were
        byte[] skills = Skills.data;
        ByteArrayOutputStream slots = new ByteArrayOutputStream();
        try
        {
            // Quick slots are copied to a buffer first so that a failed load can put them back.
            Hero.saveSlots(new DataOutputStream(slots));
            rs = RecordStore.openRecordStore(name + slot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // Skips the description, then reads in saveGame's order.
            in.readUTF();
            // The new hero replaces Game.hero only after every read has succeeded.
            Hero h = new Hero();
            h.load(in);
            h.loadSlots(in);
            int[] q = Rand.readInts(in);
            // The loaded hero takes slot 0, and Map.load and spawnEnemies then rebuild the world
            // around it.
            h.attrs[1] = 0;
            Map.load(0);
            hero = h;
            spawnEnemies();
            questStates = q;
            return true;
        }
        catch(Throwable t)
        {
            Skills.data = skills;
            try
            {
                // Restores the quick slots from the buffer, ignoring any error.
                hero.loadSlots(new DataInputStream(new ByteArrayInputStream(slots.toByteArray())));
            }
            catch(Throwable e)
            {
            }
            return false;
        }
        finally
        {
            close(rs);
        }
    }

    private static void close(RecordStore rs)
    {
        try
        {
            if(rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
        }
    }

    // Slot 1 or 2: its description, or UNUSED when it holds no readable save.
    public static void readSlot(int slot)
    {
        String s = null;
        RecordStore rs = null;
        try
        {
            // The store is opened without creating it, so a missing store throws and the slot
            // shows UNUSED.
            rs = RecordStore.openRecordStore(SAVE_NAME + slot, false);
            s = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
        }
        catch(Throwable t)
        {
            s = null;
        }
        finally
        {
            close(rs);
        }
        // slot is 1-based, while the arrays are 0-based.
        slotUsed[slot - 1] = s != null;
        slotNames[slot - 1] = s != null ? s : UNUSED;
    }

    public static void readSlots()
    {
        readSlot(1);
        readSlot(2);
    }

    public static String[] getSlotNames()
    {
        return slotNames;
    }

    // Puts Game.hero into play (after newGame or a load).
    public static void resumeGame()
    {
        // The hero gets slot 0 and index 0 before collect() snapshots the slots, and targets then
        // holds only the hero for enemy shots. setState(4) comes last and closes the menu screens.
        actors[0] = hero;
        hero.attrs[1] = 0;
        targets = new Actor[]{hero};
        GameMenu.setHero(hero);
        hero.changeState((short)0);
        collect();
        Camera.follow(hero);
        Keys.clear();
        setState((byte)4);
    }
}

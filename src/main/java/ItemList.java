/*
 * Builds the rows one menu mode shows. The rows come from Game.hero's bagItems and storedItems
 * tables, or from Icon's shop tables. The class also tracks a wrapping cursor and the first row of
 * the visible page. load refills the list and restores or resets the cursor, update moves the
 * cursor on key presses, and the getters give the page, the selection and the rows to the code
 * that draws them. A null entry is a back row in modes 1-4 and 7. Cursors are kept per mode in
 * saved, so load must get a mode from 0 to 10.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//菜单中的道具列表. 模式: 0 装备栏, 1-4 某类装备(已装备的在前, 末行返回), 5 仓库(不含任务物品), 6 背包,
//7 卡片(末行返回), 8 任务物品, 9 装备商店, 10 道具商店
public final class ItemList
{
    public static ItemList instance = new ItemList();

    //模式1-4(以及装备栏各行)对应的装备属性下标和道具类型
    private static final int[] slots = {0, 29, 33, 28, 32};
    /**
     * types[m] is the Icon type that mode m collects, and slots[m] is the hero stat holding the
     * worn item's key. Mode 0 reads neither.
     */
    private static final int[] types = {0, 0, 2, 3, 4};
    //装备栏四行: 武器, 饰品, 鞋, 护甲
    private static final int[] rows = {29, 33, 32, 28};

    private Vector items = new Vector();
    private int mode;
    private int cursor;
    private int offset;
    private int[] saved = new int[11]; //各模式离开时的光标

    public void load(int mode, boolean reset)
    {
        // The leaving mode's cursor is stored before the switch, so a later load(mode, false)
        // returns to it.
        saved[this.mode] = cursor;
        this.mode = mode;
        cursor = reset ? 0 : saved[mode];
        items.removeAllElements();
        Hero hero = Game.hero;
        switch(mode)
        {
            case 0:
                for(int i = 0; i < 4; i++)
                {
                    // bagItems is keyed by the decimal string of a stat value; an empty slot gives
                    // a null row.
                    items.addElement(hero.bagItems.get(hero.stats[rows[i]] + ""));
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                collect(hero.bagItems, types[mode]);
                // The worn item is the same instance that collect added, so removeElement finds it
                // by identity and it moves to the top.
                Icon worn = (Icon) hero.bagItems.get(hero.stats[slots[mode]] + "");
                if(worn != null)
                {
                    items.removeElement(worn);
                    items.insertElementAt(worn, 0);
                }
                items.addElement(null);
                break;

            case 5:
                // -6 keeps every stored item except those of type 6.
                collect(hero.storedItems, -6);
                break;

            case 6:
                collect(hero.bagItems, -1);
                break;

            case 7:
                collect(hero.storedItems, 1);
                items.addElement(null);
                break;

            case 8:
                collect(hero.storedItems, 6);
                break;

            case 9:
            case 10:
                // Mode 9 lists kind 0 and mode 10 lists kind 1. The type test lets all of kind 0
                // through, but of kind 1 only types 5 and 1, so ids 30 and 31 (type 6) stay off
                // the shelf.
                short[] ids = Icon.ids(mode - 9);
                for(int i = 0; i < ids.length; i++)
                {
                    Icon icon = Icon.create((short) (mode - 9), ids[i]);
                    int t = icon.getType();
                    if((mode == 9) || (t == 5) || (t == 1))
                    {
                        items.addElement(icon);
                    }
                }
                break;
        }
        // move(0) fits a restored cursor to the new list: a saved cursor of 5 on a 3-row list
        // becomes 2.
        move(0);
    }

    //按id排序收集; type -1 全部, -6 除任务物品外全部
    private void collect(Hashtable table, int type)
    {
        Enumeration e = table.elements();
        while(e.hasMoreElements())
        {
            Icon icon = (Icon) e.nextElement();
            int t = icon.getType();
            // Hashtable order is unspecified, so each match goes before the first entry whose id
            // is not below its own, which keeps the list sorted by id. A match with an equal id
            // goes in front of the earlier one.
            if((type == -1) || (type == t) || ((type == -6) && (t != 6)))
            {
                int i = 0;
                while((i < items.size()) && (((Icon) items.elementAt(i)).getId() < icon.getId()))
                {
                    i++;
                }
                items.insertElementAt(icon, i);
            }
        }
    }

    public void refresh()
    {
        load(mode, false);
    }

    //移动光标(循环)并按页调整偏移
    private void move(int step)
    {
        // Wraps: with 5 rows, stepping down from 4 gives 0 and stepping up from 0 gives 4. An
        // empty list leaves the cursor at 0.
        int n = items.size();
        cursor += step;
        if(cursor >= n)
        {
            cursor = step > 0 ? 0 : n - 1;
        }
        if(cursor < 0)
        {
            cursor = step < 0 ? n - 1 : 0;
        }
        if(n == 0)
        {
            cursor = 0;
        }
        // offset is the first row of the cursor's page: cursor 6 with page size 4 gives 4.
        offset = cursor - cursor % getPageSize();
    }

    public void update()
    {
        // Tests the bits Keys.bitOf gives to key codes -1 and 50, and below to -2 and 56; only
        // presses of this frame count.
        if(Keys.isPressed(65537))
        {
            move(-1);
        }
        else if(Keys.isPressed(524290))
        {
            move(1);
        }
    }

    public int getPageSize()
    {
        // Modes 5, 6 and 8 show three rows per page, every other mode four.
        return (mode == 5) || (mode == 6) || (mode == 8) ? 3 : 4;
    }

    public int getMode()
    {
        return mode;
    }

    public Icon getSelected()
    {
        if(items.size() == 0)
        {
            return null;
        }
        // Can be null on a back row or on an empty equipment slot.
        Icon icon = (Icon) items.elementAt(cursor);
        //商店里每次给出新的道具, 免得买到的道具与货架上的是同一个
        if((icon != null) && (mode >= 9))
        {
            return Icon.create(icon.data[1], icon.data[0]);
        }
        return icon;
    }

    public int getSelectedIndex()
    {
        // Row within the current page, from 0 to page size minus 1.
        return cursor - offset;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getVisibleCount()
    {
        // Example: 10 rows, page size 4 and offset 8 give 2.
        return Math.min(getPageSize(), items.size() - offset);
    }

    public Icon getItem(int index)
    {
        // index counts from the start of the whole list, not the page; add getOffset() to reach a
        // visible row.
        return (Icon) items.elementAt(index);
    }

    public int getCount()
    {
        return items.size();
    }
}

//道具: data = {id, kind, count}, kind 0 背包(装备), 1 仓库(药品、卡片、技能书、任务物品)
public final class Icon
{
    //getStats() 各项对应的主角属性下标
    public static final int[] statIndex = {4, 6, 5, 2, 7, 8, 9, 34, 35, 40, 36, 44};
    /**
     * Holds {id, kind, count}. kind picks which of the two tables in rows, names and texts every
     * lookup searches, so only 0 and 1 index them.
     */
    public short[] data;
    public short[] extra = new short[0];

    //行: {id, 类型, 需要等级, 价格, 卡片属性, 12项属性(同statIndex)}
    //类型: 背包 0 武器 2 饰品 3 护甲 4 鞋; 仓库 1 卡片 2 技能书 5 药品 6 任务物品
    private static final short[][][] rows =
    {
        {
            {0, 0, 1, 100, 0,  0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0},
            {1, 0, 5, 600, 0,  0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0},
            {2, 2, 1, 80, 0,   0, 0, 0, 0, 20, 0, 0, 0, 3, 0, 0, 0},
            {3, 2, 5, 500, 0,  0, 0, 30, 0, 50, 0, 0, 0, 0, 0, 0, 0},
            {4, 3, 1, 90, 0,   0, 0, 0, 0, 0, 0, 3, 5, 0, 0, 0, 0},
            {5, 3, 5, 550, 0,  0, 0, 50, 0, 0, 0, 10, 0, 0, 0, 0, 0},
            {6, 4, 1, 60, 0,   0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0},
            {7, 4, 5, 400, 0,  0, 0, 0, 0, 0, 0, 3, 0, 0, 5, 0, 0},
        },
        {
            {0, 5, 1, 20, 0,   50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 5, 1, 60, 0,   200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {2, 5, 1, 20, 0,   0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {3, 5, 1, 60, 0,   0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {10, 1, 1, 100, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {11, 1, 1, 150, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {12, 1, 1, 200, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {30, 6, 1, 0, 0,   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {31, 6, 1, 0, 0,   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        }
    };

    /**
     * names and texts run parallel to rows: entry [kind][r] belongs to the item at rows[kind][r],
     * which row() finds by search rather than by id. A new item needs its entry at the same
     * position in all three tables.
     */
    private static final String[][] names =
    {
        {"木剑", "精钢剑", "护身符", "玉坠", "布衣", "铁甲", "草鞋", "皮靴"},
        {"小红药", "大红药", "小蓝药", "大蓝药", "风之卡", "火之卡", "雷之卡", "旧钥匙", "密信"}
    };

    private static final String[][] texts =
    {
        {"普通的木剑,攻击+5", "精钢打造的长剑,攻击+15", "护身的符咒,魔法上限+20,魔法回复+3", "温润的玉坠,生命上限+30,魔法上限+50",
         "粗布衣服,防御+3,生命回复+5", "厚重的铁甲,生命上限+50,防御+10", "轻便的草鞋,防御+1,敏捷+2", "结实的皮靴,防御+3,敏捷+5"},
        {"恢复50点生命", "恢复200点生命", "恢复30点魔法", "恢复100点魔法", "风属性卡片,三张可合成技能等级",
         "火属性卡片,三张可合成技能等级", "雷属性卡片,三张可合成技能等级", "一把生锈的旧钥匙", "一封封好的密信"}
    };

    //未知道具
    private static final short[] none = new short[17];

    /**
     * info() returns none for any id missing from its kind's table. With type set to -1, getType
     * reports the item as unknown while level, price, card value and all 12 stats read 0.
     */
    static
    {
        none[1] = -1;
    }

    public Icon()
    {
    }

    /**
     * The new item has count 0. The arguments come as (kind, id), the reverse of data's {id, kind,
     * count} order.
     */
    public static Icon create(short kind, short id)
    {
        Icon icon = new Icon();
        icon.data = new short[] {id, kind, 0};
        return icon;
    }

    public static boolean same(Icon a, Icon b)
    {
        // Matches on id and kind only, ignoring counts; a null on either side gives false.
        return (a != null) && (b != null) && (a.data[0] == b.data[0]) && (a.data[1] == b.data[1]);
    }

    //表中的行号, 找不到为-1
    private int row()
    {
        // Ids are not row positions, so the kind's table is searched in order: kind 1, id 10 sits
        // at row 4.
        short[][] t = rows[data[1]];
        for(int i = 0; i < t.length; i++)
        {
            if(t[i][0] == data[0])
            {
                return i;
            }
        }
        return -1;
    }

    private short[] info()
    {
        int r = row();
        return r < 0 ? none : rows[data[1]][r];
    }

    //某一类道具的全部id (商店用)
    public static short[] ids(int kind)
    {
        // Ids come back in table order, e.g. ids(1) gives {0, 1, 2, 3, 10, 11, 12, 30, 31}.
        short[] r = new short[rows[kind].length];
        for(int i = 0; i < r.length; i++)
        {
            r[i] = rows[kind][i][0];
        }
        return r;
    }

    public short getId()
    {
        return data[0];
    }

    public int getType()
    {
        // Unknown items report -1 through none.
        return info()[1];
    }

    public String getName()
    {
        int r = row();
        return r < 0 ? "未知物品" : names[data[1]][r];
    }

    public String getDescription()
    {
        int r = row();
        return r < 0 ? "" : texts[data[1]][r];
    }

    public int getPrice()
    {
        return info()[3];
    }

    public int getCount()
    {
        return data[2];
    }

    public short[] getStats()
    {
        short[] s = new short[12];
        // Copies columns 5-16, and position i feeds hero stat statIndex[i]. Example: kind 0, id 3
        // gives {0, 0, 30, 0, 50, 0, ...}, so +30 goes to stat 5 and +50 to stat 7.
        System.arraycopy(info(), 5, s, 0, 12);
        return s;
    }

    //0 id, 1 类型, 2 需要等级, 3 价格, 4 卡片属性
    public int getAttr(int index)
    {
        // index must lie in 0-16; values above 4 reach the stat columns.
        return info()[index];
    }

    public short[] getAttributes()
    {
        // Holds column 4, which is nonzero only for the three cards (1, 2, 3).
        return new short[] {info()[4]};
    }

    public short[] getData()
    {
        // Returns the live array, so a caller's change to count or id alters this item.
        return data;
    }
}

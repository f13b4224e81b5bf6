//技能等级(0 未学会, 最高5级), 随主角存档
public final class Skills
{
    /**
     * One level byte per skill id 0..3; reset replaces the array, so a reference held to the old
     * one keeps the old levels.
     */
    public static byte[] data = new byte[4];

    private static final String[] names = {"旋风斩", "烈焰波", "雷霆击", "寒冰诀"};

    //[技能][等级-1] = {魔法消耗, 攻击加成, 升级所需技能点, 冷却秒数}
    private static final short[][][] table =
    {
        {{10, 20, 50, 2}, {12, 30, 100, 2}, {14, 40, 200, 2}, {16, 55, 300, 1}, {18, 70, 0, 1}},
        {{15, 30, 60, 3}, {18, 42, 120, 3}, {21, 55, 240, 3}, {24, 70, 360, 2}, {27, 90, 0, 2}},
        {{20, 40, 80, 4}, {24, 55, 160, 4}, {28, 70, 300, 4}, {32, 90, 450, 3}, {36, 115, 0, 3}},
        {{30, 60, 100, 6}, {35, 80, 200, 6}, {40, 100, 400, 5}, {45, 125, 600, 5}, {50, 150, 0, 4}}
    };

    //新游戏: 只会第一个技能
    public static void reset()
    {
        data = new byte[4];
        data[0] = 1;
    }

    public static boolean isLearned(int skill)
    {
        return (skill >= 0) && (skill < data.length) && (data[skill] > 0);
    }

    public static boolean isMaxed(int skill)
    {
        // skill must be 0..3 here, in levelUp and in getValue: unlike isLearned they index without
        // a range check.
        return data[skill] >= 5;
    }

    public static void levelUp(byte skill)
    {
        // Stops at 5, the last table row.
        if(data[skill] < 5)
        {
            data[skill]++;
        }
    }

    public static String getName(int skill)
    {
        return names[skill];
    }

    public static int getManaCost(byte skill)
    {
        return getValue(skill, 0);
    }

    //当前等级一行的某列: 0 魔法消耗, 5 攻击加成, 11 升级所需技能点, 12 冷却秒数; 其它列为0
    public static int getValue(int skill, int column)
    {
        int c;
        switch(column)
        {
            case 0:
                c = 0;
                break;
            case 5:
                c = 1;
                break;
            case 11:
                c = 2;
                break;
            case 12:
                c = 3;
                break;
            default:
                return 0;
        }
        // Level 0 reads the level-1 row, so an unlearned skill still reports values. E.g. skill 2
        // at level 3 with column 12 gives table[2][2][3] = 4 seconds. The level-5 rows need 0
        // points.
        return table[skill][Math.max(data[skill] - 1, 0)][c];
    }

    public static int getRequired(int skill, int column)
    {
        return getValue(skill, column);
    }
}

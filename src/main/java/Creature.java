/*
 * Enemy base class. spawn builds an enemy from a row of a number table read on first use. update
 * ticks down the enemy's timers before Actor.update. A melee hit chooses a reaction before
 * entering state 6. When the death animation ends, the enemy frees its slot and
 * Game.hero.rewardKill is called.
 */
import java.util.Vector;

//敌人基类: 敌人表, 生成, 受击反应, 死亡
public abstract class Creature extends Actor
{
    //每种敌人一行: 精灵id, 然后attrs[22..59]
    private static short[][] table;

    public void setup()
    {
        hitDone = true;
        attackCooldown = 0;
    }

    public boolean update()
    {
        if(attackCooldown > 0)
        {
            attackCooldown--;
        }
        if(turnDelay > 0)
        {
            turnDelay--;
        }
        return super.update();
    }

    //死亡动画结束: 移出场景, 主角得经验
    public void updateDeath()
    {
        if(animDone())
        {
            clearFlag(8 | 16 | 128);
            setFlag(256);
            Game.actors[attrs[1]] = null;
            Game.hero.rewardKill(this);
        }
    }

    //被enemy的近身攻击击中
    public boolean receiveHit(Actor enemy)
    {
        int d = calcDamage(enemy.getAttack(), stats[9]);
        showText(0, "$-" + d);
        hitDir = enemy.attrs[15];
        if(hasFlag(128))
        {
            changeState((short)8);
            return true;
        }
        takeHit(enemy, (byte)enemy.getHitType());
        // Phase counts only while the attacker is in attack state 5. Phase 4 knocks the enemy down
        // with 12 ticks of armorTime, phases 5 and 6 give reaction 1, and 7 and up give reaction
        // 2. Otherwise, below a quarter of HP, Rand.chance(40) may choose to flee; for example, 20
        // of 100 HP qualifies because 80 < 100.
        int p = enemy.attrs[3] == 5 ? enemy.phase : 0;
        armorTime = 0;
        if(p == 4)
        {
            //连击最后一击: 击倒
            reaction = 4;
            armorTime = 12;
        }
        else if(p >= 5)
        {
            reaction = (byte)(p < 7 ? 1 : 2);
        }
        else if(stats[4] * 4 < stats[5] && Rand.chance(40))
        {
            //体力低时逃离主角
            reaction = 3;
            // An attacker to the right gives 0 (left); otherwise 1.
            fleeDir = (byte)(enemy.attrs[8] > attrs[8] ? 0 : 1);
        }
        else
        {
            reaction = 0;
        }
        changeState((short)6);
        return true;
    }

    public boolean receiveShot(Attack attack)
    {
        if(!hasFlag(16))
        {
            return false;
        }
        return super.receiveShot(attack);
    }

    public void updateAttack()
    {
        stateTime++;
    }

    //在(x, y)生成kind种敌人
    public static EnemyUnit spawn(int kind, int x, int y)
    {
        if(table == null)
        {
            table = readTable("/enemy.txt", 39);
        }
        int slot = Game.freeSlot();
        if(slot < 0)
        {
            return null;
        }
        EnemyUnit e = new EnemyUnit();
        short[] a = e.attrs = new short[60];
        // Column 0 holds the sprite id, and the other 38 values fill attrs[22..59].
        System.arraycopy(table[kind], 1, a, 22, 38);
        a[0] = 1;
        a[1] = (short)slot;
        a[2] = 8 | 16;
        a[6] = table[kind][0];
        a[8] = (short)x;
        a[9] = (short)y;
        a[15] = (short)Rand.nextInt(4);
        e.setup();
        e.changeState((short)0);
        Game.actors[slot] = e;
        return e;
    }

    //文本数字表: 每行cols个整数, '#'到行尾为注释
    private static short[][] readTable(String name, int cols)
    {
        String s = Map.readText(name);
        Vector rows = new Vector();
        short[] row = new short[cols];
        int n = 0;
        int v = 0;
        int sign = 1;
        boolean in = false;
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '#')
            {
                // Skipping stops before the newline, so a number written right before '#' is still
                // ended by that newline.
                while(i + 1 < s.length() && s.charAt(i + 1) != '\n')
                {
                    i++;
                }
            }
            else if(c == '-')
            {
                sign = -1;
            }
            else if(c >= '0' && c <= '9')
            {
                v = v * 10 + c - '0';
                in = true;
            }
            else if(in)
            {
                // A number is stored only when a non-digit follows it, and a row is kept only when
                // full. With 3 columns, the text 3 -4 5 followed by a newline yields {3, -4, 5}.
                row[n++] = (short)(sign * v);
                v = 0;
                sign = 1;
                in = false;
                if(n == cols)
                {
                    rows.addElement(row);
                    row = new short[cols];
                    n = 0;
                }
            }
        }
        short[][] t = new short[rows.size()][];
        rows.copyInto(t);
        return t;
    }
}

/*
 * Shared base for everything placed in Game.actors. Each tick, update() advances the animation
 * chosen by attrs[7] in the sprite Game.sprites[attrs[6]], then dispatches on the state in
 * attrs[3] to a handler that subclasses may override. Position lives in attrs[8] and attrs[9] (the
 * feet), facing in attrs[15] and flag bits in attrs[2]. stats holds speed [2], HP [4]/[5], MP
 * [6]/[7], attack [8] and defense [9]. A hit comes in through receiveShot or receiveHit:
 * calcDamage lowers HP and sets flag 128 at zero, and the actor then enters state 8 (death) or 6
 * (reaction). Floating texts queued by showText are aged and drawn by drawEffects.
 */
import javax.microedition.lcdui.Graphics;

//角色基类: 动画, 状态分派, 移动, 受击, 飘字
public abstract class Actor
{
    public short[] attrs;
    public int[] stats;
    /**
     * Index 0 is the frame within the current animation, and index 1 is the number of ticks spent
     * on that frame.
     */
    public short[] animState = new short[2];
    public short[] customData;
    public boolean[] locks = new boolean[4];
    public boolean[] status = new boolean[4];
    public int stateTime;
    public byte phase;
    public byte reaction;
    public boolean hitDone;
    public short hitDir;
    public short cooldownTime;
    public short armorTime;
    public int waitTime;
    public byte turnDelay;
    public short attackCooldown;
    public byte fleeDir;
    public boolean noDrop;

    private boolean newFrame;   //本tick开始了新的一帧
    /**
     * takeHit sets this to 4. pushBack counts it down to 0, and stagger may take it as low as -4.
     */
    private int pushTicks;      //受击后退剩余tick
    /**
     * Four-entry queue of floating texts with index 0 newest; textAges and textTypes run in
     * parallel with it.
     */
    private String[] texts = new String[4];
    private byte[] textAges = new byte[4];
    private byte[] textTypes = new byte[4];

    /**
     * Step vectors per direction: 0 left, 1 right, 2 up, 3 down, 4 to 7 diagonals. Facings 0 to 3
     * use the first four, so a facing can be passed as a direction.
     */
    private static final byte[] DX = {-1, 1, 0, 0, -1, 1, -1, 1};
    private static final byte[] DY = {0, 0, -1, 1, -1, -1, 1, 1};

    public abstract void setup();
    public abstract void applyFrame();

    //推进动画, 再按状态分派; 处理了就返回true
    public boolean update()
    {
        SkillIcon s = Game.sprites[attrs[6]];
        int a = attrs[7];
        if(armorTime > 0)
        {
            armorTime--;
        }
        // Once ticks reach the sprite's tick count, the animation steps to the next frame. On the
        // last frame it loops when the kind is 0 or 1; otherwise the tick counter is pinned, so
        // the last frame holds and animDone stays true. Example with 3 ticks and 2 frames,
        // looping: ticks 0, 1, 2 on frame 0, then frame 1 from tick 0.
        if(++animState[1] >= s.ticks[a])
        {
            if(animState[0] + 1 < s.frameCounts[a])
            {
                animState[0]++;
                animState[1] = 0;
            }
            else if(s.kinds[a] <= 1)
            {
                animState[0] = 0;
                animState[1] = 0;
            }
            else
            {
                animState[1] = s.ticks[a];
            }
        }
        // True only on the tick a frame starts. Because setFrame stores -1, this also holds for
        // frame 0 of a newly set animation.
        newFrame = animState[1] == 0;

        // States other than 0, 1 and 4 to 8 fall through and return false.
        switch(attrs[3])
        {
            case 0: updateStand(); return true;
            case 1: updateWalk(); return true;
            case 4: updateCast(); return true;
            case 5: updateAttack(); return true;
            case 6: updateReaction(); return true;
            case 7: defend(); return true;
            case 8: updateDeath(); return true;
        }
        return false;
    }

    public void setFrame(short anim)
    {
        attrs[7] = anim;
        animState[0] = 0;
        // Set to -1 so the next update's increment lands on 0 and reports a new frame.
        animState[1] = -1;
    }

    public void changeState(short state)
    {
        attrs[3] = state;
        stateTime = 0;
        applyFrame();
    }

    public boolean animDone()
    {
        SkillIcon s = Game.sprites[attrs[6]];
        // True once the last frame has shown for its final tick. It stays true while a non-looping
        // animation holds.
        return animState[0] >= s.frameCounts[attrs[7]] - 1 && animState[1] >= s.ticks[attrs[7]] - 1;
    }

    //朝向不变时不重启动画
    public void turn(short facing)
    {
        if(attrs[15] != facing)
        {
            attrs[15] = facing;
            applyFrame();
        }
    }

    public boolean moveDir(int dir)
    {
        return slide(dir, stats[2]);
    }

    //向dir移动d像素, 脚下四角碰墙则不动
    private boolean slide(int dir, int d)
    {
        int x = attrs[8] + DX[dir] * d;
        int y = attrs[9] + DY[dir] * d;
        // Probes the corners of a 12 by 6 box above the feet: (x-6, y), (x+6, y), (x-6, y-6) and
        // (x+6, y-6). Any solid corner rejects the whole move, so there is no partial slide along
        // a wall.
        for(int i = 0; i < 4; i++)
        {
            if(Map.collisionAt(x - 6 + (i & 1) * 12, y - (i >> 1) * 6) != 0)
            {
                return false;
            }
        }
        attrs[8] = (short)x;
        attrs[9] = (short)y;
        return true;
    }

    //攻击框: 朝向前方, 距离取自精灵
    public short[] hitBox()
    {
        // Boxes are {left, top, right, bottom}. Example: feet at (100, 200), width 16, height 32,
        // reach 10, facing right gives {100, 168, 118, 200}.
        SkillIcon s = Game.sprites[attrs[6]];
        int r = s.reaches[attrs[7]];
        int w = s.width >> 1;
        int h = s.height;
        int x = attrs[8];
        int y = attrs[9];
        // Kind 8 surrounds the body: the box grows by the reach on both sides and by half the
        // reach above and below.
        if(s.kinds[attrs[7]] == 8)
        {
            return new short[]{(short)(x - w - r), (short)(y - h - (r >> 1)), (short)(x + w + r), (short)(y + (r >> 1))};
        }
        switch(attrs[15])
        {
            case 0: return new short[]{(short)(x - w - r), (short)(y - h), (short)x, (short)y};
            case 1: return new short[]{(short)x, (short)(y - h), (short)(x + w + r), (short)y};
            // Up and down boxes add a 4-pixel margin on each side and start from the middle of the
            // body.
            case 2: return new short[]{(short)(x - w - 4), (short)(y - h - r), (short)(x + w + 4), (short)(y - (h >> 1))};
            default: return new short[]{(short)(x - w - 4), (short)(y - (h >> 1)), (short)(x + w + 4), (short)(y + r)};
        }
    }

    public short[] bodyBox()
    {
        SkillIcon s = Game.sprites[attrs[6]];
        int w = s.width >> 1;
        return new short[]{(short)(attrs[8] - w), (short)(attrs[9] - s.height), (short)(attrs[8] + w), attrs[9]};
    }

    //未命中时命中帧之后加速收招
    public int hitStop()
    {
        int hf = Game.sprites[attrs[6]].hitFrames[attrs[7]];
        // Returns 1 only after the hit frame has passed. Animations whose hit frame is negative
        // always give 0.
        return hf >= 0 && animState[0] > hf ? 1 : 0;
    }

    public boolean isNewFrame()
    {
        return newFrame;
    }

    public boolean isHitFrame()
    {
        return animState[0] == Game.sprites[attrs[6]].hitFrames[attrs[7]];
    }

    public void applyMove()
    {
        // Moves forward by the sprite's move distance for the current frame, using the same wall
        // test as walking.
        slide(attrs[15], Game.sprites[attrs[6]].moveAt(attrs[7], animState[0]));
    }

    public void updateStand()
    {
    }

    public void updateWalk()
    {
        moveDir(attrs[15]);
    }

    public void updateAttack()
    {
    }

    public void updateReaction()
    {
        pushBack();
        // The actor is pushed for its first ticks in the reaction and returns to standing when the
        // animation ends.
        if(animDone())
        {
            changeState((short)0);
        }
    }

    public void updateCast()
    {
        fire();
    }

    public void defend()
    {
        if(animDone())
        {
            changeState((short)0);
        }
    }

    public void updateDeath()
    {
        stateTime++;
        // Requiring stateTime > 1 keeps the actor in the death state for at least two ticks. It
        // then loses flags 8, 16 and 128 and gains 256, which Game.updatePlay checks on the hero.
        if(animDone() && stateTime > 1)
        {
            clearFlag(8 | 16 | 128);
            setFlag(256);
        }
    }

    public boolean receiveHit(Actor enemy)
    {
        return false;
    }

    //被飞行道具a击中
    public boolean receiveShot(Attack attack)
    {
        // The projectile's stats[8] is its power. Flag 128, set by calcDamage at zero HP, sends
        // the actor to death instead of a reaction.
        int d = calcDamage(attack.stats[8], stats[9]);
        showText(0, "$-" + d);
        if(hasFlag(128))
        {
            changeState((short)8);
            return true;
        }
        // Projectiles only ever face 0 or 1, so this push is horizontal.
        hitDir = attack.attrs[15];
        takeHit(attack, (byte)1);
        changeState((short)6);
        return true;
    }

    public void pushBack()
    {
        // Starting from takeHit's value of 4, this moves 2 pixels on each of four ticks, up to 8
        // pixels, with each step blocked by walls.
        if(pushTicks > 0)
        {
            pushTicks--;
            slide(hitDir, 2);
        }
    }

    public void stagger()
    {
        // Slides 1 pixel per call while the shared counter is above -4; starting from 4, that is
        // eight calls.
        if(pushTicks > -4)
        {
            pushTicks--;
            slide(hitDir, 1);
        }
    }

    public void knockBack(int dir)
    {
        hitDir = (short)dir;
        slide(dir, 3);
    }

    public int getHitType()
    {
        // Returns 2 while the attacker is in attack state 5 at phase 2, or at phase 4 and later;
        // otherwise returns 1.
        return attrs[3] == 5 && (phase == 2 || phase >= 4) ? 2 : 1;
    }

    //面向攻击者; 类型2倒地(反应1), 其余后退(反应0)
    public void takeHit(Actor enemy, byte type)
    {
        // directionTo gives 0 to 3, which dirToFacing returns unchanged.
        attrs[15] = (short)dirToFacing(directionTo(enemy));
        reaction = (byte)(type == 2 ? 1 : 0);
        pushTicks = 4;
    }

    public int calcDamage(int attack, int defense)
    {
        // Defense counts at half, and the base is at least 1. A bonus from Rand.nextInt with bound
        // d/4 + 1 is then added. Example: attack 20 against defense 10 gives base 15 and bound 4.
        int d = attack - (defense >> 1);
        if(d < 1)
        {
            d = 1;
        }
        d += Rand.nextInt((d >> 2) + 1);
        // HP is clamped at 0, and flag 128 marks the actor as beaten; the caller chooses the state
        // change.
        if((stats[4] -= d) <= 0)
        {
            stats[4] = 0;
            setFlag(128);
        }
        return d;
    }

    public int getAttack()
    {
        return stats[8];
    }

    public boolean hasFlag(int flag)
    {
        return (attrs[2] & flag) != 0;
    }

    public void setFlag(int flag)
    {
        attrs[2] |= flag;
    }

    public void clearFlag(int flag)
    {
        attrs[2] &= ~flag;
    }

    public int getX()
    {
        return attrs[8];
    }

    public int getY()
    {
        return attrs[9];
    }

    //飘字: type 0 普通, -1 提示; "$"开头为伤害数字
    public void showText(int type, String text)
    {
        // Each older entry moves back one slot and the fourth is dropped, so the newest text sits
        // at index 0.
        for(int i = 3; i > 0; i--)
        {
            texts[i] = texts[i - 1];
            textAges[i] = textAges[i - 1];
            textTypes[i] = textTypes[i - 1];
        }
        texts[0] = text;
        textAges[0] = 0;
        textTypes[0] = (byte)type;
    }

    public void draw(Graphics g, int offsetX, int offsetY)
    {
        SkillIcon s = Game.sprites[attrs[6]];
        int a = attrs[7];
        int x = attrs[8] - offsetX;
        int y = attrs[9] - offsetY;
        int w = s.width >> 1;
        int h = s.height;
        //命中帧显示攻击框
        if(isHitFrame() && s.reaches[a] > 0)
        {
            short[] b = hitBox();
            g.setColor(0xFFF4B0);
            g.fillRect(b[0] - offsetX, b[1] - offsetY, b[2] - b[0], b[3] - b[1]);
        }
        s.draw(g, a, animState[0], x, y, attrs[15] == 0);
        if(s.kinds[a] < 5)
        {
            //朝向标记
            int mx = attrs[15] == 0 ? x - w - 2 : (attrs[15] == 1 ? x + w - 2 : x - 2);
            int my = attrs[15] == 2 ? y - h - 2 : (attrs[15] == 3 ? y - 4 : y - h + (h >> 2));
            g.setColor(0xFFFFFF);
            g.fillRect(mx, my, 4, 4);
            g.setColor(0);
            g.drawRect(mx, my, 4, 4);
        }
        // The HP bar is drawn only for attrs[0] == 1, the value Creature.spawn gives enemies. The
        // stats[5] > 0 test avoids dividing by zero. Example: 30 of 60 HP fills 10 of the 20
        // pixels.
        if(attrs[0] == 1 && stats[5] > 0)
        {
            g.setColor(0);
            g.fillRect(x - 11, y - h - 6, 22, 4);
            g.setColor(0xE02020);
            g.fillRect(x - 10, y - h - 5, 20 * stats[4] / stats[5], 2);
        }
    }

    //(x, y)为角色脚下的屏幕坐标
    public void drawEffects(Graphics g, int x, int y)
    {
        int h = Game.sprites[attrs[6]].height;
        for(int i = 0; i < 4; i++)
        {
            String t = texts[i];
            if(t == null)
            {
                continue;
            }
            // Ages advance here, once per draw, so a text lasts 24 drawn frames before its slot is
            // freed.
            if(++textAges[i] > 24)
            {
                texts[i] = null;
                continue;
            }
            int c = textTypes[i] < 0 ? 0xFFFF40 : 0xFFFFFF;
            if(t.startsWith("$"))
            {
                t = t.substring(1);
                // Damage numbers drop the $ and take one colour for attrs[0] == 0 and another for
                // every other actor.
                c = attrs[0] == 0 ? 0xFF4040 : 0xFF8040;
            }
            // A text rises one pixel per age step, and each older slot sits 12 pixels higher.
            int ty = y - h - 20 - textAges[i] - i * 12;
            g.setColor(0);
            g.drawString(t, x + 1, ty + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(c);
            g.drawString(t, x, ty, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void refreshStats()
    {
        // HP and MP are clamped into 0..max, but stats[44] is only capped at stats[45].
        stats[4] = Math.max(0, Math.min(stats[4], stats[5]));
        stats[6] = Math.max(0, Math.min(stats[6], stats[7]));
        stats[44] = Math.min(stats[44], stats[45]);
    }

    public void regenHp(int amount)
    {
        stats[4] += amount;
        refreshStats();
    }

    public void regenMp(int amount)
    {
        stats[6] += amount;
        refreshStats();
    }

    //冲刺每帧步长
    public int dashStep()
    {
        // Four times the walk speed.
        return stats[2] << 2;
    }

    //施放: 命中帧向前射出飞行道具
    public void fire()
    {
        if(isNewFrame() && isHitFrame())
        {
            // Angle per facing on a 0..255 circle: left 128, right 0, up 192, down 64.
            int angle = (new int[]{128, 0, 192, 64})[attrs[15]];
            // The shot starts 16 pixels above the feet, lives 30 ticks at speed 8, and uses
            // animation 47 plus one of 16 angle sectors. For example, angle 64 gives sector 4, so
            // animation 51.
            Attack.spawn(null, 1, attrs[6], 47 + angleToDir(angle, 16), 30, attrs[8], attrs[9] - 16, 0, 0, angle, 8, getAttack(), this, false);
        }
        if(animDone())
        {
            changeState((short)0);
        }
    }

    //朝向目标(取主轴)
    public short directionTo(Actor target)
    {
        int dx = target.attrs[8] - attrs[8];
        int dy = target.attrs[9] - attrs[9];
        // Ties go to the horizontal axis.
        if(Math.abs(dx) >= Math.abs(dy))
        {
            return (short)(dx < 0 ? 0 : 1);
        }
        return (short)(dy < 0 ? 2 : 3);
    }

    public int reverseDir()
    {
        // XOR with 1 swaps left with right and up with down.
        return attrs[15] ^ 1;
    }

    public static short facingToDir(short facing)
    {
        return facing;
    }

    public static int dirToFacing(int dir)
    {
        // Diagonals collapse to their horizontal side: 4 and 6 become 0, 5 and 7 become 1.
        return dir < 4 ? dir : dir & 1;
    }

    //角度(0..255)量化成count个扇区, 扇区0以角度0为中心
    public static short angleToDir(int angle, int count)
    {
        // Adding 128 rounds to the nearest sector, and % count wraps the top back to 0. Example
        // with 16 sectors: angle 248 gives (3968 + 128) >> 8 = 16, so sector 0.
        return (short)(((((angle & 255) * count) + 128) >> 8) % count);
    }
}

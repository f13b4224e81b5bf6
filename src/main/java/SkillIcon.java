/*
 * Keeps per-animation timing and drawing data for one sprite and draws colored placeholder boxes
 * in place of images. The constructor fills 80 animation slots from one of three row tables, and
 * loadAll builds one instance per sprite id. Callers keep a {frame, tick} pair per actor, advance
 * it each tick with getFrame or setAction, and pass the frame to draw or paint.
 */
import javax.microedition.lcdui.Graphics;

//精灵: 每个动画的帧数/每帧tick/命中帧/位移/攻击距离/画法; 占位图用色块画
public final class SkillIcon
{
    /**
     * Indexed by animation id 0..79.
     */
    public short[] frameCounts = new short[80];
    public short[] ticks = new short[80];
    public short[] hitFrames = new short[80];
    public short[] moves = new short[80];
    public short[] reaches = new short[80];
    public byte[] kinds = new byte[80];
    public int color;
    public int width;
    public int height;

    //区段: 首动画, 末动画, 帧数, 每帧tick, 命中帧, 每帧位移, 攻击距离, 画法
    //画法: 0 站立(循环) 1 行走(循环) 2 动作 3 攻击 4 受击 5 倒地 6 特效圈 7 掉落物 8 周身攻击
    private static final short[][] HERO =
    {
        {0, 2, 4, 4, -1, 0, 0, 0},
        {3, 5, 4, 3, -1, 0, 0, 1},
        {6, 8, 4, 2, 2, 0, 14, 3},
        {9, 17, 3, 2, 1, 2, 24, 3},
        {18, 20, 3, 2, 1, 3, 28, 3},
        {21, 23, 4, 3, 2, 4, 34, 3},
        {24, 26, 5, 2, 2, 0, 48, 3},
        {27, 29, 5, 2, 2, 1, 56, 3},
        {30, 32, 6, 2, 3, 6, 40, 3},
        {33, 33, 5, 3, 2, 0, 44, 8},
        {34, 36, 3, 3, -1, 0, 0, 4},
        {37, 39, 4, 4, -1, 0, 0, 5},
        {40, 42, 3, 3, -1, 0, 0, 2},
        {43, 45, 5, 4, -1, 0, 0, 5},
        {50, 50, 8, 2, -1, 0, 0, 6},
        {77, 77, 6, 3, -1, 0, 0, 2}
    };

    private static final short[][] ENEMY =
    {
        {0, 2, 4, 4, -1, 0, 0, 0},
        {3, 5, 4, 3, -1, 0, 0, 1},
        {6, 8, 4, 3, 2, 1, 22, 3},
        {9, 11, 4, 3, 2, 2, 24, 3},
        {12, 14, 5, 3, 3, 3, 30, 3},
        {15, 17, 3, 3, -1, 2, 0, 2},
        {18, 23, 3, 3, -1, 0, 0, 4},
        {24, 26, 4, 4, -1, 0, 0, 4},
        {27, 32, 5, 4, -1, 0, 0, 5},
        {33, 35, 3, 3, -1, 0, 0, 2},
        {40, 42, 6, 3, -1, 6, 0, 2},
        {47, 47, 6, 3, -1, 0, 0, 5},
        {48, 48, 2, 3, -1, 0, 0, 4},
        {49, 49, 3, 3, -1, 0, 0, 2}
    };

    /**
     * Covers animations 7 to 20, all kind 7, where draw picks the color from the id.
     */
    private static final short[][] DROP = {{7, 20, 2, 3, -1, 0, 0, 7}};

    /**
     * Every id first gets 4 frames, 2 ticks, no hit frame and kind 6, then each row writes its ids
     * from first to last inclusive, with a later row winning on overlap. E.g. HERO row {9, 17, 3,
     * 2, 1, 2, 24, 3} gives ids 9..17 three frames of two ticks, hit frame 1, move 2, reach 24.
     */
    private SkillIcon(short[][] table, int color, int width, int height)
    {
        this.color = color;
        this.width = width;
        this.height = height;
        for(int a = 0; a < 80; a++)
        {
            frameCounts[a] = 4;
            ticks[a] = 2;
            hitFrames[a] = -1;
            kinds[a] = 6;
        }
        for(int i = 0; i < table.length; i++)
        {
            short[] r = table[i];
            for(int a = r[0]; a <= r[1]; a++)
            {
                frameCounts[a] = r[2];
                ticks[a] = r[3];
                hitFrames[a] = r[4];
                moves[a] = r[5];
                reaches[a] = r[6];
                kinds[a] = (byte)r[7];
            }
        }
    }

    //按精灵id: 1, 2 主角两种形态, 3 掉落物, 4..6 敌人
    public static SkillIcon[] loadAll()
    {
        SkillIcon[] s = new SkillIcon[7];
        // Ids 0 and 1 share one instance.
        s[0] = s[1] = new SkillIcon(HERO, 0x3070E0, 16, 32);
        s[2] = new SkillIcon(HERO, 0xE0A020, 18, 34);
        s[3] = new SkillIcon(DROP, 0xE0E040, 6, 6);
        s[4] = new SkillIcon(ENEMY, 0x40A040, 18, 28);
        s[5] = new SkillIcon(ENEMY, 0xA050C0, 16, 24);
        s[6] = new SkillIcon(ENEMY, 0xC04030, 22, 34);
        return s;
    }

    /**
     * frame is not read: all frames of an animation give the same move.
     */
    public int moveAt(int anim, int frame)
    {
        return moves[anim];
    }

    //一次性特效: 播完后state回到{0, 0}
    public void getFrame(short anim, short[] state)
    {
        // With ticks 2 and frameCounts 4, eight calls step through frames 0 to 3 and return to {0,
        // 0}.
        if(++state[1] >= ticks[anim])
        {
            state[1] = 0;
            if(++state[0] >= frameCounts[anim])
            {
                state[0] = 0;
            }
        }
    }

    //循环播放
    public void setAction(short anim, short[] state)
    {
        if(++state[1] >= ticks[anim])
        {
            state[1] = 0;
            // The modulo also wraps a frame past the count: 5 in a 4-frame animation becomes 2.
            state[0] = (short)((state[0] + 1) % frameCounts[anim]);
        }
    }

    //(x, y)为脚下的屏幕坐标
    public void draw(Graphics g, int anim, int frame, int x, int y, boolean flip)
    {
        int k = kinds[anim];
        int w = width;
        int h = height;
        int c = color;
        // Kinds 5, 6 and 7 draw their own shape and return; 4 and 1 only change the color or y
        // before the body box.
        switch(k)
        {
            case 5:
                // Halving each channel dims the color, 0x3070E0 to 0x183870; the lying box is h
                // wide and w/2 tall.
                g.setColor((c >> 1) & 0x7F7F7F);
                g.fillRect(x - (h >> 1), y - (w >> 1), h, w >> 1);
                g.setColor(0);
                g.drawRect(x - (h >> 1), y - (w >> 1), h - 1, (w >> 1) - 1);
                return;

            case 6:
                // Radius grows 4 px a frame around a point h/2 above the feet: frame 2 gives 14
                // and 17.
                int r = 6 + frame * 4;
                g.setColor(0xFFFF80);
                g.drawArc(x - r, y - (h >> 1) - r, r << 1, r << 1, 0, 360);
                r += 3;
                g.setColor(0xFFC040);
                g.drawArc(x - r, y - (h >> 1) - r, r << 1, r << 1, 0, 360);
                return;

            case 7:
                g.setColor(anim == 11 || anim == 12 ? 0xFFD020 : (anim == 13 || anim == 14 ? 0x40E060 : 0x40A0FF));
                g.fillRect(x - 3, y - 6 - (frame & 1), 6, 6);
                g.setColor(0);
                g.drawRect(x - 3, y - 6 - (frame & 1), 5, 5);
                return;

            case 4:
                // Even frames flash 0xFF5050.
                if((frame & 1) == 0)
                {
                    c = 0xFF5050;
                }
                break;

            case 1:
                y -= frame & 1;
                break;
        }
        g.setColor(c);
        g.fillRect(x - (w >> 1), y - h, w, h);
        // Halving then adding 0x80 per channel keeps each channel in 0x80..0xFF: 0x3070E0 gives
        // 0x98B8F0.
        g.setColor(((c >> 1) & 0x7F7F7F) + 0x808080);
        g.fillRect(x - (w >> 1) + 2, y - h + 2, w - 4, h >> 2);
        g.setColor(k == 3 || k == 8 ? 0xFFFFFF : 0);
        g.drawRect(x - (w >> 1), y - h, w - 1, h - 1);
    }

    //data: 角色的自定义数据(换装), 占位图不用
    public void paint(Graphics g, int anim, int frame, int x, int y, boolean flip, short[] data)
    {
        draw(g, anim, frame, x, y, flip);
    }
}

/*
 * Static helpers shared by the game: random rolls, integer trigonometry on a 256-step circle, an
 * integer square root, box tests, length-prefixed array records for Data streams, and MIDP drawing
 * helpers. The trigonometry reads one quarter-wave table scaled by 256, so results are fixed-point
 * with 256 as 1. scrollX and scrollY form the single scrolling state of drawTextInRect, which
 * prepare resets, so all texts drawn through drawTextInRect share one scroll position.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//随机数, 几何, 记录读写, 绘图小工具
public final class Rand
{
    /**
     * scrollX counts calls between 1 px steps; scrollY is the current vertical offset.
     */
    public static int scrollX;
    public static int scrollY;
    private static Random random = new Random();
    /**
     * A reusable one-row pixel buffer for fillRect, grown to the widest rect drawn.
     */
    private static int[] rgbRow = new int[240];

    //sin 0..64 (1/4 周, 256 = 1.0)
    private static final short[] SIN = {0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115,
        121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220,
        223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256};

    public static int nextInt(int n)
    {
        // Guards Random.nextInt, which throws for a bound of 0 or less.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static boolean chance(int percent)
    {
        // chance(30) is true for rolls 0-29, 30 in 100.
        return nextInt(100) < percent;
    }

    public static boolean chanceOf(int count, int outOf)
    {
        // When outOf is 0 or less the roll is 0, so the result is true only for a positive count.
        return nextInt(outOf) < count;
    }

    //角度 0..255: 0 右, 64 下
    private static int sin(int angle)
    {
        // Folds the angle into the table's quarter: 100 reads SIN[28] = 162, and 200 gives
        // -SIN[56] = -251.
        angle &= 255;
        if(angle < 128)
        {
            return SIN[angle < 64 ? angle : 128 - angle];
        }
        return -SIN[angle < 192 ? angle - 128 : 256 - angle];
    }

    public static int offsetX(int length, int angle)
    {
        // Cosine is the sine a quarter turn later: offsetX(100, 0) is 100 and offsetX(100, 64) is
        // 0, while offsetY(100, 64) is 100, downwards.
        return length * sin(angle + 64) / 256;
    }

    public static int offsetY(int length, int angle)
    {
        return length * sin(angle) / 256;
    }

    public static int angleOf(int dx, int dy)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a = 0;
        // Finds the first angle in the quarter turn whose tangent reaches ay/ax, then mirrors it
        // by the signs. (10, 10) stops at 32, (-10, 10) gives 96, (0, 5) gives 64, and (0, 0)
        // gives 0.
        while(a < 64 && ax * SIN[a] < ay * SIN[64 - a])
        {
            a++;
        }
        if(dx < 0)
        {
            a = dy < 0 ? 128 + a : 128 - a;
        }
        else if(dy < 0)
        {
            a = 256 - a;
        }
        // The mask turns 256, from dy < 0 with a at 0, into 0.
        return a & 255;
    }

    public static int distance(int dx, int dy)
    {
        // A bit-by-bit integer square root that gives the floor of the distance. For (3, 4), n is
        // 25, b starts at 16, and r goes 16, 8, then 5.
        int n = dx * dx + dy * dy;
        int r = 0;
        int b = 1 << 30;
        while(b > n)
        {
            b >>= 2;
        }
        while(b != 0)
        {
            if(n >= r + b)
            {
                n -= r + b;
                r = (r >> 1) + b;
            }
            else
            {
                r >>= 1;
            }
            b >>= 2;
        }
        return r;
    }

    //盒子 {x1, y1, x2, y2}, 边界相接也算重叠
    public static boolean overlaps(short[] a, short[] b)
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean contains(int x, int y, short[] box)
    {
        // Inclusive on all four edges.
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    //from中心到to中心的主方向: 0 左, 1 右, 2 上, 3 下
    public static int direction(short[] from, short[] to)
    {
        // The sums of both corners are twice the centres, so the difference needs no halving.
        // Equal |dx| and |dy| choose horizontal, and equal centres give 1.
        int dx = to[0] + to[2] - from[0] - from[2];
        int dy = to[1] + to[3] - from[1] - from[3];
        if(Math.abs(dx) >= Math.abs(dy))
        {
            return dx < 0 ? 0 : 1;
        }
        return dy < 0 ? 2 : 3;
    }

    //(tx,ty)是否在朝dir方向长length, 宽width的矩形内; 斜向按水平方向算
    public static boolean inRange(int dir, int x, int y, int width, int length, int targetX, int targetY)
    {
        int along;
        int across;
        // Directions 0, 4 and 6 measure towards the left, 2 up, 3 down, and every other value to
        // the right.
        switch(dir)
        {
            case 0:
            case 4:
            case 6:
                along = x - targetX;
                across = targetY - y;
                break;
            case 2:
                along = y - targetY;
                across = targetX - x;
                break;
            case 3:
                along = targetY - y;
                across = targetX - x;
                break;
            default:
                along = targetX - x;
                across = targetY - y;
                break;
        }
        // width is split across both sides: for dir 1 from (0, 0) with length 40 and width 12, a
        // target at (30, 5) is inside and one at (30, 7) is not.
        return along >= 0 && along <= length && Math.abs(across) <= width >> 1;
    }

    //长度后跟各值; null记为长度-1
    public static void write(short[] values, DataOutputStream out) throws IOException
    {
        // Readers must call the matching read method in the same order. -1 makes them return null,
        // while 0 gives an empty array.
        out.writeInt(values == null ? -1 : values.length);
        for(int i = 0; values != null && i < values.length; i++)
        {
            out.writeShort(values[i]);
        }
    }

    public static void write(int[] values, DataOutputStream out) throws IOException
    {
        out.writeInt(values == null ? -1 : values.length);
        for(int i = 0; values != null && i < values.length; i++)
        {
            out.writeInt(values[i]);
        }
    }

    public static void write(byte[] values, DataOutputStream out) throws IOException
    {
        out.writeInt(values == null ? -1 : values.length);
        if(values != null)
        {
            // The bytes are written raw after the length, and readFully in readData reads them
            // back.
            out.write(values);
        }
    }

    public static short[] readShorts(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        if(n < 0)
        {
            return null;
        }
        short[] values = new short[n];
        for(int i = 0; i < n; i++)
        {
            values[i] = in.readShort();
        }
        return values;
    }

    public static int[] readInts(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        if(n < 0)
        {
            return null;
        }
        int[] values = new int[n];
        for(int i = 0; i < n; i++)
        {
            values[i] = in.readInt();
        }
        return values;
    }

    public static byte[] readData(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        if(n < 0)
        {
            return null;
        }
        byte[] values = new byte[n];
        // readFully throws EOFException if the stream ends before n bytes.
        in.readFully(values);
        return values;
    }

    public static int drawWrappedText(Graphics g, String text, int scroll, int x, int y, int width, int height, int anchor)
    {
        // Draws with the current colour and no outline.
        return TextRenderer.drawWrappedText(g, text, scroll, x, y, width, height, anchor, g.getColor(), -1);
    }

    //放不下的文字慢慢向上滚动(scrollX计帧, scrollY为偏移)
    public static void drawTextInRect(Graphics g, String text, short[] rect, int anchor, int color, int outline)
    {
        // h is the height of the wrapped text; scrolling starts only when it exceeds the box.
        int h = TextRenderer.drawWrappedText(g, text, scrollY, rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
        if(h <= rect[3])
        {
            scrollY = 0;
        }
        else if(++scrollX > 2)
        {
            // Every third call moves the text up 1 px. Once it has left the top (scrollY below
            // -h), it restarts from the bottom at rect[3]. Example: a box 40 high with text 60
            // high runs scrollY from 0 to -61, then jumps to 40.
            scrollX = 0;
            if(--scrollY < -h)
            {
                scrollY = rect[3];
            }
        }
    }

    public static void drawWrappedTextInRect(Graphics g, String text, int scroll, short[] rect, int anchor, int color, int outline)
    {
        TextRenderer.drawWrappedText(g, text, scroll, rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color, int outline)
    {
        if(text == null)
        {
            return;
        }
        // A negative outline skips it; otherwise four copies offset 1 px in each direction form
        // the outline under the text.
        if(outline >= 0)
        {
            g.setColor(outline);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        // Leaves the Graphics colour set to color.
        g.drawString(text, x, y, anchor);
    }

    //居中的提示框, 下方左右为软键文字(null不画)
    public static void drawPopup(Graphics g, String text, String left, String right, int fillColor, int borderColor)
    {
        int line = FontInfo.height + 1;
        // The height holds four lines plus margins: three for the text and one for the soft-key
        // labels. With font height 15, h is 80 and y is 120.
        int h = line * 4 + 16;
        int y = 320 - h >> 1;
        g.setClip(0, 0, 240, 320);
        fillPanel(g, 20, y, 200, h, fillColor);
        g.setColor(borderColor);
        g.drawRect(20, y, 199, h - 1);
        g.drawRect(22, y + 2, 195, h - 5);
        TextRenderer.drawWrappedText(g, text, 0, 28, y + 6, 184, line * 3, 17, borderColor, -1);
        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit 4 px above the
        // popup's bottom.
        drawString(g, left, 28, y + h - 4, 36, borderColor, -1);
        drawString(g, right, 212, y + h - 4, 40, borderColor, -1);
    }

    public static void fillPanel(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    //带透明度的填充 rect {x, y, w, h}
    public static void fillRect(Graphics g, short[] rect, int argb)
    {
        int w = rect[2];
        // A zero or negative size draws nothing.
        if(w <= 0 || rect[3] <= 0)
        {
            return;
        }
        if(rgbRow.length < w)
        {
            rgbRow = new int[w];
        }
        for(int i = 0; i < w; i++)
        {
            rgbRow[i] = argb;
        }
        for(int i = 0; i < rect[3]; i++)
        {
            // drawRGB with processAlpha true blends each pixel by its alpha. One row is drawn per
            // line, reusing the buffer with scanlength w.
            g.drawRGB(rgbRow, 0, w, rect[0], rect[1] + i, w, 1, true);
        }
    }

    //缺图时给一张1x1的空图
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name + ".png");
        }
        catch(Exception e)
        {
            // Any exception, not only a missing file, yields a blank 1x1 image, so callers always
            // get an Image.
            return Image.createImage(1, 1);
        }
    }

    //画面1在本游戏中不会打开, 这里只复位滚动
    public static void prepare(short[] data)
    {
        scrollX = 0;
        scrollY = 0;
    }
}

/*
 * Loads a table of screen parts from /layout.txt once, when the class is first used, and draws
 * those parts. Each of up to 20 screens with 40 parts each has a rectangle, a drawing kind and an
 * optional label per part. drawPart chooses the drawing by kind, and drawing part 1 also draws
 * parts 20-39 of the same screen. Kind 9 parts keep a frame counter in timers that drawPart
 * advances and isFinished resets, so an animation runs by calling drawPart each frame and polling
 * isFinished. The other public methods place text, values and skill icons inside the rectangles,
 * using Rand and TextRenderer for outlined and wrapped strings.
 */
import javax.microedition.lcdui.Graphics;

//各画面各部件的矩形{x, y, w, h}, 画法和文字, 读自 /layout.txt (每行: 画面 部件 画法 x y w h [文字]).
//画法: 0 文字, 1 面板, 2 带页签的面板, 3 高亮框, 4 按钮, 5 输入框, 6 边框, 7 半透明框, 9 动画(10帧).
//部件20-39是固定文字等, 随部件1一起画.
public final class Layout
{
    private static final int PANEL = 0xE8D5A0;
    private static final int DARK = 0x5D3F25;
    private static final int TEXT = 0x481A00;
    private static final int GOLD = 0xC0A060;
    /**
     * drawImage colours icon n with entry n % 9, so icon 9 reuses the first colour.
     */
    private static final int[] ICON_COLORS = {0xC83C28, 0x2878D8, 0xD8B818, 0x38A8D8, 0x50B030, 0x9848C8, 0xD87828, 0x289888, 0xC85898};

    /**
     * Indexed [screen][part]. A null rect marks a part the file never set, and find reports it as
     * absent.
     */
    private static short[][][] rects = new short[20][40][];
    private static byte[][] kinds = new byte[20][40];
    private static String[][] labels = new String[20][40];
    /**
     * Animation step, 0-10, for each kind-9 part.
     */
    private static byte[][] timers = new byte[20][40];

    static
    {
        // If readText gives an empty text, no part is set, so every later draw call finds nothing
        // and returns.
        String text = Map.readText("/layout.txt");
        int start = 0;
        while(start < text.length())
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
            {
                end = text.length();
            }
            // trim also drops the '\r' that ends CRLF lines.
            parse(text.substring(start, end).trim());
            start = end + 1;
        }
    }

    private static void parse(String line)
    {
        // Blank lines and lines starting with '#' are skipped.
        if(line.length() == 0 || line.charAt(0) == '#')
        {
            return;
        }
        int[] v = new int[7];
        int p = 0;
        // Reads seven whitespace-separated integers; the trimmed rest of the line is the label.
        // Example: "2 1 1 10 20 100 50 Bag" sets screen 2, part 1 to kind 1 with rect {10, 20,
        // 100, 50} and label "Bag".
        for(int k = 0; k < 7; k++)
        {
            while(line.charAt(p) <= ' ')
            {
                p++;
            }
            int s = p;
            while(p < line.length() && line.charAt(p) > ' ')
            {
                p++;
            }
            v[k] = Integer.parseInt(line.substring(s, p));
        }
        String label = line.substring(p).trim();
        // A later line for the same screen and part replaces the earlier one.
        rects[v[0]][v[1]] = new short[]{(short)v[3], (short)v[4], (short)v[5], (short)v[6]};
        kinds[v[0]][v[1]] = (byte)v[2];
        // An empty label is stored as null so the captions skip it.
        labels[v[0]][v[1]] = label.length() > 0 ? label : null;
    }

    private static short[] find(int screen, int part)
    {
        // An out-of-range screen or part gives null, the same as an unset part.
        if(screen < 0 || screen >= 20 || part < 0 || part >= 40)
        {
            return null;
        }
        return rects[screen][part];
    }

    public static short[] getRect(int screen, int part)
    {
        short[] r = find(screen, part);
        // Never null: an unset part yields a new zero-sized rect. A set part returns the stored
        // array itself, so writing into it moves the part.
        return r != null ? r : new short[4];
    }

    public static short[] getRectAt(int screen, int part)
    {
        short[] r = getRect(screen, part);
        // Returns a copy, so callers may change it without moving the part.
        return new short[]{r[0], r[1], r[2], r[3]};
    }

    //frame: -1 默认; 页签面板为选中的页签, 头像为第几帧
    public static void drawPart(Graphics g, int screen, int part, int frame)
    {
        short[] r = find(screen, part);
        if(r == null)
        {
            return;
        }
        int x = r[0];
        int y = r[1];
        int w = r[2];
        int h = r[3];
        String label = labels[screen][part];
        // Resets the clip to the whole 240x320 screen so an earlier clip cannot cut the part off.
        g.setClip(0, 0, 240, 320);
        switch(kinds[screen][part])
        {
            case 0:
                drawCaption(g, label, x, y, w, h, false, TEXT, -1);
                break;
            case 1:
                panel(g, x, y, w, h);
                drawCaption(g, label, x, y + 4, w, FontInfo.height, true, TEXT, -1);
                break;
            case 2:
                // A label is split at commas into tab names, and frame selects the tab, with -1
                // becoming 0. Without a label, the names and the selection come from GameMenu.
                String[] names = label == null ? GameMenu.tabNames : split(label);
                int sel = label == null ? GameMenu.tabCursor[0] : Math.max(frame, 0);
                int th = FontInfo.height + 6;
                // Tabs share the width evenly: width 200 with 3 tabs gives 66 each and leaves 2 px
                // at the right. The panel starts below the tab strip of height th.
                int tw = w / names.length;
                panel(g, x, y + th, w, h - th);
                for(int i = 0; i < names.length; i++)
                {
                    g.setColor(i == sel ? PANEL : 0x8A5A30);
                    g.fillRect(x + i * tw, y, tw - 1, th);
                    g.setColor(DARK);
                    g.drawRect(x + i * tw, y, tw - 2, th - 1);
                    drawCaption(g, names[i], x + i * tw, y, tw, th, true, i == sel ? TEXT : 0xF0E0C0, -1);
                }
                break;
            case 3:
                Rand.fillRect(g, r, 0x705D3F25);
                g.setColor(0xF9EC08);
                g.drawRect(x, y, w - 1, h - 1);
                drawCaption(g, label, x, y, w, h, true, 0xF9EC08, 0x441C02);
                break;
            case 4:
            case 5:
                g.setColor(kinds[screen][part] == 4 ? 0x8A5A30 : 0xFFF8E0);
                g.fillRect(x, y, w, h);
                g.setColor(DARK);
                g.drawRect(x, y, w - 1, h - 1);
                drawCaption(g, label, x, y, w, h, true, kinds[screen][part] == 4 ? 0xFFFFFF : TEXT, -1);
                break;
            case 6:
                g.setColor(GOLD);
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case 7:
                Rand.fillRect(g, r, 0x80000000);
                g.setColor(GOLD);
                g.drawRect(x, y, w - 1, h - 1);
                drawCaption(g, label, x, y, w, h, true, 0xFFFFFF, -1);
                break;
            case 9:
                //每画一次走一帧, 走完由isFinished复位
                int t = timers[screen][part] < 10 ? ++timers[screen][part] : 10;
                // The box grows from the centre by tenths: at step 5, a 100x60 part gives a 50x30
                // box inset 25 px and 15 px. `w - bw >> 1` means (w - bw) / 2, because minus binds
                // tighter than the shift.
                int bw = w * t / 10;
                int bh = h * t / 10;
                short[] box = {(short)(x + (w - bw >> 1)), (short)(y + (h - bh >> 1)), (short)bw, (short)bh};
                Rand.fillRect(g, box, 0x80FFF080);
                g.setColor(0xFFFFFF);
                g.drawRect(box[0], box[1], bw - 1, bh - 1);
                break;
        }
        // Only part 1 draws parts 20-39. Those calls pass a part other than 1, so they do not
        // recurse further, and unset parts return at once.
        if(part == 1)
        {
            for(int p = 20; p < 40; p++)
            {
                drawPart(g, screen, p, -1);
            }
        }
    }

    public static boolean isFinished(int screen, int part)
    {
        // An unset part counts as finished.
        if(find(screen, part) == null)
        {
            return true;
        }
        if(timers[screen][part] < 10)
        {
            return false;
        }
        // Finishing consumes the state: the timer returns to 0, so the next call gives false and
        // the next drawPart starts the animation again.
        timers[screen][part] = 0;
        return true;
    }

    //dx/dy 为-1时: 左边留2像素, 上下居中
    public static void drawLabel(Graphics g, int screen, int part, int dx, int dy, int color, String text, int outline)
    {
        // getRect never returns null, so an unset part clips to an empty area and nothing shows.
        short[] r = getRect(screen, part);
        if(text == null)
        {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip. The saved clip is restored after drawing so
        // later drawing is not confined to this part.
        g.clipRect(r[0], r[1], r[2], r[3]);
        // Anchor 20 is TOP|LEFT. dy -1 centres the text vertically: height 20 with font height 12
        // gives an offset of 4.
        Rand.drawString(g, text, r[0] + (dx < 0 ? 2 : dx), r[1] + (dy < 0 ? (r[3] - FontInfo.height) / 2 : dy), 20, color, outline);
        g.setClip(cx, cy, cw, ch);
    }

    //单行文字, mode 1 时放不下就横向滚动
    public static void drawText(Graphics g, String text, int screen, int part, int color, int outline, int mode)
    {
        short[] r = getRect(screen, part);
        // The offset is clamped to 0 so a part shorter than the font does not push the text up.
        // The box is inset 2 px on the left and shortened by dy.
        int dy = Math.max(0, (r[3] - FontInfo.height) / 2);
        TextRenderer.drawScrollingText(g, text, new Rect(r[0] + 2, r[1] + dy, r[2] - 2, r[3] - dy), color, outline, mode);
    }

    //折行文字; mode 未用
    public static void drawTextAligned(Graphics g, String text, int screen, int part, int anchor, int color, int outline, int mode)
    {
        short[] r = getRect(screen, part);
        if(text != null)
        {
            // Draws from scroll position 0 across the whole part; null text draws nothing.
            TextRenderer.drawWrappedText(g, text, 0, r[0], r[1], r[2], r[3], anchor, color, outline);
        }
    }

    //右对齐的数值; style 1 白, 2 灰(为0), 3 绿(更好)
    public static void drawValue(Graphics g, String text, short[] rect, int style)
    {
        if(text == null || rect == null)
        {
            return;
        }
        // Any style other than 2 or 3 is drawn white.
        int color = style == 2 ? 0xA0A0A0 : style == 3 ? 0x40FF40 : 0xFFFFFF;
        // Anchor 24 is TOP|RIGHT, so the text ends 2 px left of the right edge.
        Rand.drawString(g, text, rect[0] + rect[2] - 2, rect[1] + (rect[3] - FontInfo.height) / 2, 24, color, 0x441C02);
    }

    //1500+n: 技能(或卡片组合)n的图标, 1510+n: 灰色; 1509 (= 1510-1) 是空的快捷栏, 不画
    public static void drawImage(Graphics g, int id, short[] rect)
    {
        // Example: 1503 draws icon 3 in colour and 1513 the same icon in grey; both show the digit
        // 4.
        int n = id - 1500;
        boolean grey = n >= 10;
        if(grey)
        {
            n -= 10;
        }
        // Ids below 1500 give a negative n and draw nothing.
        if(id == 1509 || n < 0 || rect == null)
        {
            return;
        }
        int x = rect[0] + 2;
        int y = rect[1] + 2;
        int w = rect[2] - 4;
        int h = rect[3] - 4;
        g.setColor(grey ? 0x606060 : ICON_COLORS[n % ICON_COLORS.length]);
        g.fillRect(x, y, w, h);
        g.setColor(grey ? 0x303030 : 0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
        // Anchor 17 is TOP|HCENTER; the digit shown is n + 1.
        Rand.drawString(g, String.valueOf(n + 1), x + w / 2, y + (h - FontInfo.height) / 2, 17, grey ? 0xA0A0A0 : 0xFFFFFF, 0);
    }

    private static void panel(Graphics g, int x, int y, int w, int h)
    {
        // Fills, draws the outer dark border, then an inner lighter border inset 2 px.
        g.setColor(PANEL);
        g.fillRect(x, y, w, h);
        g.setColor(DARK);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xB08850);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    private static void drawCaption(Graphics g, String text, int x, int y, int w, int h, boolean centre, int color, int outline)
    {
        if(text != null)
        {
            // Centred text is anchored at the midpoint with TOP|HCENTER (17); other text sits 2 px
            // in with TOP|LEFT (20). Both are centred vertically by FontInfo.height.
            Rand.drawString(g, text, centre ? x + w / 2 : x + 2, y + (h - FontInfo.height) / 2, centre ? 17 : 20, color, outline);
        }
    }

    //以逗号分开的页签名
    private static String[] split(String text)
    {
        // The comma count sets the array size, so empty names are kept: "a,,b" gives three parts,
        // and "a," gives "a" and "".
        int n = 1;
        for(int i = 0; i < text.length(); i++)
        {
            if(text.charAt(i) == ',')
            {
                n++;
            }
        }
        String[] parts = new String[n];
        int start = 0;
        for(int i = 0; i < n; i++)
        {
            int end = text.indexOf(',', start);
            if(end < 0)
            {
                end = text.length();
            }
            parts[i] = text.substring(start, end);
            start = end + 1;
        }
        return parts;
    }
}

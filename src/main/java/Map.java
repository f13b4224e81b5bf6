/*
 * Turns a text grid resource into a map of 16-pixel tiles. load fills a collision layer, an empty
 * marker layer, the player start and a list of enemy spawns, which other code reads through the
 * static fields and the pixel-based queries. collisionAt and markTile map pixel coordinates to
 * cells by shifting right by 4, and draw paints the cells around a camera position. readText is
 * the resource reader that Layout also uses. Each call to load replaces all of this state.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//地图: 文本格子图 /map<id>.txt, '#' 墙, '.' 地面, '@' 主角起点, '1'..'9' 敌人(种类+1)
public final class Map
{
    public static short[][] spawns;
    public static int startX;
    public static int startY;
    private static byte[][] layers = new byte[2][];   //0 墙, 1 标记
    private static int cols;
    private static int rows;

    public static void load(int id)
    {
        String s = readText("/map" + id + ".txt");
        // The width comes from the first line alone, less a trailing '\r'. Longer later lines are
        // cut to that width, and shorter ones leave floor cells.
        cols = s.indexOf('\n');
        if(cols > 0 && s.charAt(cols - 1) == '\r')
        {
            cols--;
        }
        rows = 0;
        // Sized to the whole text, which is at least rows * cols, so every kept cell fits.
        byte[] t = new byte[s.length()];
        Vector sp = new Vector();
        int c = 0;
        for(int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if(ch == '\r')
            {
                continue;
            }
            if(ch == '\n')
            {
                // Empty lines do not add a row.
                if(c > 0)
                {
                    rows++;
                }
                c = 0;
                continue;
            }
            if(c < cols)
            {
                // Positions are in pixels: x is the cell centre and y is 2 px above the cell
                // bottom, so '@' at column 3 of row 2 gives (56, 46).
                int x = c * 16 + 8;
                int y = rows * 16 + 14;
                t[rows * cols + c] = (byte)(ch == '#' ? 1 : 0);
                if(ch == '@')
                {
                    startX = x;
                    startY = y;
                }
                else if(ch >= '1' && ch <= '9')
                {
                    // Each spawn is {kind, x, y}, with '1' as kind 0.
                    sp.addElement(new short[]{(short)(ch - '1'), (short)x, (short)y});
                }
            }
            c++;
        }
        layers[0] = t;
        // The marker layer starts at all 0 on each load.
        layers[1] = new byte[t.length];
        spawns = new short[sp.size()][];
        sp.copyInto(spawns);
    }

    public static int collisionAt(int x, int y)
    {
        // Negative positions and positions past the edge read as walls, so anything off the map is
        // blocked.
        if(x < 0 || y < 0 || (x >> 4) >= cols || (y >> 4) >= rows)
        {
            return 1;
        }
        return layers[0][(y >> 4) * cols + (x >> 4)];
    }

    public static int tileWidth()
    {
        return 16;
    }

    public static int tileHeight()
    {
        return 16;
    }

    public static int width()
    {
        return cols << 4;
    }

    public static int height()
    {
        return rows << 4;
    }

    public static void markTile(byte layer, int x, int y, byte value)
    {
        if(x >= 0 && y >= 0 && (x >> 4) < cols && (y >> 4) < rows)
        {
            // Layer 0 is the collision layer, so marking it changes what collisionAt returns;
            // positions off the map are ignored.
            layers[layer][(y >> 4) * cols + (x >> 4)] = value;
        }
    }

    public static void draw(Graphics g, int camX, int camY)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Draws 21 rows and 16 columns from the camera's cell, enough to cover the 240x320 screen
        // when the camera is not aligned to cells.
        for(int r = Math.max(0, camY >> 4); r <= (camY >> 4) + 20 && r < rows; r++)
        {
            for(int c = Math.max(0, camX >> 4); c <= (camX >> 4) + 15 && c < cols; c++)
            {
                int x = (c << 4) - camX;
                int y = (r << 4) - camY;
                if(layers[0][r * cols + c] != 0)
                {
                    g.setColor(0x505868);
                    g.fillRect(x, y, 16, 16);
                    g.setColor(0x8890A8);
                    g.fillRect(x, y, 16, 4);
                }
                else
                {
                    // Floor cells alternate two greens by the parity of row + column.
                    g.setColor(((r + c) & 1) == 0 ? 0x6A8A4A : 0x628244);
                    g.fillRect(x, y, 16, 16);
                }
            }
        }
    }

    //读出文本资源
    public static String readText(String name)
    {
        try
        {
            // Reads byte by byte, then decodes the whole resource as UTF-8; an IOException gives
            // "".
            InputStream in = Map.class.getResourceAsStream(name);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while((c = in.read()) >= 0)
            {
                b.write(c);
            }
            in.close();
            return new String(b.toByteArray(), "UTF-8");
        }
        catch(IOException e)
        {
            return "";
        }
    }
}

/*
 * Reads the default font's height and the width of one sample character once, at class load, into
 * static fields.
 */
import javax.microedition.lcdui.Font;

//当前字体的高度和汉字宽度, 只取一次
public final class FontInfo
{
    public static int height = 12;
    public static int charWidth = 12;

    static
    {
        try
        {
            Font font = Font.getDefaultFont();
            height = font.getHeight();
            charWidth = font.charWidth('\u4e2d');
        }
        catch(Throwable t)
        {
            //无显示设备时(如测试)保留默认值
        }
    }
}

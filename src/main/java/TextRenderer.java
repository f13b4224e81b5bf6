/*
 * Draws text with optional one-pixel outlines. drawWrappedText breaks a string into lines at '&'
 * or when the width is exceeded and stacks them downward, while drawScrollingText draws one line
 * that can scroll sideways across a rectangle over repeated calls. Both clip to their own box and
 * keep the caller's clip in shared static fields through saveClip and restoreClip.
 */
import javax.microedition.lcdui.Graphics;

//文字列を折り返したりスクロールさせたりして描画する
public final class TextRenderer
{
    /**
     * Only one saved clip exists, so a save and its restore must pair up without nesting.
     */
    private static int clipX;//clip元
    private static int clipY;//clip元
    private static int clipWidth;//clip元
    private static int clipHeight;//clip元

    //'&'または幅超過で改行しながら描画し、描画した高さを返す
    public static int drawWrappedText(Graphics g2, String text, int yOffset, int x, int y, int width, int height, int anchor, int color, int outlineColor)
    {
        String line = null;
        int drawX = x;
        int drawY = y;
        int bottom = y;
        int charWidth = 0;
        int lineStart = 0;
        for(int index = 0; index < text.length(); index++)
        {
            //文字の横幅を加算
            charWidth += g2.getFont().charWidth(text.charAt(index));
            //改行記号
            if(text.charAt(index) == '&')
            {
                // The '&' itself is not drawn, and the next line starts after it.
                line = text.substring(lineStart, index);
                lineStart = index + 1;
                charWidth = 0;
            }
            else
            if(charWidth > width && index > lineStart)
            {
                // Stepping the index back makes the loop re-read the overflowing character as the
                // first of the next line. Example: width 30, 10-wide letters, "abcd": d brings the
                // sum to 40, so "abc" is drawn and "d" starts a new line; the index > lineStart
                // test keeps each line at least one character long.
                index--;
                line = text.substring(lineStart, (index + 1));
                charWidth = 0;
                lineStart = index + 1;
            }
            else
            if(index == text.length() - 1)
            {
                line = text.substring(lineStart, (index + 1));
                charWidth = 0;
            }
            if(line != null)
            {
                saveClip(g2);
                // Each line is clipped to the whole box, so lines past height are cut off but
                // still counted in the returned height.
                g2.setClip(x, y, width, height);
                //揃え
                switch (anchor)
                {
                    // In MIDP Graphics, 20 is TOP|LEFT and 17 is TOP|HCENTER, for which x is moved
                    // to the box center; any other anchor draws nothing but still advances the
                    // line.
                    case 20://左付け
                        if(outlineColor >= 0)
                        {
                            g2.setColor(outlineColor);
                            g2.drawString(line, drawX + 1, drawY + yOffset, anchor);
                            g2.drawString(line, drawX - 1, drawY + yOffset, anchor);
                            g2.drawString(line, drawX, (drawY + 1) + yOffset, anchor);
                            g2.drawString(line, drawX, (drawY - 1) + yOffset, anchor);
                        }
                        g2.setColor(color);
                        g2.drawString(line, drawX, drawY + yOffset, anchor);
                        break;

                    case 17://中央
                        drawX = x + (width >> 1);
                        if(outlineColor >= 0)
                        {
                            g2.setColor(outlineColor);
                            g2.drawString(line, drawX + 1, drawY + yOffset, anchor);
                            g2.drawString(line, drawX - 1, drawY + yOffset, anchor);
                            g2.drawString(line, drawX, (drawY + 1) + yOffset, anchor);
                            g2.drawString(line, drawX, (drawY - 1) + yOffset, anchor);
                        }
                        g2.setColor(color);
                        g2.drawString(line, drawX, drawY + yOffset, anchor);
                        break;

                }
                // Line pitch is the font height plus one. Example: 3 lines in a 12-high font
                // return 39.
                bottom = (drawY += g2.getFont().getHeight() + 1);
                line = null;
                restoreClip(g2);
            }
        }

        return bottom - y;
    }

    private static void saveClip(Graphics g2)
    {
        clipX = g2.getClipX();
        clipY = g2.getClipY();
        clipWidth = g2.getClipWidth();
        clipHeight = g2.getClipHeight();
    }

    private static void restoreClip(Graphics g2)
    {
        g2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    //スクロールする文字列
    private static short savedScroll = 0;
    private static short scrollOffset = 0;
    private static String lastText = "";//更新判定

    public final static void drawScrollingText(Graphics g2, String text, Rect rect, int textColor, int shadowColor, int mode)
    {
        if(text == null || text == "")
        {
            return;
        }
        //スクロールモード
        if(mode == 1)
        {
            // Scroll position is tracked only for the last text seen: a new string restarts at 0,
            // and the same string resumes from savedScroll.
            if(!lastText.equals(text))
            {
                scrollOffset = 0;
                lastText = text;
            }
            else
            {
                scrollOffset = savedScroll;
            }
        }
        else//スクロールなし
        {
            // Non-scrolling mode leaves savedScroll and lastText unchanged.
            scrollOffset = 0;
        }
        saveClip(g2);
        g2.setClip(rect.x, rect.y, rect.width - 2, rect.height);
        if(shadowColor >= 0)
        {
            //縁取り
            g2.setColor(shadowColor);
            g2.drawString(text, (rect.x - scrollOffset) + 1, rect.y, 20);
            g2.drawString(text, (rect.x - scrollOffset) - 1, rect.y, 20);
            g2.drawString(text, rect.x - scrollOffset, rect.y + 1, 20);
            g2.drawString(text, rect.x - scrollOffset, rect.y - 1, 20);
        }
        g2.setColor(textColor);
        g2.drawString(text, rect.x - scrollOffset, rect.y, 20);
        //スクロールモード
        if(mode == 1)
        {
            // The offset advances 5 per call after drawing. Example: a 100-wide text in an 80-wide
            // rect draws at 0, 5 and on up to 100, then jumps to -80 and re-enters from the right.
            scrollOffset += 5;
            //文字の長さ
            if(scrollOffset > g2.getFont().stringWidth(text))
            {
                scrollOffset = (short)(-rect.width);
            }
            // Text narrower than rect.width - 3 never scrolls.
            if(g2.getFont().stringWidth(text) < rect.width - 3)
            {
                scrollOffset = 0;
            }
            savedScroll = scrollOffset;
        }
        restoreClip(g2);

    }

}

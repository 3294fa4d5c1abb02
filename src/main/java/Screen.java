/*
 * Draws for the game through the Graphics object held in the public field, which must be set
 * before any call. Colours arrive as ARGB and lose their alpha. Text is split at line breaks both
 * when it is drawn and when it is measured, and the measuring methods make the same font choice as
 * drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing on the canvas's Graphics. Colours are ARGB; a font is asked for by its size,
 * 18 and over being the large font. Text may hold '\n' line breaks.
 */
public final class Screen
{
    public Graphics graphics;

    private static Font font(int size)
    {
        // There are only two fonts: sizes 12 and 17 both give the small font, and 18 and up give
        // the large one.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size >= 18 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    }

    public void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height)
    {
        graphics.clipRect(x, y, width, height);
    }

    public int getClipX()
    {
        return graphics.getClipX();
    }

    public int getClipY()
    {
        return graphics.getClipY();
    }

    public int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public void setColor(int argb)
    {
        // MIDP colours are RGB only, so the alpha byte is dropped; 0x80FFFFFF draws as opaque
        // white.
        graphics.setColor(argb & 0xFFFFFF);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public void setFont(int size)
    {
        graphics.setFont(font(size));
    }

    public void drawString(String text, int x, int y)
    {
        // Lines step down by the height of the Graphics' current font, so setFont must come first
        // for the spacing to match.
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0)
        {
            graphics.drawString(text.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
            y += graphics.getFont().getHeight();
            start = end + 1;
        }
        graphics.drawString(text.substring(start), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    /** Width of the widest line. */
    public static int textWidth(String text, int size)
    {
        // Measures with font(size), not with the Graphics' font, so callers must pass the size
        // they drew with.
        Font font = font(size);
        int width = 0;
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0)
        {
            width = Math.max(width, font.stringWidth(text.substring(start, end)));
            start = end + 1;
        }
        return Math.max(width, font.stringWidth(text.substring(start)));
    }

    public static int textHeight(String text, int size)
    {
        int lines = 1;
        // One line plus one per break: "a\nb" is two lines.
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
            lines++;
        return lines * font(size).getHeight();
    }
}

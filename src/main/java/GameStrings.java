/*
 * Starts the game as a MIDlet and holds its string table. startApp loads /strings.txt, makes the
 * one GameCanvas, puts it on the display, sets running and starts a thread whose run loop updates
 * and flushes the canvas about every 50 ms until running goes false. The static midlet field lets
 * getProperty, setCurrent and quit reach the MIDlet from anywhere, so they work only once startApp
 * has run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the one GameCanvas and runs the game on its own thread, and it holds the
 * string table, /strings.txt, where line N is string N and \n stands for a line break.
 */
public final class GameStrings extends MIDlet implements Runnable
{
    // 20 updates a second
    private static final int UPDATE_MS = 50;

    /**
     * Set by startApp. getProperty, setCurrent and quit all go through it.
     */
    private static GameStrings midlet;
    private static String[] strings;
    private GameCanvas canvas;
    private boolean running;

    protected void startApp()
    {
        // startApp comes again when the MIDlet is resumed
        if (canvas != null)
            return;
        midlet = this;
        loadStrings();
        canvas = new GameCanvas();
        setCurrent(canvas);
        running = true;
        // The game thread starts last, after the canvas is shown and running is set.
        new Thread(this).start();
    }

    protected void pauseApp()
    {
        // The canvas is told it is hidden; MenuTest shows that the game then stays paused until a
        // key is pressed.
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
        // Ends the update loop after its current pass.
        running = false;
    }

    public void run()
    {
        canvas.flush();
        canvas.initialize();
        while (running)
        {
            long start = System.currentTimeMillis();
            canvas.update();
            canvas.flush();
            // Sleeps what is left of the 50 ms. An update that takes longer is followed at once by
            // the next, with no catching up.
            long wait = UPDATE_MS - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    private static void loadStrings()
    {
        try
        {
            String text = new String(GameCanvas.readAll(GameStrings.class.getResourceAsStream("/strings.txt")), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            int end;
            // Only text ending in '\n' becomes a string, so line N of the file is strings[N].
            while ((end = text.indexOf('\n', start)) >= 0)
            {
                // The two characters backslash and n become a real line break.
                lines.addElement(replace(text.substring(start, end), "\\n", "\n"));
                start = end + 1;
            }
            strings = new String[lines.size()];
            lines.copyInto(strings);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String replace(String text, String key, String value)
    {
        // The search resumes after the inserted value, so text brought in by value is never
        // searched again: replacing "{0}" with "{0}" stops instead of looping.
        for (int at = text.indexOf(key); at >= 0; at = text.indexOf(key, at + value.length()))
            text = text.substring(0, at) + value + text.substring(at + key.length());
        return text;
    }

    public static String getString(int index)
    {
        return strings[index];
    }

    /** String index with {0}, {1}... put in from args. */
    public static String format(int index, String[] args)
    {
        // Each {i} gets args[i]; a string with no {i} is returned as it was.
        String text = strings[index];
        for (int i = 0; i < args.length; i++)
            text = replace(text, "{" + i + "}", args[i]);
        return text;
    }

    public static String getProperty(String name)
    {
        return midlet.getAppProperty(name);
    }

    public static void setCurrent(Displayable displayable)
    {
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    public static void quit()
    {
        midlet.running = false;
        // running is cleared first because notifyDestroyed does not call destroyApp.
        midlet.notifyDestroyed();
    }
}

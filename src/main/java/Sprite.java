/*
 * Loads images from game resources into a static cache keyed by resource name, so repeat loads of
 * one name share a single Image. A sprite either shows its whole image at the drawing point, or,
 * when made by createFlipped, shows a width by height window of it, shifted by its offsets and
 * drawn through a temporary clip. The class also holds static MIDI state. loadSounds creates the
 * players, playBeat stops the current one and starts the chosen one, and changeBeat, resetBeat and
 * resumeBeat track the current beat number, where -2 means none chosen.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sprite
{
    public short offsetX, offsetY, width, height;
    private boolean  clipped;
    public String imageName;
    public Image image;

    /**
     * Maps resource name to decoded Image for all sprites; it is created on first use by
     * initCache.
     */
    private static Hashtable imageCache;
    
    private static boolean cacheReady = false;

    private static final void initCache()
    {
        if (!cacheReady)
        {
            imageCache = new Hashtable(); 
            cacheReady = true;
        }
    }    
    
    
    public static final Sprite load(String name)
    {
        return new Sprite(name);
    }
    
    
    public static final Sprite createFlipped(Sprite sprite, int offsetX, int offsetY, int width, int height,
                                             byte trans)
    {
        return new Sprite(sprite, offsetX, offsetY, width, height, trans);
    }   
    
    
    /**
     * Bit 0 of transform selects a mirrored image whose resource name is the base name plus
     * "_flip.png", so "a.png" becomes "a.png_flip.png"; other bits have no effect here.
     */
    private Sprite(Sprite base, int offsetX, int offsetY, int width, int height, byte transform)
    {
        initCache();

        // flip 
        if ((transform & 1) != 0)
        {
            this.imageName = base.imageName + "_flip.png";
            // Going through the name constructor puts the flipped image in the shared cache too.
            this.image = new Sprite(imageName).image;
        }
        else
        {
            // just use same image
            this.imageName = base.imageName;
            this.image = base.image;
        }

        this.width = (short)width;
        this.height = (short)height;
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
        // Marks the sprite as a window into its image, so draw clips it.
        clipped = true;
    }


    private Sprite(String name)
    {
        initCache();
        // On a cache miss the bytes are decoded once; later sprites with the same name reuse that
        // Image.
        if (imageCache.get(name) == null)
        {
            byte[] img = GameCanvas.getResource(name);
            this.image = Image.createImage(img, 0, img.length);
            imageCache.put(name, image);
        }
        else
            this.image = (Image)(imageCache.get(name));
        
        this.imageName = name;
        
        
        // Whole-image sprites take their size from the image and draw without clipping.
        this.width = (short)image.getWidth();
        this.height = (short)image.getHeight();
        this.clipped = false;
    }


    public final void draw(Screen screen, int x, int y)
    {
        if (clipped)
        {
            // The current clip is saved so it can be restored after drawing. The new clip's width
            // and height are capped at the old clip's right and bottom edges: with clip x 0 and
            // width 176, a sprite at x 170 and width 16 gets width min(186, 176) - 170 = 6. The
            // image is then shifted up and left by the offsets, so the part of the image starting
            // at offsetX, offsetY lands at x, y.
            int cx = screen.getClipX();
            int cy = screen.getClipY();
            int cw = screen.getClipWidth();
            int ch = screen.getClipHeight();
            // set mask from relative to offset
            screen.clipRect(x, y,
                     Math.min(x + width, cx + cw) - x,
                     Math.min(y + height, cy + ch) - y);
            // offset by image offsets
            screen.drawImage(image, x - offsetX,  y - offsetY, Graphics.TOP | Graphics.LEFT);
            // restore clip to parent area
            screen.setClip(cx, cy, cw, ch);
        }
        else
        {
            screen.drawImage(image, x,  y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public final void releaseImage() 
    { 
        // Drops only this sprite's reference; the cache still holds the Image, so reloadImage
        // normally just fetches it back.
        this.image = null; 
    }
        
    public final void reloadImage()
    {
        if (imageCache.get(imageName) == null)
        {
            byte[] img = GameCanvas.getResource(imageName);
            this.image = Image.createImage(img, 0, img.length);
            imageCache.put(imageName, image);
        }
        else
            this.image = (Image)(imageCache.get(imageName));
    }
    
    public static Player[] beats;
    public static Player currentBeatPlayer;
    private static int currentBeat;
    

    public static final void initSounds()
    {
        // -2 differs from -1, which startBeat treats as a random pick, so the first changeBeat
        // call always starts music.
        currentBeat = -2;
        Sprite.loadSounds();
    }

    public static final void startBeat(int song, boolean loop)
    {
        // nextInt() % 4 lies in -3..3, and abs maps it to 0..3, so a random pick only uses the
        // first four tracks.
        if (song == -1)
            song = Math.abs(new Random().nextInt() % 4);
        playBeat(song, loop);
    }

    public static final void stopBeat(int song)
    {
        stopPlayer(song);
    }


    public static final void loadSounds()
    {
        try
        {
            Sprite.beats = new Player[5];

            for (int i = 0; i < beats.length; i++)
            {
                // Loads resources "cknd_001.mid" through "cknd_005.mid". If one fails, the
                // exception is swallowed and that slot and any later slots stay null.
                beats[i] = Manager.createPlayer(GameCanvas.openResource("cknd_00" + (i + 1) + ".mid"),
                                                        "audio/midi");
            }
        }
        catch (Exception e)
        {
        }
    }
    
    
    public static final void playBeat(int song, boolean loop)
    {
        try
        {
            // A loop count of -1 repeats the track indefinitely.
            int loopCount = loop ? -1 : 1;
            if (!GameCanvas.isSoundEnabled())
                return;
            if (song < 0 || song >= beats.length)
                return;

            // The previous player is stopped and deallocated before the chosen one is prepared.
            stopPlayer(song);
            currentBeatPlayer = beats[song];
            currentBeatPlayer.realize();
            currentBeatPlayer.prefetch();
            currentBeatPlayer.setLoopCount(loopCount);
            
            // start is called again until the player reports STARTED.
            while (currentBeatPlayer.getState() != Player.STARTED)
            {
                currentBeatPlayer.start();
            };
        }
        catch (Exception e)
        {
        }
    }


    public static final void stopPlayer(final int song)
    {
        try
        {
            // Acts on whichever player is current, then clears the reference, so a second call
            // does nothing.
            if (Sprite.currentBeatPlayer != null)
            {
                Sprite.currentBeatPlayer.stop();
                Sprite.currentBeatPlayer.deallocate();
                Sprite.currentBeatPlayer = null;
            }
        }
        catch (Throwable th) {}
    }
    
    public static final void changeBeat(int newBeat)
    {
        if (!GameCanvas.isSoundEnabled())
            return;
        
        // Repeating the current beat number leaves the music playing instead of restarting it.
        if (newBeat != currentBeat)
        {
            currentBeat = newBeat;
            startBeat(newBeat, true);
        }
    }

    public static final void resetBeat()
    {
       stopBeat(currentBeat);
       currentBeat = -2;
    }

    public static final void resumeBeat()
    {
        // With the stored value -2, playBeat's range check returns without playing; with -1, a
        // random track is chosen.
        Sprite.startBeat(Sprite.currentBeat, true);        
    }    
}

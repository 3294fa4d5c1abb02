/*
 * Builds one screen layout, or world, from a resource chosen by index. The data is a count byte
 * followed by entity records, each followed by an id byte. Entities are chained into a singly
 * linked list in file order, and that order is also the order for drawing, updating, starting and
 * stopping. Entities with an id of zero or more are also stored in an id table for getEntity. The
 * static sprite cache exists only while a world is being built, so getSprite calls made during
 * parsing share one Sprite per name. render first eases a camera toward its target, then draws
 * every entity offset by the camera.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class World
{
    
    /**
     * The position in this array is the world number passed to load.
     */
    static private String[] worldFiles= {
        "splash.world",          //index 0
        "menu.world",            //index 1
        "mainmenu.world",        //index 2
        "road.world",            //index 3
        "field.world",           //index 4
        "treehouse.world",       //index 5
        "tree.world",            //index 6
        "cages.world",           //index 7
        "help1.world",           //index 8
        "help2.world",           //index 9
        "help3.world",           //index 10
        "help4.world",           //index 11
        "help5.world",           //index 12
        "exit.world",            //index 13
        "gametypemenu.world",    //index 14
        "pausemenu.world",       //index 15
        "endgame.world",         //index 16
        "paragraph.world",       //index 17
        "highscores.world",      //index 18
        "newhighscore.world",    //index 19
        "network.world",         //index 20
        "glu_splash.world",      //index 21
        "cn_splash.world",       //index 22
        "getready.world",        //index 23
        "gameoveralert.world"    //index 24
     };
    

    /**
     * Indexed by each entity's id byte; its size comes from the first byte of the data.
     */
    private Entity []entitiesById;

    
    // render state
    
    private Entity head;
    public Entity tail;
    private Entity focus;  // entity the camera follows
    /**
     * Camera values use the same fixed-point units as game.widthFixed. The min and max values
     * bound the target, and scrollSpeed is the largest camera step per frame.
     */
    private int minX, minY, maxX, maxY, cameraX, cameraY, targetX, targetY, scrollSpeed;
    
    private GameCanvas game;

    private static Hashtable spriteCache;
    
    // Load resources

    public static final World load(GameCanvas game, int world)
    {
        try 
        {
           System.gc();
           String filename = worldFiles[world];
           // The world bytes are read whole from pack 1 into memory, and pack 0 is made current
           // again before parsing, so resource reads made while building entities happen with pack
           // 0 loaded.
           GameCanvas.loadPak(1);
           ByteArrayInputStream is = new ByteArrayInputStream(GameCanvas.getResource(filename));
           GameCanvas.closeResource();           
           System.gc();           
           GameCanvas.loadPak(0);
           return new World(game,is, world);
         } 
         catch (Exception e) 
         {
         }
        // Any failure, including an index outside worldFiles, yields null.
        return null;
    }
    
    private World (GameCanvas game,InputStream is, int world)
    {

        // keep ref to game
        this.game = game;

        // cache sprites while loading
        spriteCache = new Hashtable();

        // create sprites and entities
        DataInputStream dis = new DataInputStream(is);
        try {
            // create entities 
            int count = dis.readByte();            
            entitiesById = new Entity[count];
            
            // For a byte-array stream, available gives the bytes left, so records are read until
            // the data is used up.
            while (dis.available()!= 0)
            {
                Entity e = new Entity(dis);
                byte id = dis.readByte();
                e.id = id;
                setEntity(id, e);
                addEntity(e);
                
            }
            dis.close();
            is.close();
            dis = null;
            is = null;
            
            // Only the last entity read is adjusted. A popup is placed 4 units in from the right
            // edge with height 72 when keys are swapped, and 4 units from the left edge with
            // height 24 otherwise.
            if (game.keysSwapped)
            {
                if (tail.name.equals("popup.png"))                
                {
                    tail.setHeight(72);
                    tail.x = game.widthFixed - game.toFixed(4);                    
                }
                
                if (tail.name.equals("tooltips.png"))                
                {
                   tail.setOffset(tail.offset);
                }                
            }
            else
            {
                if (tail.name.equals("popup.png"))                
                {
                    tail.setHeight(24);
                   tail.x = game.toFixed(4);
                }                
            }

            
           
        }
        catch (IOException e)
        {
        }

        // clear temp sprite data
        spriteCache = null;
    }
    
    /**
     * Returns one shared Sprite per name, loading it on first request; this works only during
     * World construction, because the cache is null at other times.
     */
    public static final Sprite getSprite( String name )
    {
        //search previously cached sprites
        if (spriteCache.get(name) == null)
            spriteCache.put(name, Sprite.load(name));

        return (Sprite)spriteCache.get(name);
    }

    private final void setEntity(byte id, Entity e)
    {
        // A negative id keeps the entity out of the id table, but it stays in the list.
        if (id >= 0)
        {
            entitiesById[id] = e;
        }
    }

    
    /**
     * The camera moves toward its target by at most scrollSpeed per axis per call; from 0 toward
     * 25 at speed 10 it goes 10, 20, 25 and then stays.
     */
    private final void updateCamera()
    {
        // update camera focus
        if (focus != null)
        {
            // The target centres the focus: half the screen minus the focus position, clamped to
            // the min and max. With half width 88 and focus.x 300 this gives -212, which a minX of
            // -200 raises to -200.
            targetX = Math.min(Math.max((game.widthFixed >> 1) - focus.x, minX), maxX);            
            targetY = Math.min(Math.max((game.heightFixed >> 1) - focus.y, minY), maxY);        
        }
        
        // pan camera to target
        // X
        if (targetX > cameraX)
            cameraX = Math.min(targetX, cameraX + scrollSpeed);
        else if (targetX < cameraX)
            cameraX = Math.max(targetX, cameraX - scrollSpeed);
        // Y
        if (targetY > cameraY)
            cameraY = Math.min(targetY, cameraY + scrollSpeed);
        else if (targetY < cameraY)
            cameraY = Math.max(targetY, cameraY - scrollSpeed);
    }
    
    
    // Rendering
    
    public final void render(Screen screen)
    {
        // update camera position (if any)
        updateCamera();
        // paint entities
        Entity e = head;
        while (e != null) {
            // Drawn in list order, so later entities paint over earlier ones.
            e.draw(screen, cameraX, cameraY);
            e = e.next;
        }
    }


    // Entity list management

    public final void addEntity(Entity e) {
        // add to end of linked list
        if (head == null) {
            head = e;
            tail = e;
        } else {
            // Appending at the tail keeps the list in the order entities were added.
            tail.setNext(e);
            tail = e;
        }
    }

    public final void updateAll() {
        Entity e = head;
        while (e != null) {
            // next is read before update, so the walk continues even if update unlinks this
            // entity.
            Entity n = e.next;  // in case e removes itself in update
            e.update();
            e = n;
        }
    }

    public final void clear() {
        Entity e = head;
        while (e != null) {
            Entity n = e.next;
            head = n;
            e = n;
        }
        // The id table is dropped too, so getEntity must not be called after clear.
        head = tail = null;
        entitiesById = null;
    }
    
    public final Entity getEntity(int id)
    {
        // Ids missing from the data give null here, and an id outside the table size throws
        // ArrayIndexOutOfBoundsException.
        return entitiesById[id];
    }
    
    
    public final void startAll()
    {
        Entity e = head;
        while (e != null) {
            // Each entity is started in list order.
            e.start();
            e = e.next;
        }
    }
    
    public final void stopAll()
    {
        Entity e = head;
        while (e != null) {
            // Each entity is stopped in list order.
            e.stop();
            e = e.next;
        }
    }
}

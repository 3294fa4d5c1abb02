import java.io.DataInputStream;
import java.io.IOException;

/**
 * A thing in a world. Its record in a .world file: image name, place in pixels, frame (x and y in
 * the image, width, height), flags (bit 0 draws the image's _flip.png) and the number of
 * animation frames, laid side by side in the image. World reads the id byte after it.
 */
public final class Entity
{
    public byte id;
    public String name;
    // place, fixed point
    public int x;
    public int y;
    // y of the frame in the image
    public int offset;
    public Entity next;

    private Sprite sprite;
    Sprite frame;
    private int frameX, width, height, frames, current;
    private byte flags;

    public Entity(DataInputStream in) throws IOException
    {
        GameCanvas game = GameCanvas.instance;
        name = in.readUTF();
        x = game.toFixed(in.readShort());
        y = game.toFixed(in.readShort());
        frameX = in.readShort();
        offset = in.readShort();
        width = in.readShort();
        height = in.readShort();
        flags = in.readByte();
        frames = in.readByte();
        sprite = World.getSprite(name);
        makeFrame();
    }

    private void makeFrame()
    {
        frame = Sprite.createFlipped(sprite, frameX + current * width, offset, width, height, flags);
    }

    public void setNext(Entity e)
    {
        next = e;
    }

    public void setHeight(int height)
    {
        this.height = height;
        makeFrame();
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
        makeFrame();
    }

    public void draw(Screen screen, int cameraX, int cameraY)
    {
        GameCanvas game = GameCanvas.instance;
        frame.draw(screen, game.fromFixed(x + cameraX), game.fromFixed(y + cameraY));
    }

    /** Steps to the next frame of an animated entity. */
    public void update()
    {
        if (frames > 1)
        {
            current = (current + 1) % frames;
            frame.offsetX = (short)(frameX + current * width);
        }
    }

    public void start()
    {
        sprite.reloadImage();
        frame.reloadImage();
    }

    public void stop()
    {
        sprite.releaseImage();
        frame.releaseImage();
    }
}

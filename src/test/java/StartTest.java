/*
 * Starts the emulator once for the class and checks start-up through the splashes, plus the
 * resource loading, fixed-point, trigonometry and key mapping of the shared GameCanvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    @Test
    public void startsThroughSplashesToTheMainMenu() throws Exception
    {
        Emulator.waitFor(GameScreen.CN_SPLASH);
        Emulator.waitFor(GameScreen.SPLASH);
        Emulator.waitFor(GameScreen.MAIN_MENU);
        GameScreen screen = Emulator.screen();
        // Down from item 0 gives 1; two ups go to 0, then wrap to 5.
        Emulator.key(-2); // down
        assertEquals(1, screen.cursor);
        Emulator.key(-1); // up
        Emulator.key(-1);
        assertEquals(5, screen.cursor);
        assertEquals(Player.STARTED, Sprite.currentBeatPlayer.getState());
        // the players were made from the beats' own bytes
        for (int i = 1; i <= 5; i++)
        {
            String beat = "cknd_00" + i + ".mid";
            // streamCache keys each beat's bytes by file name, and they must equal the MIDI file
            // in resources.
            assertArrayEquals(Files.readAllBytes(new File("src/main/resources", beat).toPath()), (byte[]) GameCanvas.streamCache.get(beat));
        }
    }

    @Test
    public void pakReadsGoForwardAndBack() throws Exception
    {
        GameCanvas.loadPak(0);
        // target.png is read again after cages.png, so the pak must read backwards as well as
        // forwards.
        for (String name : new String[] {"target.png", "cages.png", "target.png"})
            assertArrayEquals(Files.readAllBytes(new File("src/main/art", name).toPath()), GameCanvas.getResource(name));
    }

    @Test
    public void fixedPointAndSinTable()
    {
        GameCanvas game = GameCanvas.instance;
        assertEquals(102985, game.toFixed(176));
        assertEquals(176, game.fromFixed(102985));
        assertEquals(0, game.sin(0));
        // sin(90) is 1024 within 8, and sin is odd. Since cos(x) equals sin(x + 90), cos(-100) is
        // sin(-10), or -sin(10).
        assertEquals(1024, game.sin(90), 8);
        assertEquals(-game.sin(30), game.sin(-30));
        assertEquals(game.sin(90), game.cos(0));
        assertEquals(game.cos(10), game.cos(-10), 4);
        assertEquals(-game.sin(10), game.cos(-100));
    }

    @Test
    public void keypadMapsToActionsButOnThe3650()
    {
        GameCanvas game = GameCanvas.instance;
        assertEquals(Canvas.FIRE, game.getGameAction(Canvas.KEY_NUM5));
        assertEquals(0, game.getGameAction(Canvas.KEY_NUM1));
        assertEquals(Canvas.UP, game.getGameAction(-1));
        // is3650 turns the keypad mapping off, so KEY_NUM5 gives 0. The flag is reset because the
        // instance is shared.
        game.is3650 = true;
        assertEquals(0, game.getGameAction(Canvas.KEY_NUM5));
        game.is3650 = false;
    }
}

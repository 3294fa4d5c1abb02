/*
 * Drives the menus through MicroEmulator with device key codes and reads the game's state
 * directly. All tests run in one game: the @Before step starts it and skips the splashes only when
 * no game MIDlet is current, then waits for the main menu, so each test must leave the game there.
 * Items are picked by cursor position in the main menu's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    /**
     * Device key codes passed to Emulator.key; the '5' key is also used to press on past splashes
     * and help pages.
     */
    static final int DOWN = -2, FIRE = -5, BACK = -7;

    @Before
    public void mainMenu() throws Exception
    {
        // A test that exits leaves another MIDlet current, so the next test starts a new game.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameStrings))
        {
            Emulator.start();
            Emulator.toMainMenu();
        }
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }

    static void choose(int item) throws Exception
    {
        // Steps down until the cursor lands on the item, then presses fire; the cursor wraps, so
        // any index in range is reached.
        while (Emulator.screen().cursor != item)
            Emulator.key(DOWN);
        Emulator.key(FIRE);
    }

    static void exit() throws Exception
    {
        // Item 5 is exit. The exit menu opens on its first item, YES, so fire quits.
        choose(5);
        Emulator.waitFor(GameScreen.EXIT);
        Emulator.key(FIRE);
        Thread.sleep(500);
    }

    @Test
    public void helpPagesAndWorldsStoppedWhenLeft() throws Exception
    {
        GameScreen screen = Emulator.screen();
        // The main menu's tail entity, kept to check that leaving the menu released its frame
        // image.
        Entity popup = screen.world.tail;
        choose(3);
        assertNull(popup.frame.image);
        for (int page = GameScreen.HELP1; page <= GameScreen.HELP5; page++)
        {
            Emulator.waitFor(page);
            Emulator.key('5');
        }
        Emulator.waitFor(GameScreen.MAIN_MENU);
        // The main menu is loaded anew on return, with its images present.
        assertNotNull(screen.world.tail.frame.image);
        choose(3);
        Emulator.waitFor(GameScreen.HELP1);
        Emulator.key(BACK);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        choose(4);
        Emulator.waitFor(GameScreen.PARAGRAPH);
        assertEquals("Version 1.0", GameCanvas.instance.getVersion());
        Emulator.key(FIRE);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }

    @Test
    public void pauseUntilAKeyThenTheBeatComesBack() throws Exception
    {
        Field paused = GameCanvas.class.getDeclaredField("paused");
        paused.setAccessible(true);
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        assertTrue(paused.getBoolean(GameCanvas.instance));
        assertNull(Sprite.currentBeatPlayer);
        // The first key after the pause ends it without moving the cursor. The beat is still
        // absent a second later and returns only after that.
        Emulator.key(DOWN);
        assertFalse(paused.getBoolean(GameCanvas.instance));
        assertEquals(0, Emulator.screen().cursor);
        Thread.sleep(1000);
        assertNull(Sprite.currentBeatPlayer);
        for (int i = 0; i < 50 && Sprite.currentBeatPlayer == null; i++)
            Thread.sleep(100);
        assertEquals(Player.STARTED, Sprite.currentBeatPlayer.getState());
    }

    @Test
    public void soundSettingIsKeptOverARestart() throws Exception
    {
        // Item 2 toggles sound, here from on to off, which also stops the beat.
        choose(2);
        assertFalse(GameCanvas.isSoundEnabled());
        assertNull(Sprite.currentBeatPlayer);
        exit();
        Emulator.restart();
        Emulator.toMainMenu();
        assertFalse(GameCanvas.isSoundEnabled());
        choose(2);
        assertTrue(GameCanvas.isSoundEnabled());
        assertEquals(Player.STARTED, Sprite.currentBeatPlayer.getState());
    }

    @Test
    public void exitAsksThenEndsTheGame() throws Exception
    {
        choose(5);
        Emulator.waitFor(GameScreen.EXIT);
        // DOWN moves to NO, which returns to the main menu without quitting.
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        Emulator.waitFor(GameScreen.MAIN_MENU);
        exit();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameStrings);
        assertNull(Sprite.currentBeatPlayer);
    }
}

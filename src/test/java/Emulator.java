import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless, with an empty record store, the settings of
 * game.jad and the given ones, and plays it by keys.
 */
final class Emulator
{
    static void start(String... settings) throws Exception
    {
        File jad = new File("target/test.jad");
        FileWriter out = new FileWriter(jad);
        for (String line : java.nio.file.Files.readAllLines(new File("game.jad").toPath()))
            out.write(line + "\n");
        for (String line : settings)
            out.write(line + "\n");
        out.close();
        new File(System.getProperty("user.home"), ".microemulator/suite-null/rs.rs").delete();
        restart();
    }

    /** Starts the game again, with its record store as it was left. */
    static void restart() throws Exception
    {
        GameCanvas.instance = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameStrings", "--propertiesjad", "target/test.jad"});
        waitFor(GameScreen.GLU_SPLASH);
    }

    static GameScreen screen() throws Exception
    {
        if (GameCanvas.instance == null)
            return null;
        Field f = GameCanvas.class.getDeclaredField("gameScreen");
        f.setAccessible(true);
        return (GameScreen) f.get(GameCanvas.instance);
    }

    static void waitFor(int world) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            GameScreen screen = screen();
            if (screen != null && screen.world != null && screen.worldIndex == world)
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("world " + world + " not reached, at " + (screen() == null ? -1 : screen().worldIndex));
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, as the emulator's keypad does. */
    static void key(int code) throws Exception
    {
        display().keyPressed(code);
        Thread.sleep(120);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    /** Skips the splashes to the main menu. */
    static void toMainMenu() throws Exception
    {
        for (int world : new int[] {GameScreen.GLU_SPLASH, GameScreen.CN_SPLASH, GameScreen.SPLASH})
        {
            waitFor(world);
            key('5');
        }
        waitFor(GameScreen.MAIN_MENU);
    }
}

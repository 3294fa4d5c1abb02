import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughSplashesToTheMainMenu() throws Exception
    {
        Emulator.start();
        Emulator.waitFor(GameScreen.CN_SPLASH);
        Emulator.waitFor(GameScreen.SPLASH);
        Emulator.waitFor(GameScreen.MAIN_MENU);
        GameScreen screen = Emulator.screen();
        Emulator.key(-2); // down
        assertEquals(1, screen.cursor);
        Emulator.key(-1); // up
        Emulator.key(-1);
        assertEquals(5, screen.cursor);
        assertEquals(Player.STARTED, Sprite.currentBeatPlayer.getState());
    }
}

/*
 * Starts the emulator with soft keys swapped. It checks that the world's tail sits toFixed(4) in
 * from widthFixed, that key -7 selects and that -6 goes back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwappedKeysTest
{
    @Test
    public void rightSoftKeySelectsAndThePopupStandsThere() throws Exception
    {
        Emulator.start("ms-skPos: 1");
        Emulator.toMainMenu();
        GameCanvas game = GameCanvas.instance;
        assertEquals(game.widthFixed - game.toFixed(4), Emulator.screen().world.tail.x);
        Emulator.key(-7);
        Emulator.waitFor(GameScreen.GAME_TYPE_MENU);
        Emulator.key(-6);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }
}

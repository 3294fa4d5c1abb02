/*
 * Drives the running game through the emulator as a player would. Each test starts at the main
 * menu, picks a game type and level through play, then presses keys or writes fields of the live
 * GameScreen from Emulator.screen. It waits for screen states to see where the game went. The
 * score tests also read GameCanvas's tables, which must survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest
{
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    /**
     * Runs MenuTest's setup before each test, so every test begins at the main menu.
     */
    @Before
    public void mainMenu() throws Exception
    {
        MenuTest test = new MenuTest();
        test.mainMenu();
    }

    /** Play, the game type, the level, then get ready and the level. */
    static GameScreen play(int mode, int level) throws Exception
    {
        MenuTest.choose(0);
        Emulator.waitFor(GameScreen.GAME_TYPE_MENU);
        MenuTest.choose(mode);
        Emulator.waitFor(GameScreen.MENU);
        MenuTest.choose(level - 1);
        Emulator.waitFor(GameScreen.GET_READY);
        // After GET_READY the level's own state follows, numbered two above the level: level 1
        // waits for 3, level 3 for 5.
        Emulator.waitFor(level + 2);
        return Emulator.screen();
    }

    // holds a key down until the player has passed the target's place
    static void walk(int key, boolean horizontal) throws Exception
    {
        World world = Emulator.screen().world;
        Entity player = world.getEntity(0), target = world.getEntity(1);
        Emulator.display().keyPressed(key);
        // Polls every 10 ms for at most 500 rounds, about five seconds. It stops early once the
        // player's x (or y) is no longer above the target's, or once any score is made.
        for (int i = 0; i < 500 && (horizontal ? player.x > target.x : player.y > target.y) && Emulator.screen().score == 0; i++)
            Thread.sleep(10);
        Emulator.display().keyReleased(key);
    }

    // the game over alert, the score, then a key for the main menu
    static void endsWithNoHighScore() throws Exception
    {
        Emulator.waitFor(GameScreen.GAME_OVER_ALERT);
        Emulator.waitFor(GameScreen.END_GAME);
        Emulator.key(FIRE);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }

    @Test
    public void timeTrialCatchesTheTargetUntilTheClockRunsOut() throws Exception
    {
        GameScreen screen = play(0, 1);
        Entity target = screen.world.getEntity(1);
        int x = target.x, y = target.y;
        walk(LEFT, true);
        walk(UP, false);
        // Reaching the target scores 100 and moves it, so at least one of its coordinates has
        // changed.
        assertEquals(100, screen.score);
        assertTrue(target.x != x || target.y != y);
        // Lowers the live clock so the time trial runs out and ends without a high score.
        screen.time = 20;
        endsWithNoHighScore();
    }

    @Test
    public void survivalEndsWhenTheHazardMeetsThePlayer() throws Exception
    {
        play(1, 2);
        // The test expects a 150 ms press of UP to bring the player to the hazard on this level,
        // which ends the game.
        Emulator.display().keyPressed(UP);
        Thread.sleep(150);
        Emulator.display().keyReleased(UP);
        endsWithNoHighScore();
    }

    @Test
    public void pauseMenuContinuesOrQuits() throws Exception
    {
        GameScreen screen = play(0, 3);
        World level = screen.world;
        Emulator.key(SOFT);
        Emulator.waitFor(GameScreen.PAUSE_MENU);
        // While paused, the player's frame image is released and the clock stays still for 300 ms.
        assertNull(level.getEntity(0).frame.image);
        int time = screen.time;
        Thread.sleep(300);
        assertEquals(time, screen.time);
        Emulator.key(FIRE);
        // Continuing returns to state 5, the level 3 state, with the same World and its image
        // back.
        Emulator.waitFor(5);
        assertSame(level, screen.world);
        assertNotNull(level.getEntity(0).frame.image);
        Emulator.key(SOFT);
        Emulator.waitFor(GameScreen.PAUSE_MENU);
        MenuTest.choose(2);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }

    /** Types the name into the name box and presses OK, as the emulator's soft button hands on its command. */
    static void enterName(String name) throws Exception
    {
        Thread.sleep(300);
        TextBox box = (TextBox) Emulator.display().getCurrent();
        box.setString(name);
        // getCommands is not public on Displayable, so it is fetched by reflection. Its first
        // command is taken as OK and passed to commandAction with the box.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Emulator.display().commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
    }

    @Test
    public void newHighScoreGoesThroughTheNameBoxIntoItsTableAndStays() throws Exception
    {
        GameScreen screen = play(0, 4);
        // Writing score and time directly forces a level 4 time trial to end with 1600, which the
        // test expects to qualify.
        screen.score = 1600;
        screen.time = 1;
        Emulator.waitFor(GameScreen.END_GAME);
        Emulator.key(FIRE);
        Emulator.waitFor(GameScreen.NEW_HIGH_SCORE);
        enterName("ZED");
        Emulator.waitFor(GameScreen.HIGH_SCORES);
        // ZED comes fifth in the table read as level 4, mode 0, matching play(0, 4). Getting the
        // same text after the restart shows it was stored.
        String table = "5000 - ANNA\n3000 - BEN\n2500 - CARL\n2000 - DORA\n1600 - ZED\n";
        assertEquals(table, GameCanvas.instance.getScoresText(4, 0));
        assertSame(GameCanvas.instance, Emulator.display().getCurrent());
        Emulator.key(-7);
        Emulator.waitFor(GameScreen.MAIN_MENU);
        MenuTest.exit();
        Emulator.restart();
        Emulator.toMainMenu();
        assertEquals(table, GameCanvas.instance.getScoresText(4, 0));
    }

    @Test
    public void tablesStepThroughAllTen() throws Exception
    {
        MenuTest.choose(1);
        Emulator.waitFor(GameScreen.HIGH_SCORES);
        GameScreen screen = Emulator.screen();
        // Tables are numbered two per level with mode last: level 3, mode 1 is table 5.
        int table = (screen.level - 1) * 2 + screen.mode;
        for (int step : new int[] {RIGHT, LEFT, LEFT})
        {
            Emulator.key(step);
            // LEFT adds 9, which modulo 10 steps back with wrap. From table 0 the three steps give
            // 1, 0, then 9, which is level 5, mode 1.
            table = (table + (step == RIGHT ? 1 : 9)) % 10;
            assertEquals(table / 2 + 1, screen.level);
            assertEquals(table % 2, screen.mode);
        }
        Emulator.key(-7);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }

    @Test
    public void scoreRules() throws Exception
    {
        GameCanvas game = GameCanvas.instance;
        // In the level 2, mode 1 table, 1500 fails and 1501 qualifies, so a score must beat the
        // lowest entry strictly.
        assertFalse(game.isHighScoreFor(2, 1, 1500));
        assertTrue(game.isHighScoreFor(2, 1, 1501));
        // an equal score goes below, the last drops
        game.addScore(2, 1, 3000, "NEW");
        assertEquals("5000 - ANNA\n3000 - BEN\n3000 - NEW\n2500 - CARL\n2000 - DORA\n", game.getScoresText(2, 1));
        // the record keeps the tables and the sound flag
        GameCanvas.setSoundEnabled(false);
        game.addScore(2, 0, 9000, "TOP");
        GameCanvas.setSoundEnabled(true);
        game.loadScores();
        assertFalse(GameCanvas.isSoundEnabled());
        assertEquals("9000 - TOP\n5000 - ANNA\n3000 - BEN\n2500 - CARL\n2000 - DORA\n", game.getScoresText(2, 0));
        GameCanvas.setSoundEnabled(true);
    }
}

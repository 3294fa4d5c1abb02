/*
 * Checks online scores against a stub score server started once for the class on a free port; its
 * address reaches the game as a JAD setting. The methods run in name order, so the posting test
 * runs while the server is up and the failure test then stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    static Process server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Binding port 0 gets a free port, which is closed again so the server can take it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", Integer.toString(port)).start();
        // Reading one line of the server's output waits until the server is ready.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Emulator.start("ProvisionX-Highscore-Url: http://localhost:" + port + "/");
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stop()
    {
        server.destroy();
    }

    static String network() throws Exception
    {
        // -5 is the fire key; from the high score table it opens the network world.
        Emulator.key(-5);
        Emulator.waitFor(GameScreen.NETWORK);
        GameCanvas game = GameCanvas.instance;
        // Waits up to 100 polls of 50 ms, five seconds in all, for the upload to finish; a null
        // return stands for a failed connection.
        for (int i = 0; i < 100 && game.uploadInProgress; i++)
            Thread.sleep(50);
        assertFalse(game.uploadInProgress);
        return game.uploadFailed ? null : game.onlineScoreText;
    }

    @Test
    public void postsTheBestScoreThenAsksForTheListAlone() throws Exception
    {
        GameScreen screen = PlayTest.play(0, 5);
        // A score of 6000 with one update left ends the time trial at once.
        screen.score = 6000;
        screen.time = 1;
        Emulator.waitFor(GameScreen.END_GAME);
        Emulator.key(-5);
        Emulator.waitFor(GameScreen.NEW_HIGH_SCORE);
        PlayTest.enterName("ACE");
        Emulator.waitFor(GameScreen.HIGH_SCORES);
        // The new best needs posting before the network visit and no longer needs it afterwards.
        assertTrue(GameCanvas.instance.needsUpload(0, 5));
        assertEquals("6000 - ACE\n", network());
        assertFalse(GameCanvas.instance.needsUpload(0, 5));
        Emulator.key(-5);
        Emulator.waitFor(GameScreen.MAIN_MENU);
        MenuTest.choose(1);
        Emulator.waitFor(GameScreen.HIGH_SCORES);
        // The second visit only asks for the list, which still holds the posted score.
        assertEquals("6000 - ACE\n", network());
        Emulator.key(-5);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }

    @Test
    public void showsTheFailureWithTheServerStopped() throws Exception
    {
        server.destroy();
        // Waiting for the process to end makes sure the connection fails.
        server.waitFor();
        MenuTest.choose(1);
        Emulator.waitFor(GameScreen.HIGH_SCORES);
        assertEquals(null, network());
        Emulator.key(-5);
        Emulator.waitFor(GameScreen.MAIN_MENU);
    }
}

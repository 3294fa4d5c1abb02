/**
 * Runs the game's screens, one world each: the splashes, the menus, help, about, a level and its
 * end, the high score tables and the online scores.
 */
public final class GameScreen
{
    // world numbers, see World.worldFiles
    static final int SPLASH = 0, MENU = 1, MAIN_MENU = 2, HELP1 = 8, HELP5 = 12, EXIT = 13,
        GAME_TYPE_MENU = 14, PAUSE_MENU = 15, END_GAME = 16, PARAGRAPH = 17, HIGH_SCORES = 18,
        NEW_HIGH_SCORE = 19, NETWORK = 20, GLU_SPLASH = 21, CN_SPLASH = 22, GET_READY = 23,
        GAME_OVER_ALERT = 24;

    // GameCanvas's action and key bits; the select soft key is the left one unless ms-skPos swaps them
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, SELECT = 0x100000,
        BACK = 0x200000;

    // strings
    private static final int PLAY = 2, HIGH_SCORES_ITEM = 3, SOUND_ON = 4, SOUND_OFF = 5, HELP = 6,
        ABOUT = 7, EXIT_ITEM = 8, TIME_TRIAL = 9, ROAD = 11, CAGES = 15, CONTINUE = 16, QUIT = 17,
        GET_READY_TEXT = 18, GAME_OVER = 25, SCORE = 26, TIME = 27, NEW_HIGH_SCORE_TEXT = 29,
        YES = 30, NO = 31, EXIT_QUESTION = 33, ONLINE_SCORES = 34, CONNECTING = 35,
        CONNECTION_FAILED = 36, HELP_TEXT = 37, ABOUT_TEXT = 42;

    // the menu worlds' items
    private static final int[][] ITEMS = new int[25][];
    /**
     * Gives each menu world its items as string numbers. Worlds left null are not menus, and both
     * update and paint take a null entry to mean no cursor. There are 25 entries, so every world
     * number up to GAME_OVER_ALERT (24) can index the array.
     */
    static
    {
        // The order sets the cursor positions the tests rely on: 2 toggles sound, 3 opens help, 4
        // about, 5 exit. SOUND_ON is drawn as SOUND_OFF while sound is disabled.
        ITEMS[MAIN_MENU] = new int[] {PLAY, HIGH_SCORES_ITEM, SOUND_ON, HELP, ABOUT, EXIT_ITEM};
        // choose takes the mode as item - TIME_TRIAL, so these two strings must stay adjacent: 0
        // is time trial, 1 survival.
        ITEMS[GAME_TYPE_MENU] = new int[] {TIME_TRIAL, TIME_TRIAL + 1};
        // choose's default case turns an item into a level as item - ROAD + 1. ROAD gives 1, ROAD
        // + 3 gives 4 and CAGES (15) gives 15 - 11 + 1 = 5, so CAGES must stay at ROAD + 4.
        ITEMS[MENU] = new int[] {ROAD, ROAD + 1, ROAD + 2, ROAD + 3, CAGES};
        ITEMS[PAUSE_MENU] = new int[] {CONTINUE, SOUND_ON, QUIT};
        ITEMS[EXIT] = new int[] {YES, NO};
    }

    // updates a second, as GameStrings runs them
    static final int RATE = 20;
    /**
     * Both are counted in updates. At 20 a second, SPLASH_TIME is 40 updates (two seconds) and
     * LEVEL_TIME is 1200 updates (one minute).
     */
    private static final int SPLASH_TIME = 2 * RATE, LEVEL_TIME = 60 * RATE;

    private final GameCanvas game;
    /**
     * The world shown. It is null only until init, and until then paint draws nothing but black.
     */
    World world;
    /**
     * Number of the shown world; it indexes ITEMS and picks the case in update and paint.
     */
    int worldIndex;
    int cursor;
    /**
     * Updates since the world was shown; show sets it back to 0.
     */
    int timer;
    // the level played: 1 to 5, mode 0 time trial, 1 survival; also the high score table shown
    int level = 1, mode;
    int score;
    /**
     * Updates left in a time trial; paint shows it in whole seconds.
     */
    int time;
    /**
     * Grows by 3 each survival update and is passed to game.cos and game.sin to move the hazard.
     */
    private int angle;
    /**
     * The level's world, held while the pause menu is shown so CONTINUE can bring it back without
     * reloading. It is null once the level ends or is quit.
     */
    private World levelWorld;

    public GameScreen(GameCanvas game)
    {
        this.game = game;
    }

    public void init()
    {
        // The splash chain in update starts here and ends at the main menu.
        enter(GLU_SPLASH);
    }

    // leaves the world shown for another
    private void show(World next, int index)
    {
        // The old world is stopped before the next one starts; on the first call there is none.
        if (world != null)
            world.stopAll();
        // Starting is kept apart from loading because CONTINUE passes the kept level world here
        // without calling World.load.
        next.startAll();
        world = next;
        worldIndex = index;
        // Cursor and timer restart for every world, so each splash gets its full time and each
        // menu opens on its first item.
        cursor = 0;
        timer = 0;
    }

    private void enter(int index)
    {
        // Every entry loads a new world through World.load. Only the main menu changes the beat
        // here, to 4; GET_READY sets it to -1 when a level starts.
        show(World.load(game, index), index);
        if (index == MAIN_MENU)
            Sprite.changeBeat(4);
    }

    // true once for a key press
    private boolean pressed(int mask)
    {
        // Clearing the bits consumes the press, so a held key acts once and a later check in the
        // same update does not read it again.
        if (!game.hasInput(mask))
            return false;
        game.clearKeys(mask);
        return true;
    }

    public void update()
    {
        // The world's entities update before any input is handled.
        timer++;
        world.updateAll();
        int[] items = ITEMS[worldIndex];
        if (items != null)
        {
            // Adding length - 1 instead of subtracting 1 keeps the remainder non-negative: with 6
            // items, cursor 0 goes to (0 + 5) % 6 = 5.
            if (pressed(UP))
                cursor = (cursor + items.length - 1) % items.length;
            if (pressed(DOWN))
                cursor = (cursor + 1) % items.length;
            // FIRE and SELECT both choose; BACK is read only when neither was pressed.
            if (pressed(FIRE | SELECT))
                choose(items[cursor]);
            else if (pressed(BACK))
                back();
            // Menu worlds never reach the switch below.
            return;
        }
        switch (worldIndex)
        {
            case GLU_SPLASH:
            case CN_SPLASH:
            case SPLASH:
                // Each splash leaves after 40 updates or a press: GLU_SPLASH goes to CN_SPLASH,
                // then SPLASH, then MAIN_MENU.
                if (timer > SPLASH_TIME || pressed(0))
                    enter(worldIndex == GLU_SPLASH ? CN_SPLASH : worldIndex == CN_SPLASH ? SPLASH : MAIN_MENU);
                break;
            case GET_READY:
                if (timer > SPLASH_TIME)
                {
                    // Level worlds are numbered level + 2, so levels 1 to 5 are worlds 3 to 7.
                    // levelWorld is taken after enter because enter replaces world.
                    enter(level + 2);
                    levelWorld = world;
                    score = 0;
                    time = LEVEL_TIME;
                    Sprite.changeBeat(-1);
                }
                break;
            case GAME_OVER_ALERT:
                if (timer > SPLASH_TIME)
                    enter(END_GAME);
                break;
            case END_GAME:
                if (pressed(0))
                {
                    // The name entry is shown only after the NEW_HIGH_SCORE world has been
                    // entered.
                    if (game.isHighScoreFor(level, mode, score))
                    {
                        enter(NEW_HIGH_SCORE);
                        game.showNameEntry();
                    }
                    else
                        enter(MAIN_MENU);
                }
                break;
            case NEW_HIGH_SCORE:
                // Checked each update until the name entry reports a name. setCurrent puts the
                // canvas back on the display before the score is stored and the table is shown.
                if (game.nameEntered)
                {
                    GameStrings.setCurrent(game);
                    game.addScore(level, mode, score, game.getEnteredName());
                    game.hideNameEntry();
                    enter(HIGH_SCORES);
                }
                break;
            case HIGH_SCORES:
                // There are ten tables, numbered (level - 1) * 2 + mode. Adding 9 steps back one
                // modulo 10: table 0 (level 1, time trial) becomes 9, which reads back as level 9
                // / 2 + 1 = 5, mode 1. RIGHT from 9 gives 10, which wraps to level 1, mode 0.
                int table = (level - 1) * 2 + mode;
                if (pressed(LEFT))
                    table += 9;
                if (pressed(RIGHT))
                    table++;
                level = table % 10 / 2 + 1;
                mode = table % 2;
                if (pressed(BACK))
                    enter(MAIN_MENU);
                else if (pressed(FIRE | SELECT))
                {
                    // With uploads off, FIRE just goes back to the main menu.
                    if (!game.highscoreUploadEnabled)
                        enter(MAIN_MENU);
                    else
                    {
                        // action 1 posts the best score, 2 asks for the list alone
                        enter(NETWORK);
                        // The network world is entered first, so it shows CONNECTING while the
                        // upload runs.
                        game.uploadScore(game.needsUpload(mode, level) ? 1 : 2, mode, level);
                    }
                }
                break;
            case NETWORK:
            case PARAGRAPH:
                // Presses are ignored while an upload runs, so the result cannot be skipped before
                // it arrives.
                if (!game.uploadInProgress && pressed(0))
                    enter(MAIN_MENU);
                break;
            default:
                // Of the worlds reaching here, only help pages 8 to 12 are HELP1 or above; below
                // it only the level worlds 3 to 7 are left. BACK leaves help at once, any other
                // press turns the page, and the last page returns to the main menu.
                if (worldIndex >= HELP1)
                {
                    if (pressed(BACK))
                        enter(MAIN_MENU);
                    else if (pressed(0))
                        enter(worldIndex == HELP5 ? MAIN_MENU : worldIndex + 1);
                }
                else
                    play();
        }
    }

    private void choose(int item)
    {
        switch (item)
        {
            case PLAY:
                enter(GAME_TYPE_MENU);
                break;
            case HIGH_SCORES_ITEM:
                enter(HIGH_SCORES);
                break;
            case SOUND_ON:
                // The setting is saved along with the scores, and the menu test shows it is kept
                // over a restart.
                GameCanvas.setSoundEnabled(!GameCanvas.isSoundEnabled());
                game.saveScores();
                break;
            case HELP:
                enter(HELP1);
                break;
            case ABOUT:
                enter(PARAGRAPH);
                break;
            case EXIT_ITEM:
                enter(EXIT);
                break;
            case TIME_TRIAL:
            case TIME_TRIAL + 1:
                mode = item - TIME_TRIAL;
                enter(MENU);
                break;
            case CONTINUE:
                // The kept level world is shown again under its own number, so entities, score and
                // time carry on from where the pause left them.
                show(levelWorld, level + 2);
                break;
            case QUIT:
                // The level world is let go; the next level loads a new one.
                levelWorld = null;
                enter(MAIN_MENU);
                break;
            case YES:
                game.shutdown();
                break;
            case NO:
                enter(MAIN_MENU);
                break;
            default:
                // Only the road items and CAGES reach here.
                level = item - ROAD + 1;
                enter(GET_READY);
        }
    }

    private void back()
    {
        // BACK in the pause menu resumes the level. From the main menu it asks to exit, from the
        // level menu it goes to the game type menu, and anywhere else to the main menu.
        if (worldIndex == PAUSE_MENU)
            choose(CONTINUE);
        else
            enter(worldIndex == MAIN_MENU ? EXIT : worldIndex == MENU ? GAME_TYPE_MENU : MAIN_MENU);
    }

    // entity 0 is the player, 1 the target, 2 the hazard
    private void play()
    {
        // Pausing keeps levelWorld, so the pause menu's CONTINUE can resume it.
        if (pressed(SELECT | BACK))
        {
            enter(PAUSE_MENU);
            return;
        }
        Entity player = world.getEntity(0);
        Entity target = world.getEntity(1);
        Entity hazard = world.getEntity(2);
        // Each held direction moves three pixels per update, in fixed point. hasInput does not
        // clear the keys, so a held key keeps moving.
        int step = game.toFixed(3);
        if (game.hasInput(UP))
            player.y -= step;
        if (game.hasInput(DOWN))
            player.y += step;
        if (game.hasInput(LEFT))
            player.x -= step;
        if (game.hasInput(RIGHT))
            player.x += step;
        // Clamped so the whole frame stays on screen: x runs from 0 to the screen width less the
        // frame's width.
        player.x = Math.max(0, Math.min(player.x, game.widthFixed - game.toFixed(player.frame.width)));
        player.y = Math.max(0, Math.min(player.y, game.heightFixed - game.toFixed(player.frame.height)));
        // Each catch scores 100 and moves the target to a random place within the screen less its
        // frame size; Math.abs keeps that place non-negative.
        if (meets(player, target))
        {
            score += 100;
            target.x = game.toFixed(Math.abs(game.randomInt(game.getScaledWidth() - target.frame.width)));
            target.y = game.toFixed(Math.abs(game.randomInt(game.getScaledHeight() - target.frame.height)));
        }
        // A time trial ends when time runs out and never moves the hazard. Survival has no time
        // limit and ends only on meeting the hazard.
        if (mode == 0)
        {
            if (--time == 0)
                endLevel();
            return;
        }
        // the hazard circles the screen's centre, 60 pixels out
        angle += 3;
        // The products are shifted right by 10, dividing by 1024. Half the frame is taken away so
        // the hazard's centre, not its corner, lies on the circle.
        hazard.x = (game.widthFixed >> 1) + (game.toFixed(60) * game.cos(angle) >> 10) - game.toFixed(hazard.frame.width >> 1);
        hazard.y = (game.heightFixed >> 1) + (game.toFixed(60) * game.sin(angle) >> 10) - game.toFixed(hazard.frame.height >> 1);
        if (meets(player, hazard))
            endLevel();
    }

    private boolean meets(Entity a, Entity b)
    {
        // Compared in whole pixels with strict tests, so frames that only touch don't meet: a at x
        // 0 and 10 wide against b at x 10 fails 10 < 10.
        int ax = game.fromFixed(a.x), ay = game.fromFixed(a.y), bx = game.fromFixed(b.x), by = game.fromFixed(b.y);
        return ax < bx + b.frame.width && bx < ax + a.frame.width && ay < by + b.frame.height && by < ay + a.frame.height;
    }

    private void endLevel()
    {
        // Dropping the level world keeps a later CONTINUE from resuming this level.
        levelWorld = null;
        enter(GAME_OVER_ALERT);
    }

    public void paint(Screen screen)
    {
        int width = game.getScaledWidth();
        // The whole screen is cleared to black on each paint, before any world is drawn.
        screen.setColor(0xFF000000);
        screen.fillRect(0, 0, width, game.getScaledHeight());
        if (world == null)
            return;
        world.render(screen);
        screen.setColor(0xFFFFFFFF);
        screen.setFont(12);
        String text = null;
        // Shared by END_GAME's line and the level's score display.
        String[] points = {Integer.toString(score)};
        switch (worldIndex)
        {
            case EXIT:
                text = GameStrings.getString(EXIT_QUESTION);
                break;
            case GET_READY:
                text = GameStrings.getString(GET_READY_TEXT);
                break;
            case GAME_OVER_ALERT:
                text = GameStrings.getString(GAME_OVER);
                break;
            case END_GAME:
                text = GameStrings.format(SCORE, points);
                break;
            case NEW_HIGH_SCORE:
                text = GameStrings.getString(NEW_HIGH_SCORE_TEXT);
                break;
            case PARAGRAPH:
                text = GameStrings.getString(ABOUT_TEXT) + "\n" + game.getVersion();
                break;
            case HIGH_SCORES:
                // The level's name is string ROAD + level - 1, the same mapping choose uses,
                // followed by the mode's name.
                text = GameStrings.getString(ROAD + level - 1) + " - " + GameStrings.getString(TIME_TRIAL + mode)
                    + "\n\n" + game.getScoresText(level, mode);
                break;
            case NETWORK:
                // Shows connecting while the upload runs, then the failure, or else the online
                // scores.
                text = game.uploadInProgress ? GameStrings.getString(CONNECTING)
                    : game.uploadFailed ? GameStrings.getString(CONNECTION_FAILED)
                    : GameStrings.getString(ONLINE_SCORES) + "\n\n" + game.onlineScoreText;
                break;
            default:
                if (worldIndex >= HELP1 && worldIndex <= HELP5)
                    text = GameStrings.getString(HELP_TEXT + worldIndex - HELP1);
                else if (worldIndex >= 3 && worldIndex <= 7)
                {
                    // Worlds 3 to 7 are the levels; they show the score and, in a time trial, the
                    // time.
                    screen.drawString(GameStrings.format(SCORE, points), 2, 2);
                    if (mode == 0)
                        screen.drawString(GameStrings.format(TIME, new String[] {Integer.toString((time + RATE - 1) / RATE)}), 2, 16);
                }
        }
        if (text != null)
            screen.drawString(text, width - Screen.textWidth(text, 12) >> 1, 30);
        int[] items = ITEMS[worldIndex];
        for (int i = 0; items != null && i < items.length; i++)
        {
            // The sound item's label shows the current setting.
            int item = items[i] == SOUND_ON && !GameCanvas.isSoundEnabled() ? SOUND_OFF : items[i];
            // The item under the cursor is yellow and the rest are white.
            screen.setColor(i == cursor ? 0xFFFFFF00 : 0xFFFFFFFF);
            String label = GameStrings.getString(item);
            // Items sit 20 pixels apart from y 70, each one centred.
            screen.drawString(label, width - Screen.textWidth(label, 12) >> 1, 70 + i * 20);
        }
    }
}

/*
 * Provides the game's full-screen canvas and its shared services: it converts screen sizes through
 * a fixed-point scale, turns key events into bitmasks that the game screen polls each frame,
 * pauses when hidden and resumes on input, reads named resources out of two in-memory pak files,
 * builds a sine table, and keeps a 10-row high-score table in a record store. initialize must run
 * after construction, because it loads pak 0, the sine table and the scores before it creates the
 * GameScreen that update and paint hand work to. A score upload builds a binary request on the
 * caller's thread and sends it over HTTP on a new thread, reporting back through the
 * uploadInProgress and uploadFailed flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements CommandListener, Runnable {

  // Fixed-point scale: values are shifted left by fixedShift bits.
  private int fixedShift = 10;
  /**
   * Equals 512 with a shift of 10; fromFixed adds it before shifting so the result rounds to the
   * nearest whole value.
   */
  private int halfScale = 1 << (fixedShift - 1);
  /**
   * The initial 1024 is replaced by 1792 in the constructor, and that value sets the ratio between
   * device pixels and fixed-point units.
   */
  private int fixedOne = 1 << fixedShift;
  public int widthFixed;
  public int heightFixed;
  private GameScreen gameScreen;
  private Screen graphicsHelper;
  public static GameCanvas instance;
  /**
   * Compared against raw key codes in keyToMask; readSettings may swap these two values.
   */
  private static int leftSoftKey = -6;
  private static int rightSoftKey = -7;
  public static DataInputStream resourceStream = null;
  // No pak is loaded until the first loadPak.
  public static int resourceIndex = -1;
  /**
   * Byte position reached in resourceStream within the current pak; getResource skips forward from
   * here or reopens the pak from 0.
   */
  public static int resourcePos = 0;
  public static Hashtable resourceOffsets = new Hashtable();
  public static Hashtable resourceSizes = new Hashtable();
  /**
   * Maps a resource name to the complete bytes returned by openResource, kept for as long as the
   * class is loaded.
   */
  public static Hashtable streamCache = new Hashtable();
  /**
   * Maps Integer pak index to the full bytes of that pak, filled once by the first loadPak.
   */
  public static Hashtable pakData;
  public static final Random random = new Random();
  /**
   * Set from the system's hide and show callbacks and applied only inside update, so pause changes
   * take effect between game frames.
   */
  private boolean pendingPause;
  private boolean pendingShow;
  private boolean suppressHide;
  private boolean paused;
  /**
   * Counts update calls after unpausing; the beat resumes when it reaches zero.
   */
  private int resumeTimer;
  /**
   * Keypad and soft-key bits (0x100 and up) live in keyState, game-action bits (1 to 128) in
   * actionState; the two ranges do not overlap, so one mask can test both.
   */
  private int keyState = 0;
  private int actionState = 0;
  /**
   * Bits of keys released since the last game update; clearKeyState removes them only after the
   * frame has seen them.
   */
  private int releaseMask = 0;
  private int actionReleaseMask = 0;
  public static short[] sinTable = null;
  public static int circleDegrees = 360;
  public static int halfCircle = 0;
  public static int quarterCircle = 0;
  private static boolean soundEnabled = true;
  private int[][] scores;
  private String[][] scoreNames;
  private boolean[] scoreUploaded;
  public String playerName;
  private static RecordStore recordStore;
  private TextBox nameBox;
  private Command okCommand;
  public boolean nameEntered;
  public boolean highscoreUploadEnabled;
  public boolean keysSwapped;
  private String highscoreUrl;
  private String gameCode;
  private String portalCode;
  private String userId;
  private static String version;
  public boolean uploadInProgress;
  public boolean uploadFailed;
  private ByteArrayOutputStream requestBuffer;
  private DataOutputStream requestStream;
  private int requestHeaderLength;
  public String onlineScoreText = "";
  private int uploadSlot;
  private boolean requestSent;
  public boolean is3650;

  public final int getScaledHeight() {
    return fromFixed(heightFixed);
  }

  public final int getScaledWidth() {
    return fromFixed(widthFixed);
  }

  public final int passThrough(int value) {
    return value;
  }

  public GameCanvas() {
    graphicsHelper = new Screen();
    instance = this;
    // Field initializers have already run, so halfScale keeps its 512 while fixedOne becomes 1792
    // before the sizes are converted below.
    fixedOne = 1792;
    setFullScreenMode(true);
    widthFixed = toFixed(super.getWidth());
    heightFixed = toFixed(super.getHeight());
  }

  public final void initialize() {
    // Pak 0 must be loaded and scores read before GameScreen is built, since the screen reads from
    // both during init.
    loadPak(0);
    Sprite.initSounds();
    buildSinTable();
    loadScores();
    gameScreen = new GameScreen(this);
    gameScreen.init();
    readSettings();
    try {
      String platform = System.getProperty("microedition.platform");
      if (platform == null) {
        platform = "";
      }
      // On a platform string containing "3650", getGameAction keeps the device's own key mapping.
      if (platform.indexOf("3650") != -1) {
        is3650 = true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void update() {
    // Applies a hide that hideNotify recorded: the game freezes and the beat stops until a key is
    // pressed.
    if (pendingPause) {
      pendingPause = false;
      paused = true;
      Sprite.stopBeat(0);
    }
    if (pendingShow) {
      pendingShow = false;
      suppressHide = false;
    }
    if (resumeTimer > 0) {
      resumeTimer--;
      if (resumeTimer == 0) {
        Sprite.resumeBeat();
      }
    }
    // Key releases are cleared only after gameScreen.update, so a key pressed and released within
    // one frame is still seen once.
    if (!paused) {
      try {
        gameScreen.update();
        clearKeyState();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else if (hasInput(0)) {
      clearKeys(0);
      paused = false;
      resumeTimer = 50;
    }
  }

  /**
   * Synchronized with keyPressed and keyReleased, which run on the event thread while update runs
   * on the game thread.
   */
  private final synchronized void clearKeyState() {
    actionState &= ~actionReleaseMask;
    keyState &= ~releaseMask;
    actionReleaseMask = 0;
    releaseMask = 0;
  }

  /**
   * Called when another screen covers the canvas; a hide preceded by suppressHideNext (name entry,
   * HTTP send) is swallowed once instead of pausing.
   */
  public final void hideNotify() {
    if (suppressHide) {
      suppressHide = false;
      return;
    }
    Sprite.stopBeat(0);
    pendingPause = true;
  }

  /**
   * update clears suppressHide on the next frame, so a suppression that was never used does not
   * carry over to a later hide.
   */
  public final void showNotify() {
    pendingShow = true;
  }

  private final void suppressHideNext() {
    suppressHide = true;
  }

  /**
   * The helper's clip is reset to the full scaled screen every frame; while paused only the pause
   * message is drawn.
   */
  public final void paint(Graphics graphics) {
    graphicsHelper.graphics = graphics;
    graphicsHelper.setClip(0, 0, fromFixed(widthFixed), fromFixed(heightFixed));
    if (paused) {
      graphicsHelper.setColor(0xFF000000);
      graphicsHelper.fillRect(0, 0, getScaledWidth(), getScaledHeight());
      graphicsHelper.setColor(0xFFFFFFFF);
      graphicsHelper.setFont(18);
      // The subtraction binds before >> 1, so x is (width - text width) / 2 and the text is
      // centred.
      graphicsHelper.drawString(GameStrings.getString(19),
        getScaledWidth() - Screen.textWidth(GameStrings.getString(19), 18) >> 1,
        getScaledHeight() - Screen.textHeight(GameStrings.getString(19), 18) >> 1);
      return;
    }
    if (gameScreen == null) {
      // Until initialize creates gameScreen, a black screen with string 1 centred is shown.
      drawTitle(graphicsHelper);
    } else {
      gameScreen.paint(graphicsHelper);
    }
  }

  public final void drawTitle(Screen screen) {
    String text = GameStrings.getString(1);
    screen.setColor(0xFF000000);
    screen.fillRect(0, 0, getScaledWidth(), getScaledHeight());
    screen.setColor(0xFFFFFFFF);
    screen.setFont(18);
    screen.drawString(text,
      getScaledWidth() - Screen.textWidth(text, 18) >> 1,
      getScaledHeight() - Screen.textHeight(text, 18) >> 1);
  }

  /**
   * Example for a width of 176: 176 << 10 gives 180224, and fixedDivide makes (180224 << 10) /
   * 1792 = 102983.
   */
  public final int toFixed(int value) {
    return fixedDivide(value << fixedShift, fixedOne);
  }

  /**
   * The + binds before >>, so this is (product + 512) >> 10; for 102983 the product is 3218 * 56 =
   * 180208, giving 180720 >> 10 = 176.
   */
  public final int fromFixed(int value) {
    return scaleProduct(value, fixedOne) + halfScale >> fixedShift;
  }

  public final synchronized void keyPressed(int keyCode) {
    // A single key can set bits in both masks, for example KEY_NUM2 sets 1024 here and the UP bit
    // 1 below.
    keyState |= keyToMask(keyCode);
    actionState |= keyToAction(keyCode);
  }

  public final synchronized void keyReleased(int keyCode) {
    // The bits are not cleared here; clearKeyState removes them after the next game update.
    actionReleaseMask |= keyToAction(keyCode);
    releaseMask |= keyToMask(keyCode);
  }

  public final void keyRepeated(int keyCode) {
  }

  /**
   * Forces the 2/4/6/8/5 keypad layout to directions and fire, and returns 0 for every other
   * keypad key, star and pound so they never become actions; other keys use the platform mapping.
   */
  public final int getGameAction(int keyCode) {
    if (is3650) {
      return super.getGameAction(keyCode);
    }
    switch (keyCode) {
      default:
        return super.getGameAction(keyCode);
      case Canvas.KEY_NUM2:
        return Canvas.UP;
      case Canvas.KEY_NUM4:
        return Canvas.LEFT;
      case Canvas.KEY_NUM6:
        return Canvas.RIGHT;
      case Canvas.KEY_NUM8:
        return Canvas.DOWN;
      case Canvas.KEY_NUM5:
        return Canvas.FIRE;
      case Canvas.KEY_NUM0:
        return 0;
      case Canvas.KEY_NUM1:
        return 0;
      case Canvas.KEY_NUM9:
        return 0;
      case Canvas.KEY_NUM3:
        return 0;
      case Canvas.KEY_NUM7:
        return 0;
      case Canvas.KEY_STAR:
        return 0;
      case Canvas.KEY_POUND:
        return 0;
    }
  }

  /**
   * Gives each game action its own bit: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, GAME_A to GAME_C
   * 32 to 128; unmapped keys give 0.
   */
  private final int keyToAction(int keyCode) {
    switch (getGameAction(keyCode)) {
      default:
        return 0;
      case Canvas.LEFT:
        return 4;
      case Canvas.DOWN:
        return 2;
      case Canvas.UP:
        return 1;
      case Canvas.RIGHT:
        return 8;
      case Canvas.FIRE:
        return 16;
      case Canvas.GAME_A:
        return 32;
      case Canvas.GAME_B:
        return 64;
      case Canvas.GAME_C:
        return 128;
    }
  }

  /**
   * Keys 0 to 9 take bits 0x100 to 0x20000 in order, star 0x40000, pound 0x80000, and the soft
   * keys 0x100000 and 0x200000.
   */
  private final int keyToMask(int keyCode) {
    switch (keyCode) {
      default:
        if (keyCode == leftSoftKey) {
          return 0x100000;
        }
        if (keyCode == rightSoftKey) {
          return 0x200000;
        }
        return 0;
      case Canvas.KEY_NUM0:
        return 256;
      case Canvas.KEY_NUM1:
        return 512;
      case Canvas.KEY_NUM2:
        return 1024;
      case Canvas.KEY_NUM3:
        return 2048;
      case Canvas.KEY_NUM4:
        return 4096;
      case Canvas.KEY_NUM5:
        return 8192;
      case Canvas.KEY_NUM6:
        return 16384;
      case Canvas.KEY_NUM7:
        return 32768;
      case Canvas.KEY_NUM8:
        return 65536;
      case Canvas.KEY_NUM9:
        return 131072;
      case Canvas.KEY_STAR:
        return 262144;
      case Canvas.KEY_POUND:
        return 524288;
    }
  }

  /**
   * A mask of 0 means any key or action at all; otherwise true when any of the mask's bits is held
   * in either state.
   */
  public final boolean hasInput(int mask) {
    if (mask == 0) {
      if (keyState == 0 && actionState == 0) {
        return false;
      } else {
        return true;
      }
    }
    if ((keyState & mask) == 0 && (actionState & mask) == 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * A mask of 0 clears both states; the pending release masks are left for clearKeyState.
   */
  public final void clearKeys(int mask) {
    if (mask == 0) {
      actionState = 0;
      keyState = 0;
      return;
    } else {
      keyState &= ~mask;
      actionState &= ~mask;
      return;
    }
  }

  /**
   * Drops 5 low bits from each factor before multiplying, so the result is about a * b / 1024 and
   * stays within int range.
   */
  public final static int scaleProduct(int a, int b) {
    return (a >> 5) * (b >> 5);
  }

  /**
   * Shifts the dividend up by 10 bits first, so the quotient keeps 10 fractional bits.
   */
  public final int fixedDivide(int a, int b) {
    return (a << fixedShift) / b;
  }

  public final void flush() {
    repaint();
    serviceRepaints();
  }

  /**
   * The first call for a name reads the whole resource into streamCache; later calls return a new
   * stream over the same cached array.
   */
  public final static InputStream openResource(String name) throws IOException {
    if (streamCache.containsKey(name)) {
      return new ByteArrayInputStream((byte[]) streamCache.get(name));
    }
    streamCache.put(
      name, readAll(instance.getClass().getResourceAsStream(new StringBuffer(
      "/").append(name).toString())));
    return new ByteArrayInputStream((byte[]) streamCache.get(name));
  }

  // Pak layout: base offset, entry count, then name, offset and size per entry.
  public final static void loadPak(int pakIndex) {
    // Reloading the pak that is already current is skipped, so its stream position and tables stay
    // as they are.
    if (pakIndex == resourceIndex) {
      return;
    }
    closeResource();
    try {
      // Both resource0.pak and resource1.pak are read in full on the first call, so switching paks
      // later needs no further resource reads.
      if (pakData == null) {
        pakData = new Hashtable();
        for (int i = 0; i < 2; i++) {
          DataInputStream s = new DataInputStream(instance.getClass().
            getResourceAsStream(new StringBuffer().append("/resource").append(i).
            append(".pak").toString()));
          pakData.put(new Integer(i), readAll(s));
        }
      }
      resourceIndex = pakIndex;
      resourceStream = new DataInputStream(
        new ByteArrayInputStream((byte[]) pakData.get(new Integer(pakIndex))));
      // The header stores base, then count entries; each stored offset is relative to base, so
      // base is added before the offset is saved.
      short base = resourceStream.readShort();
      short count = resourceStream.readShort();
      for (int i = 0; i < count; i++) {
        String name = resourceStream.readUTF();
        int offset = resourceStream.readInt() + base;
        short size = resourceStream.readShort();
        resourceOffsets.put(name, new Integer(offset));
        resourceSizes.put(name, new Integer(size));
      }
      // getResource takes base as the position the stream has reached after the header.
      resourcePos = base;
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Returns null when the name is not in the tables (the unboxing throws and is caught) or when
   * reading fails.
   */
  public final static byte[] getResource(String name) {
    try {
      int offset = ((Integer) resourceOffsets.get(name)).intValue();
      int size = ((Integer) resourceSizes.get(name)).intValue();
      // Reads go forward only; a request behind the current position reopens the pak at 0.
      // Example: at position 500, offset 300 size 40 reopens, skips 300, reads 40 and leaves the
      // position at 340.
      if (offset < resourcePos || resourceStream == null) {
        if (resourceStream != null) {
          closeResource();
        }
        resourceStream = new DataInputStream(
          new ByteArrayInputStream((byte[]) pakData.get(new Integer(
          resourceIndex))));
        resourcePos = 0;
        System.gc();
      }
      // skip and readFully both advance the stream, so resourcePos must end at offset + size to
      // match it.
      resourceStream.skip(offset - resourcePos);
      byte[] data = new byte[size];
      resourceStream.readFully(data);
      resourcePos = offset + size;
      return data;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public final static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
        resourceStream = null;
      } catch (Exception ex) {
        resourceStream = null;
      }
      System.gc();
    }
  }

  /**
   * Copies the stream one byte at a time and closes it; on an error it returns the bytes read so
   * far, which is empty when the stream is null.
   */
  public final static byte[] readAll(InputStream stream) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      int value;
      while ((value = stream.read()) != -1) {
        output.write(value);
      }
      stream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return output.toByteArray();
  }

  /**
   * nextInt can be negative and % keeps the sign, so results run from -(bound - 1) to bound - 1.
   */
  public final int randomInt(int bound) {
    return random.nextInt() % bound;
  }

  // Fills a fixed-point sine table by stepwise integration.
  public final void buildSinTable() {
    // Uses 1024 as the amplitude, without the 1792 set in the constructor.
    int one = 1 << fixedShift;
    halfCircle = circleDegrees >> 1;
    quarterCircle = halfCircle >> 1;
    sinTable = new short[circleDegrees];
    // 3600000 / 2 / 31415 gives 57 with integer division, the number of table steps per unit of
    // the integration.
    int step = circleDegrees * 10000 / 2 / 31415;
    int value = one * step;
    int accum = 0;
    // Each step feeds the running value into the accumulator, so term follows a sine curve. Trace:
    // i=0 stores 0 and accum becomes 58368 / 57 = 1024; i=1 stores 1024 / 57 = 17.
    for (int i = 0; i < circleDegrees; i++) {
      int term = accum / step;
      sinTable[i] = (short) term;
      value -= term;
      accum += value / step;
    }
  }

  /**
   * The table is indexed by the absolute angle, so a negative angle gives the negated value; for
   * example sin(-30) is -sinTable[30].
   */
  public final int sin(int angle) {
    if (angle >= 0) {
      return sinTable[normalizeAngle(angle)];
    } else {
      return -sinTable[normalizeAngle(angle)];
    }
  }

  public final int normalizeAngle(int angle) {
    // The result is always in 0..359, with the sign of the angle dropped.
    return Math.abs(angle % circleDegrees);
  }

  public final int cos(int angle) {
    // Shifts by quarterCircle to read cosine from the sine table, with the sign of the shifted
    // value as sin does.
    if (angle + quarterCircle >= 0) {
      return sinTable[normalizeAngle(angle + quarterCircle)];
    } else {
      return -sinTable[normalizeAngle(angle + quarterCircle)];
    }
  }

  public final void shutdown() {
    Sprite.stopBeat(0);
    GameStrings.quit();
  }

  /**
   * The flag is not saved here; it reaches the record store with the next saveScores.
   */
  public final static void setSoundEnabled(boolean enabled) {
    soundEnabled = enabled;
    if (enabled) {
      Sprite.changeBeat(-1);
      return;
    } else {
      Sprite.resetBeat();
      return;
    }
  }

  public final static boolean isSoundEnabled() {
    return soundEnabled;
  }

  /**
   * Every row starts with the same five default scores and names, all marked uploaded, so no
   * default counts as a new best.
   */
  private final void initScores() {
    playerName = "";
    scoreUploaded = new boolean[10];
    for (int i = 0; i < scoreUploaded.length; i++) {
      scoreUploaded[i] = true;
    }
    scores = new int[10][5];
    scoreNames = new String[10][5];
    for (int i = 0; i < scores.length; i++) {
      scores[i][0] = 5000;
      scores[i][1] = 3000;
      scores[i][2] = 2500;
      scores[i][3] = 2000;
      scores[i][4] = 1500;
      scoreNames[i][0] = GameStrings.getString(20);
      scoreNames[i][1] = GameStrings.getString(21);
      scoreNames[i][2] = GameStrings.getString(22);
      scoreNames[i][3] = GameStrings.getString(23);
      scoreNames[i][4] = GameStrings.getString(24);
    }
  }

  /**
   * Column 4 is the lowest score, since rows are kept in descending order.
   */
  private final boolean beatsLowestScore(int row, int score) {
    if (score > scores[row][4]) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Example: level 3 in mode 1 uses row (6 - 2) + 1 = 5.
   */
  public final boolean isHighScoreFor(int level, int mode, int score) {
    return beatsLowestScore(((level << 1) - 2) + mode, score);
  }

  public final void addScore(int level, int mode, int score, String name) {
    insertScore(tableIndex(level, mode), score, name);
  }

  // Two table rows per level, levels counted from 1.
  private final int tableIndex(int level, int mode) {
    return ((level << 1) - 2) + mode;
  }

  /**
   * Also makes name the default for the next name entry and saves the whole table after the
   * insert.
   */
  private final void insertScore(int row, int score, String name) {
    if (!beatsLowestScore(row, score)) {
      return;
    }
    playerName = name;
    int position;
    // Moves up while the score above is lower. For row 5000,3000,2500,2000,1500 and 2700 it stops
    // at 2, the lower entries shift down and the row becomes 5000,3000,2700,2500,2000. Ties go
    // below the existing entry.
    for (position = scores[row].length - 1; position > 0 && scores[row][position -
         1] < score; position--) {
    }
    for (int i = scores[row].length - 1; i > position; i--) {
      scores[row][i] = scores[row][i - 1];
      scoreNames[row][i] = scoreNames[row][i - 1];
    }
    scores[row][position] = score;
    scoreNames[row][position] = name;
    // Only a new best score in a row marks it for upload.
    if (position == 0) {
      scoreUploaded[row] = false;
    }
    saveScores();
  }

  private final String formatScores(int row) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < scores[row].length; i++) {
      buffer.append(scores[row][i]);
      buffer.append(" - ");
      buffer.append(scoreNames[row][i]);
      buffer.append("\n");
    }
    return buffer.toString();
  }

  public final String getScoresText(int level, int mode) {
    return formatScores(((level << 1) - 2) + mode);
  }

  /**
   * The format read here must match serializeScores field for field.
   */
  public final void loadScores() {
    try {
      openStore();
      byte[] data;
      // With an empty store the defaults are serialized and parsed back through the same path;
      // nothing is written until saveScores.
      if (isStoreEmpty()) {
        initScores();
        data = serializeScores();
      } else {
        scores = new int[10][5];
        scoreNames = new String[10][5];
        data = readRecord();
      }
      closeStore();
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream input;
      // If parsing fails part way, the fields read before the error keep their new values.
      soundEnabled = (input = new DataInputStream(stream)).readBoolean();
      playerName = input.readUTF();
      for (int row = 0; row < scores.length; row++) {
        for (int column = 0; column < scores[row].length; column++) {
          scores[row][column] = input.readInt();
          scoreNames[row][column] = input.readUTF();
        }
      }
      scoreUploaded = new boolean[10];
      for (int row = 0; row < scoreUploaded.length; row++) {
        scoreUploaded[row] = input.readBoolean();
      }
      input.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The table is serialized before the store opens, so the store stays open only for the write.
   */
  public final void saveScores() {
    try {
      byte[] data = serializeScores();
      openStore();
      writeRecord(data, 0, data.length);
      closeStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Layout: sound flag, player name, then score and name for each of the 50 entries row by row,
   * then the 10 upload flags.
   */
  private final byte[] serializeScores() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeBoolean(soundEnabled);
      out.writeUTF(playerName);
      for (int row = 0; row < scores.length; row++) {
        for (int column = 0; column < scores[row].length; column++) {
          out.writeInt(scores[row][column]);
          out.writeUTF(scoreNames[row][column]);
        }
      }
      for (int row = 0; row < scoreUploaded.length; row++) {
        out.writeBoolean(scoreUploaded[row]);
      }
      out.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return bytes.toByteArray();
  }

  /**
   * Creates the store named "rs" if needed; each caller closes it with closeStore.
   */
  private final static void openStore() throws Exception {
    if (recordStore == null) {
      recordStore = RecordStore.openRecordStore("rs", true);
    }
  }

  private final static void closeStore() throws Exception {
    recordStore.closeRecordStore();
    recordStore = null;
  }

  /**
   * The table is kept as one record: the first write adds it, and later writes replace record id
   * 1.
   */
  private final static void writeRecord(byte[] data, int offset, int length) throws
    Exception {
    if (isStoreEmpty()) {
      recordStore.addRecord(data, offset, length);
      return;
    } else {
      recordStore.setRecord(1, data, offset, length);
      return;
    }
  }

  private final static byte[] readRecord() throws Exception {
    return recordStore.getRecord(1);
  }

  private final static boolean isStoreEmpty() throws Exception {
    if (recordStore.getNumRecords() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only the OK command matters; the game polls nameEntered and then reads getEnteredName.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      nameEntered = true;
      return;
    } else {
      return;
    }
  }

  /**
   * The box allows 12 characters and starts with the last player name.
   */
  public final void showNameEntry() {
    nameBox = new TextBox(GameStrings.getString(28), playerName, 12,
      TextField.ANY);
    nameBox.setCommandListener(this);
    okCommand = new Command(GameStrings.getString(32), Command.OK, 1);
    nameBox.addCommand(okCommand);
    // Showing the text box hides this canvas; the suppression stops that hide from pausing the
    // game.
    suppressHideNext();
    GameStrings.setCurrent(nameBox);
    nameEntered = false;
  }

  public final String getEnteredName() {
    return nameBox.getString();
  }

  public final void hideNameEntry() {
    nameBox = null;
    Sprite.resumeBeat();
  }

  /**
   * Reads each setting through GameStrings.getProperty; a missing property or any value other than
   * "1" leaves the flag false.
   */
  public final void readSettings() {
    String value;
    if ((value = GameStrings.getProperty("ms-highscoreUpload")) == null) {
      highscoreUploadEnabled = false;
    } else {
      if (value.trim().equals("1")) {
        highscoreUploadEnabled = true;
      } else {
        highscoreUploadEnabled = false;
      }
    }
    if (highscoreUploadEnabled) {
      String url;
      if ((url = GameStrings.getProperty("ProvisionX-Highscore-Url")) != null) {
        highscoreUrl = url.trim();
      }
      String gameCodeValue;
      if ((gameCodeValue = GameStrings.getProperty("ProvisionX-Highscore-gameCode")) !=
          null) {
        gameCode = gameCodeValue.trim();
      }
      String portalCodeValue;
      if ((portalCodeValue = GameStrings.getProperty("ProvisionX-Highscore-portalCode")) !=
          null) {
        portalCode = portalCodeValue.trim();
      }
      String uid;
      // ms-uid names another property, and the value of that second property becomes the user id.
      if ((uid = GameStrings.getProperty("ms-uid")) != null) {
        userId = GameStrings.getProperty(uid.trim());
        if (userId != null) {
          userId = userId.trim();
        }
      }
    }
    String keysValue;
    if ((keysValue = GameStrings.getProperty("ms-skPos")) == null) {
      keysSwapped = false;
    } else {
      if (keysValue.trim().equals("1")) {
        keysSwapped = true;
      } else {
        keysSwapped = false;
      }
    }
    // Swaps the static soft-key codes, so each call with ms-skPos set to "1" swaps them again.
    if (keysSwapped) {
      int temp = leftSoftKey;
      leftSoftKey = rightSoftKey;
      rightSoftKey = temp;
    }
    String versionValue;
    String versionText;
    if ((versionValue = GameStrings.getProperty("MIDlet-Version")) != null) {
      versionText = versionValue.trim();
    } else {
      versionText = "?";
    }
    // String 53 is formatted with the version text, or "?" when MIDlet-Version is missing.
    version = GameStrings.format(53, new String[] {versionText});
  }

  public final String getVersion() {
    return version;
  }

  /**
   * Example: mode 0 and level 3 give "timetrial-3"; any other mode gives "survival-3".
   */
  private final String makeScoreGroup(int mode, int level) {
    StringBuffer buffer = new StringBuffer();
    if (mode == 0) {
      buffer.append("timetrial-");
    } else {
      buffer.append("survival-");
    }
    buffer.append(level);
    return buffer.toString();
  }

  private final String getScoreName(int mode, int level) {
    return scoreNames[tableIndex(level, mode)][0];
  }

  private final int getScore(int mode, int level) {
    return scores[tableIndex(level, mode)][0];
  }

  /**
   * A best score of 5000 or less equals or trails the default top, so only a real best that is not
   * yet uploaded qualifies.
   */
  public final boolean needsUpload(int mode, int level) {
    if (getScore(mode, level) <= 5000) {
      return false;
    }
    if (!scoreUploaded[tableIndex(level, mode)]) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * action 1 adds the row's best name and score to the request; other actions only ask for the
   * group's list.
   */
  public final void uploadScore(int action, int mode, int level) {
    // Only one upload runs at a time; run, or a request that could not be written, clears the flag.
    if (uploadInProgress) {
      return;
    }
    uploadInProgress = true;
    uploadFailed = false;
    uploadSlot = tableIndex(level, mode);
    try {
      requestBuffer = new ByteArrayOutputStream();
      requestStream = new DataOutputStream(requestBuffer);
      requestStream.writeInt(action);
      // writeUTF throws on a null string, so a missing portal or game code ends here with
      // uploadFailed set.
      requestStream.writeUTF(portalCode);
      requestStream.writeUTF(gameCode);
      // Bytes up to here (action and the two codes) are sent unchanged; sendScore transforms
      // everything after them.
      requestHeaderLength = requestBuffer.size();
      requestStream.writeUTF("scoreGroup");
      requestStream.writeUTF(makeScoreGroup(mode, level));
      requestStream.writeUTF("ap-returnScoreGroup");
      requestStream.writeUTF(makeScoreGroup(mode, level));
      requestStream.writeUTF("ap-numReturnedScores");
      requestStream.writeUTF("10");
      if (action == 1) {
        requestStream.writeUTF("playerName");
        requestStream.writeUTF(getScoreName(mode, level));
        requestStream.writeUTF("score");
        requestStream.writeUTF(Integer.toString(getScore(mode, level)));
        if (userId != null) {
          requestStream.writeUTF("ms-uid");
          requestStream.writeUTF(userId);
        }
      }
      requestStream.writeUTF("requestId");
      requestStream.writeUTF("bestgame");
      // The request is complete before the thread starts, so run reads requestBuffer without
      // further changes from this side.
      new Thread(this).start();
    } catch (Exception ex) {
      uploadFailed = true;
      uploadInProgress = false;
      ex.printStackTrace();
    }
  }

  /**
   * Runs on the upload thread; its results reach the game only through onlineScoreText,
   * scoreUploaded and the two flags.
   */
  private final void sendScore() {
    HttpConnection connection = null;
    DataInputStream input = null;
    try {
      // Only the first send suppresses the hide, because later sends set requestSent.
      if (!requestSent) {
        suppressHideNext();
      }
      byte[] data = requestBuffer.toByteArray();
      // XOR-obfuscates the request body after the header.
      if ("SCORE_KEY_PLACEHOLDER".length() > 0) {
        byte[] key = "SCORE_KEY_PLACEHOLDER".getBytes();
        // Each byte after the header is XORed with the key byte at its absolute index modulo the
        // key length.
        for (int position = requestHeaderLength; position < data.length;
             position++) {
          data[position] ^= key[position % key.length];
        }
      }
      requestBuffer.close();
      requestStream.close();
      (connection = (HttpConnection) Connector.open(highscoreUrl)).setRequestMethod(
        "POST");
      connection.setRequestProperty("Content-Length", Integer.toString(data.length));
      connection.setRequestProperty("Connection", "close");
      OutputStream output;
      (output = connection.openOutputStream()).write(data);
      output.flush();
      output.close();
      input = connection.openDataInputStream();
      // Set once the request has been written, which stops later sends from suppressing a hide.
      requestSent = true;
      if (connection.getResponseCode() == 200) {
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1) {
          responseBuffer.write(value);
        }
        byte[] responseData = responseBuffer.toByteArray();
        responseBuffer.close();
        input.close();
        ByteArrayInputStream responseStream = new ByteArrayInputStream(
          responseData);
        DataInputStream response;
        (response = new DataInputStream(responseStream)).readLong();
        int type = response.readInt();
        if (type == 1) {
          response.readInt();
          response.readUTF();
          int count = response.readInt();
          StringBuffer text = new StringBuffer();
          // Shows at most 10 entries; each sends the name first and the score second, and they are
          // shown as "score - name".
          for (int i = 0; i < Math.min(count, 10); i++) {
            String scoreName = response.readUTF();
            text.append(response.readUTF());
            text.append(" - ");
            text.append(scoreName);
            text.append("\n");
          }
          onlineScoreText = text.toString();
        }
      } else {
        // Any code other than 200 counts as failure and leaves the row marked not uploaded.
        throw new IOException("Response code " + connection.getResponseCode());
      }
      if (connection != null) {
        connection.close();
      }
      // An exchange answered with code 200 that throws nothing marks the row uploaded.
      scoreUploaded[uploadSlot] = true;
    } catch (Exception ex) {
      // The row's flag set on success stays in memory only and reaches the record store with the
      // next saveScores.
      uploadFailed = true;
      ex.printStackTrace();
      try {
        if (input != null) {
          input.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (IOException closeEx) {
      }
    }
  }

  /**
   * Whatever sendScore does, uploadInProgress is cleared at the end so uploadScore can start
   * another upload.
   */
  public final void run() {
    try {
      sendScore();
    } catch (Exception ex) {
      uploadFailed = true;
    }
    uploadInProgress = false;
  }
}

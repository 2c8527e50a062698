import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas engine under GameCanvas: a full-screen canvas with a game loop of 20 ticks a second, the
 * key flags, resources loaded from the jar by name, random numbers, an integer sine, and the save
 * values and high scores kept in an RMS record store. GameCanvas supplies the hooks start, update,
 * paintScreen, onShow and resumeGame.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

  public static final int TICK_MS = 50;       // 20 ticks a second
  public static final int SAVE_SLOTS = 42;    // save values 0..41
  public static final int HIGH_SCORES = 8;    // ranks per table
  private static final String STORE = "save";

  public int screenWidth;
  public int screenHeight;
  public int screenId;
  public boolean screenReady;
  public String versionString;
  public WavPlayer current;        // the wav playing now
  public AnimationTrack music;     // the music playing now
  public boolean started;
  public boolean quitRequested;

  // Key flags: set while a key is down, cleared on release, by clearKeys or by the caller that
  // consumes them. Digit keys set only key0..key9.
  public boolean key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
  public boolean keyLeft, keyRight, keyUp, keyDown, keyFire;
  public boolean keySoftLeft, keySoftRight;

  private MIDlet midlet;
  private Display display;
  private Thread loop;
  private Random rnd = new Random();
  private int[] saveValues = new int[SAVE_SLOTS];
  private int[][] highScores = new int[1][HIGH_SCORES];
  private String[][] highScoreNames = new String[1][HIGH_SCORES];

  public abstract void start();

  public abstract void update();

  public abstract void paintScreen(Graphics g);

  public abstract void onShow();

  public abstract void resumeGame();

  /**
   * Binds the canvas to its MIDlet and reads the saved data. A second call for the same MIDlet
   * does nothing.
   */
  public void attach(MIDlet m) {
    if (midlet == m) return;
    midlet = m;
    display = Display.getDisplay(m);
    versionString = m.getAppProperty("MIDlet-Version");
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    for (int t = 0; t < highScoreNames.length; t++)
      for (int i = 0; i < HIGH_SCORES; i++) highScoreNames[t][i] = "";
    try {
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      if (rs.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        for (int i = 0; i < SAVE_SLOTS; i++) saveValues[i] = in.readInt();
        for (int t = 0; t < highScores.length; t++)
          for (int i = 0; i < HIGH_SCORES; i++) {
            highScores[t][i] = in.readInt();
            highScoreNames[t][i] = in.readUTF();
          }
      }
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

  /**
   * Shows the canvas. The first start runs GameCanvas.start and the game loop; later calls are
   * resumes, which open the pause menu of a running game.
   */
  public void startGame(boolean first) {
    display.setCurrent(this);
    if (first) {
      started = true;
      start();
      loop = new Thread(this);
      loop.start();
    } else
      resumeGame();
  }

  public void run() {
    while (loop == Thread.currentThread()) {
      long begin = System.currentTimeMillis();
      tick();
      long rest = TICK_MS - (System.currentTimeMillis() - begin);
      if (rest > 0) {
        try { Thread.sleep(rest); } catch (InterruptedException e) {}
      }
    }
  }

  /** One frame: update, then paint before the next update. Once the game has quit, no paint. */
  public void tick() {
    update();
    if (quitRequested) return;
    repaint();
    serviceRepaints();
  }

  /** Ends the game loop, waiting for its last frame, and stops the sounds. Safe to repeat. */
  public void releaseResources() {
    Thread t = loop;
    loop = null;
    if (t != null && t != Thread.currentThread()) {
      try { t.join(); } catch (InterruptedException e) {}
    }
    if (current != null) current.stop();
    if (music != null) music.stop();
  }

  public void exitGame() {
    quitRequested = true;
    releaseResources();
    midlet.notifyDestroyed();
  }

  protected void paint(Graphics g) {
    if (screenReady) paintScreen(g);
  }

  protected void showNotify() {
    onShow();
  }

  protected void keyPressed(int keyCode) {
    setKey(keyCode, true);
  }

  protected void keyReleased(int keyCode) {
    setKey(keyCode, false);
  }

  private void setKey(int keyCode, boolean down) {
    if (keyCode == -6) { keySoftLeft = down; return; }
    if (keyCode == -7) { keySoftRight = down; return; }
    switch (keyCode) {
      case KEY_NUM0: key0 = down; return;
      case KEY_NUM1: key1 = down; return;
      case KEY_NUM2: key2 = down; return;
      case KEY_NUM3: key3 = down; return;
      case KEY_NUM4: key4 = down; return;
      case KEY_NUM5: key5 = down; return;
      case KEY_NUM6: key6 = down; return;
      case KEY_NUM7: key7 = down; return;
      case KEY_NUM8: key8 = down; return;
      case KEY_NUM9: key9 = down; return;
    }
    int action = 0;
    try { action = getGameAction(keyCode); } catch (IllegalArgumentException e) {}
    switch (action) {
      case UP: keyUp = down; break;
      case DOWN: keyDown = down; break;
      case LEFT: keyLeft = down; break;
      case RIGHT: keyRight = down; break;
      case FIRE: keyFire = down; break;
    }
  }

  public void clearKeys() {
    key0 = key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = false;
    keyLeft = keyRight = keyUp = keyDown = keyFire = keySoftLeft = keySoftRight = false;
  }

  /** The image NAME.png, or null when the jar has none. */
  public Image getImage(String name) {
    try {
      return Image.createImage("/" + name + ".png");
    } catch (Exception e) {
      return null;
    }
  }

  /** The variant image, or the base image when there is no variant. */
  public Image loadImageVariant(String base, String variant) {
    Image image = getImage(variant);
    return image != null ? image : getImage(base);
  }

  public DataStream openData(String name) {
    return new DataStream(getClass().getResourceAsStream("/" + name));
  }

  public DataStream loadSound(String name) {
    return openData(name + ".wav");
  }

  public WavPlayer loadWav(String name, int reserved) {
    return new WavPlayer(this, name, reserved);
  }

  public AnimationTrack loadAnim(String name) {
    return new AnimationTrack(this, openData(name + ".mid").data);
  }

  public SplashScreen createSplash(String name, int x, int y, int w, int h, int frames) {
    return new SplashScreen(getImage(name), x, y, w, h, frames);
  }

  /** A random number from 0 to n - 1; 0 when n is 0 or less. */
  public int random(int n) {
    return n <= 0 ? 0 : rnd.nextInt(n);
  }

  /** Sine of deg degrees in 256ths, for any angle: sineLookup(90) is 256, sineLookup(-90) -256. */
  public static int sineLookup(int deg) {
    return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
  }

  public int getSaveValue(int i) {
    return saveValues[i];
  }

  public void setSaveValue(int i, int v) {
    saveValues[i] = v;
  }

  /** Writes the save values and the high scores to the record store. */
  public void saveData() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < SAVE_SLOTS; i++) out.writeInt(saveValues[i]);
      for (int t = 0; t < highScores.length; t++)
        for (int i = 0; i < HIGH_SCORES; i++) {
          out.writeInt(highScores[t][i]);
          out.writeUTF(highScoreNames[t][i]);
        }
      byte[] record = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      if (rs.getNumRecords() == 0) rs.addRecord(record, 0, record.length);
      else rs.setRecord(1, record, 0, record.length);
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

  /**
   * Enters score in the table, best first, above any entry it equals; the last rank drops out.
   * Returns the rank taken, or -1 when the score is below all eight.
   */
  public int addHighScore(int score, String name, int table) {
    int[] scores = highScores[table];
    String[] names = highScoreNames[table];
    for (int rank = 0; rank < HIGH_SCORES; rank++) {
      if (score >= scores[rank]) {
        for (int i = HIGH_SCORES - 1; i > rank; i--) {
          scores[i] = scores[i - 1];
          names[i] = names[i - 1];
        }
        scores[rank] = score;
        names[rank] = name;
        return rank;
      }
    }
    return -1;
  }

  public int getHighScore(int rank, int table) {
    return highScores[table][rank];
  }

  public String getHighScoreName(int rank, int table) {
    return highScoreNames[table][rank];
  }

  /** A short vibration. */
  public void bump() {
    display.vibrate(100);
  }
}

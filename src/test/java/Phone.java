import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet start in MicroEmulator without a window, at 240x320, and steps it frame by
 * frame: the game loop is stopped (releaseResources) right after the start, so each frame is one
 * call of the engine's tick.
 */
public class Phone {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

  final start midlet;
  final GameCanvas canvas;

  Phone() {
    Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "start"});
    midlet = (start) MIDletBridge.getCurrentMIDlet();
    canvas = midlet.canvas;
    canvas.releaseResources();
    set(canvas, BaseScreen.class, "rnd", new Random(7));
  }

  /** A started phone on the main menu, sound answered with the left soft key. */
  static Phone atMenu() {
    Phone phone = new Phone();
    phone.until(5);
    phone.tap(SOFT_LEFT);
    phone.until(7);
    return phone;
  }

  void step(int frames) {
    for (int i = 0; i < frames; i++) canvas.tick();
  }

  /** Steps until screen id is reached; fails after 3000 frames. */
  void until(int id) {
    for (int i = 0; canvas.screenId != id; i++) {
      if (i == 3000) throw new AssertionError("screen " + canvas.screenId + " instead of " + id);
      canvas.tick();
    }
  }

  /** Presses a key for one frame. */
  void tap(int key) {
    canvas.keyPressed(key);
    canvas.tick();
    canvas.keyReleased(key);
  }

  /** Opens the main menu entry with action id (GameCanvas.idTable) and steps to its screen. */
  void open(int action, int screen) {
    int[] ids = (int[]) get(canvas, "idTable");
    int row = 0;
    while (ids[row] != action) row++;
    while (canvas.selected < row) tap(DOWN);
    while (canvas.selected > row) tap(UP);
    tap(FIRE);
    until(screen);
  }

  /** Opens New game (without a saved run) and starts the run past its start prompt. */
  RunnerView run() {
    open(12, 12);
    step(33);
    tap(FIRE);
    return canvas.gameScene;
  }

  /** Plays a run on level 1 that scores 100, then pauses and saves it: back on the main menu. */
  void savedRun() {
    place(run(), 2);
    step(1);
    tap(SOFT_RIGHT);
    tap(SOFT_LEFT);
    until(7);
  }

  /** Puts an object of type in slot 0 on the player's hit line: the next frame picks it up. */
  static void place(RunnerView v, int type) {
    set(v, "playerOffset", Integer.valueOf(0));
    ((int[]) get(v, "enemyType"))[0] = type;
    ((int[]) get(v, "enemyX"))[0] = getInt(v, "centerX");
    ((int[]) get(v, "enemyY"))[0] = getInt(v, "playerBaseY") + getInt(v, "spriteHeight") - getInt(v, "arrowHeight") / 2 - 1;
  }

  /** Paints the current screen into a new 240x320 image. */
  Image paint() {
    Image image = Image.createImage(240, 320);
    canvas.paint(image.getGraphics());
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static Object get(Object o, String name) {
    return get(o, o.getClass(), name);
  }

  static Object get(Object o, Class<?> type, String name) {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(Object o, String name) {
    return ((Integer) get(o, name)).intValue();
  }

  static void set(Object o, String name, Object value) {
    set(o, o.getClass(), name, value);
  }

  static void set(Object o, Class<?> type, String name, Object value) {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      f.set(o, value);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}

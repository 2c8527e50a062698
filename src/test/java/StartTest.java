/*
 * Drives the game MIDlet through the Phone helper to check start-up, the sound question, the sound
 * menu entry, exit, pause on resume, destroy, and the saved tables. Most tests first reach the
 * main menu. They then tap keys or open menu entries and read the canvas fields each step sets.
 * Saved data is checked by saving from one canvas and attaching a fresh GameCanvas to the same
 * MIDlet, which must read the same values back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Start, sound, exit, pause and resume of the MIDlet, and saved data (jobs 1, 2, 13, 14, 15). */
public class StartTest {

  @Test
  public void startRunsTheInitStepsThenAsksForSoundAndShowsTitleAndMenu() {
    Phone p = new Phone();
    GameCanvas c = p.canvas;
    assertEquals(240, c.screenWidth);
    assertEquals(320, c.screenHeight);
    p.until(5);
    assertEquals("New game", c.getString(3));
    assertTrue(c.largeCharHeight > 0 && c.smallCharHeight > 0);
    assertNotNull(c.pointsSound);
    assertEquals(0xffffff, c.cfgPanelBorderColor);
    p.paint();
    p.tap(Phone.FIRE);
    // FIRE on the sound question accepts it, and the canvas moves on to screen 2.
    assertEquals(2, c.screenId);
    p.until(6);
    p.until(7);
    p.paint();
  }

  @Test
  public void soundQuestionAndMenuEntryChooseOffMusicOrEffects() {
    Phone p = new Phone();
    GameCanvas c = p.canvas;
    p.until(5);
    // The right soft key declines the sound question, so sound stays off and no music object is
    // created.
    p.tap(Phone.SOFT_RIGHT);
    p.until(6);
    assertFalse(c.soundOn);
    assertNull(c.music);

    p.until(7);
    // The sound entry cycles through music (mode 1), effects (mode 2) and off, and the text of its
    // menu row follows the mode.
    p.open(17, 7);
    assertTrue(c.soundOn);
    assertEquals(1, c.soundMode);
    assertNotNull("music plays in the music mode", c.music);
    assertEquals("Sound: music", menuRow(c));

    p.tap(Phone.FIRE);
    assertEquals(2, c.soundMode);
    assertNull(c.music);
    assertEquals("Sound: effects", menuRow(c));
    // Per the assertion message, placing item 2 and stepping once collects it. In effects mode its
    // sound becomes current while music stays null.
    Phone.place(p.run(), 2);
    p.step(1);
    assertSame("a pickup plays its sound in the effects mode", c.gradeSound, c.current);
    assertNull(c.music);
  }

  @Test
  public void soundEntryTurnsSoundOffAfterEffects() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    p.open(17, 7);
    p.tap(Phone.FIRE);
    assertFalse(c.soundOn);
    assertEquals("Sound: off", menuRow(c));
    Phone.place(p.run(), 2);
    p.step(1);
    // With sound off, the same pickup leaves current null.
    assertNull(c.current);
    assertNull(c.music);
  }

  static String menuRow(GameCanvas c) {
    // Reads the private items array by reflection and picks the row at the current selection.
    return ((String[]) Phone.get(c, "items"))[c.selected];
  }

  @Test
  public void exitEntryEndsTheMidlet() {
    Phone p = Phone.atMenu();
    p.open(11, 7);
    assertTrue(p.canvas.quitRequested);
    assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    assertNull(p.canvas.music);
  }

  @Test
  public void resumeOpensThePauseMenuAndDestroyEndsTheLoopAndSounds() throws Exception {
    // Boots a headless emulator with a 240x320 device so that the MIDlet's own loop thread runs;
    // destroyApp must stop that thread.
    Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "start"});
    start midlet = (start) MIDletBridge.getCurrentMIDlet();
    Thread loop = (Thread) Phone.get(midlet.canvas, BaseScreen.class, "loop");
    assertTrue(loop.isAlive());
    midlet.destroyApp(true);
    assertFalse(loop.isAlive());

    Phone p = Phone.atMenu();
    assertNotNull(p.canvas.music);
    p.run();
    // startApp while a game is running counts as a resume, which opens the pause menu, screen 18.
    p.midlet.startApp();
    assertEquals(18, p.canvas.screenId);
    p.midlet.destroyApp(true);
    assertNull(p.canvas.music);
  }

  @Test
  public void firstRunSeedsTheTablesAndSavedDataLastsAcrossRestarts() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    assertEquals(1, c.getSaveValue(0));
    assertEquals(10000, c.getHighScore(0, 0));
    assertEquals("ROCKY", c.getHighScoreName(7, 0));
    for (int i = 0; i < 20; i++) {
      int v = c.getSaveValue(22 + i);
      // The twenty slots from 22 alternate ranges: even ones hold 0 to 3, odd ones 4 to 7.
      assertTrue("slot " + i + " holds " + v, (i & 1) == 0 ? v >= 0 && v < 4 : v >= 4 && v < 8);
    }
    c.setSaveValue(30, 0x10005);
    c.addHighScore(9500, "NEW  ", 0);
    c.saveData();

    // A new canvas attached to the same MIDlet must read back what saveData stored.
    GameCanvas again = new GameCanvas();
    again.attach(p.midlet);
    assertEquals(1, again.getSaveValue(0));
    assertEquals(0x10005, again.getSaveValue(30));
    // The 9500 entry ranks second and shifts the entries below it, so third place holds 9000.
    assertEquals("NEW  ", again.getHighScoreName(1, 0));
    assertEquals(9000, again.getHighScore(2, 0));
  }

  @Test
  public void laterStartsDoNotSeedAgain() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    c.setSaveValue(22, 0x10003);
    c.addHighScore(12345, "ABCDE", 0);
    c.saveData();
    GameCanvas again = new GameCanvas();
    again.attach(p.midlet);
    again.startGame(true);
    again.releaseResources();
    // A fixed seed makes the ticked game repeatable, and the 3000-tick cap fails a run that never
    // reaches screen 5.
    Phone.set(again, BaseScreen.class, "rnd", new java.util.Random(7));
    for (int i = 0; again.screenId != 5; i++) {
      assertTrue(i < 3000);
      again.tick();
    }
    // Values saved before the restart survive, so start-up did not seed again: 12345 leads and the
    // seeded 10000 drops to second.
    assertEquals(0x10003, again.getSaveValue(22));
    assertEquals(12345, again.getHighScore(0, 0));
    assertEquals(10000, again.getHighScore(1, 0));
  }
}

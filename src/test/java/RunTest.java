/*
 * Plays level runs through Phone and checks the run's rules: start and steering, pickups and
 * hazards on the hit line, the progress bar and the health gauge, level completion and the final
 * win, game over, the edge challenge, pause and save, Continue with its level list, and the name
 * editor for the high score table. reachGoal and atNameEntry write RunnerView's private fields by
 * reflection to jump to the end of a level or of a game, and Phone.place puts one object in enemy
 * slot 0 where the next tick picks it up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Playing a level, pause, continue and high score entry (jobs 5, 7, 8, 9). */
public class RunTest {

  /** Skips the checkpoints and reaches the level's goal: the next frame completes it. */
  static void reachGoal(RunnerView v) {
    // Stage 2 is past both checkpoints (ChallengeTest sees stage 1 after the first), so a distance
    // of goalDistance completes the level on the next frame.
    Phone.set(v, "stage", Integer.valueOf(2));
    Phone.set(v, "distance", Integer.valueOf(Phone.getInt(v, "goalDistance")));
  }

  /** A run ending with score and no health, past the game over, at the name entry. */
  static GameCanvas atNameEntry(Phone p, int score) {
    RunnerView v = p.run();
    Phone.set(v, "score", Integer.valueOf(score));
    // Zero health ends the game on the next frame; FIRE leaves the game over and until(19) reaches
    // the name entry, which only a score high enough for the table gets.
    Phone.set(v, "health", Integer.valueOf(0));
    p.step(1);
    p.tap(Phone.FIRE);
    p.until(19);
    return p.canvas;
  }

  @Test
  public void aRunStartsOnFireSteersAndScoresAPickup() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    p.open(12, 12);
    RunnerView v = c.gameScene;
    p.step(40);
    p.paint();
    // paused stays false while the start prompt waits and turns true once FIRE starts the run.
    assertFalse("the start prompt waits", ((Boolean) Phone.get(v, "paused")).booleanValue());
    p.tap(Phone.FIRE);
    assertTrue(((Boolean) Phone.get(v, "paused")).booleanValue());
    c.keyPressed(Phone.RIGHT);
    p.step(10);
    c.keyReleased(Phone.RIGHT);
    // Ten frames of RIGHT move playerOffset to 20, 2 a frame.
    assertEquals(20, Phone.getInt(v, "playerOffset"));
    Phone.place(v, 2);
    p.step(1);
    // A type 2 pickup scores 100.
    assertEquals(100, v.getScore());
    p.step(40);
    assertTrue(Phone.getInt(v, "distance") > 0);
    p.paint();
  }

  @Test
  public void theTopBarFillsWithProgressAndTheGaugeDropsWithHealth() {
    Phone p = Phone.atMenu();
    RunnerView v = p.run();
    Phone.set(v, "distance", Integer.valueOf(Phone.getInt(v, "goalDistance") / 2));
    Phone.set(v, "health", Integer.valueOf(50));
    Image hud = p.paint();
    assertNotEquals("the top bar's fill ends halfway", Phone.pixel(hud, 10, 4), Phone.pixel(hud, 230, 4));
    assertNotEquals("the lost half covers the gauge's top", Phone.pixel(hud, 12, 34), Phone.pixel(hud, 12, 150));
  }

  @Test
  public void pickupsHealScoreAndMultiplyAndHazardsHurt() {
    Phone p = Phone.atMenu();
    RunnerView v = p.run();
    Phone.place(v, 1);
    p.step(1);
    // A type 1 pickup at full health adds 5 points instead of healing.
    assertEquals("health stays at 100, the rest is points", 100, Phone.getInt(v, "health"));
    assertEquals(5, v.getScore());
    Phone.place(v, 7);
    p.step(1);
    // A type 7 hazard costs 5 health and counts one miss; the next type 1 heals back to 100.
    assertEquals(95, Phone.getInt(v, "health"));
    assertEquals(1, Phone.getInt(v, "missCount"));
    Phone.place(v, 1);
    p.step(1);
    assertEquals(100, Phone.getInt(v, "health"));
    Phone.place(v, 3);
    p.step(1);
    Phone.place(v, 2);
    p.step(1);
    // Type 3 doubles the next pickup: 5 + 2 x 100 = 205.
    assertEquals("the x2 doubles the next 100", 5 + 200, v.getScore());
    Phone.place(v, 9);
    p.step(1);
    // Type 9 starts swapTimer, and while it runs RIGHT moves the player left.
    assertTrue("keys are swapped", Phone.getInt(v, "swapTimer") > 0);
    int offset = Phone.getInt(v, "playerOffset");
    p.canvas.keyPressed(Phone.RIGHT);
    p.step(5);
    p.canvas.keyReleased(Phone.RIGHT);
    assertTrue(Phone.getInt(v, "playerOffset") < offset);
    p.paint();
  }

  @Test
  public void aCompleteLevelShowsResultsAndGoesOnTheLastOneWins() {
    Phone p = Phone.atMenu();
    RunnerView v = p.run();
    reachGoal(v);
    p.step(1);
    // State 101 holds the results: five idle frames leave it there, and FIRE starts level 2 with a
    // goal of 160.
    assertEquals(101, v.state);
    p.paint();
    p.step(5);
    assertEquals(101, v.state);
    p.tap(Phone.FIRE);
    assertEquals(2, Phone.getInt(v, "level"));
    assertEquals(100, v.state);
    assertEquals(160, Phone.getInt(v, "goalDistance"));

    // Setting level 10 before the start prompt is passed makes this the last level; completing it
    // and pressing FIRE gives state 103.
    Phone.set(v, "level", Integer.valueOf(10));
    p.step(33);
    p.tap(Phone.FIRE);
    reachGoal(v);
    p.step(1);
    p.tap(Phone.FIRE);
    assertEquals(103, v.state);
    p.paint();
  }

  @Test
  public void noHealthEndsTheGameAndALowScoreGoesBackToTheMenu() {
    Phone p = Phone.atMenu();
    RunnerView v = p.run();
    Phone.set(v, "health", Integer.valueOf(0));
    p.step(1);
    assertEquals(102, v.state);
    p.paint();
    p.tap(Phone.FIRE);
    p.until(7);
    // A score of 0 goes straight back to the menu and leaves save value 3 at 0.
    assertEquals(0, p.canvas.getSaveValue(3));
  }

  @Test
  public void touchingAnEdgeLeadsToTheBalanceChallenge() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    RunnerView v = p.run();
    // playerOffset equal to playerBaseX puts the player at the edge; holding RIGHT reaches screen
    // 31, and FIRE starts the balance challenge in state 105.
    Phone.set(v, "playerOffset", Integer.valueOf(Phone.getInt(v, "playerBaseX")));
    c.keyPressed(Phone.RIGHT);
    p.until(31);
    c.keyReleased(Phone.RIGHT);
    p.paint();
    p.tap(Phone.FIRE);
    assertEquals(105, v.state);
    assertEquals(12, c.screenId);
    p.step(5);
    p.paint();
    // Left without input, the challenge ends at screen 31 as a loss: 100 - 16 = 84 health.
    p.until(31);
    p.tap(Phone.FIRE);
    assertEquals("a lost balance costs 16 health", 84, Phone.getInt(v, "health"));
    assertEquals(100, v.state);
  }

  @Test
  public void pauseGoesBackToTheRunOrSavesItForTheMenu() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    RunnerView v = p.run();
    Phone.place(v, 2);
    p.step(1);
    p.tap(Phone.SOFT_RIGHT);
    assertEquals(18, c.screenId);
    p.paint();
    int distance = Phone.getInt(v, "distance");
    p.step(40);
    // On the pause screen 18, 40 frames leave distance as it was; the right soft key resumes the
    // run.
    assertEquals("the run stands still", distance, Phone.getInt(v, "distance"));
    p.tap(Phone.SOFT_RIGHT);
    assertEquals(12, c.screenId);

    // Pausing again and taking the left soft key saves the run: save value 3 becomes 1, 4 the
    // level 1, 7 the score 100, and the menu gains Continue.
    p.tap(Phone.SOFT_RIGHT);
    p.tap(Phone.SOFT_LEFT);
    p.until(7);
    assertEquals(1, c.getSaveValue(3));
    assertEquals(1, c.getSaveValue(4));
    assertEquals(100, c.getSaveValue(7));
    assertEquals("Continue", ((String[]) Phone.get(c, "items"))[1]);
  }

  @Test
  public void continueResumesTheLastLevelAndReplaysAnEarlierOne() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    p.savedRun();
    // Moves the saved run to level 3 and marks slot 4, save value 26, found, so the level list and
    // progress reflect both.
    c.setSaveValue(4, 3);
    c.setSaveValue(22 + 4, c.getSaveValue(22 + 4) | 0x10000);
    p.open(32, 32);
    assertEquals(10, ((String[]) Phone.get(c, "items")).length);
    assertTrue(((String[]) Phone.get(c, "items"))[2].endsWith(" mn"));
    // Expected progress for level 3 of 10 and 1 of 20 items found, each weighted 50: 150 / 10 = 15
    // plus 50 / 20 = 2 by integer division, 17.
    assertEquals(3 * 50 / 10 + 1 * 50 / 20, Phone.getInt(c, "progress"));
    assertEquals("the last unlocked level is preselected", 2, c.selected);
    p.paint();

    // Row 3, below the preselected level, is locked, so FIRE stays on screen 32; row 2 starts
    // level 3 with the saved score of 100.
    p.tap(Phone.DOWN);
    p.tap(Phone.FIRE);
    assertEquals("a locked level does not start", 32, c.screenId);
    p.tap(Phone.UP);
    p.tap(Phone.FIRE);
    p.until(12);
    RunnerView v = c.gameScene;
    assertEquals(3, Phone.getInt(v, "level"));
    assertEquals(100, v.getScore());

    p.tap(Phone.SOFT_RIGHT);
    p.tap(Phone.SOFT_LEFT);
    p.until(7);
    p.open(32, 32);
    // Two UP taps from row 2 select row 0, level 1, which starts from a score of 0.
    p.tap(Phone.UP);
    p.tap(Phone.UP);
    p.tap(Phone.FIRE);
    p.until(12);
    v = c.gameScene;
    assertEquals(1, Phone.getInt(v, "level"));
    assertEquals(0, v.getScore());
    p.step(33);
    p.tap(Phone.FIRE);
    reachGoal(v);
    p.step(1);
    p.tap(Phone.FIRE);
    // Completing the replayed level returns to the list on screen 32 and keeps save value 4 at 3.
    p.until(32);
    assertEquals("a replay leaves the saved run alone", 3, c.getSaveValue(4));
  }

  @Test
  public void aHighEnoughScoreAsksForANameAndEntersIt() {
    Phone p = Phone.atMenu();
    GameCanvas c = atNameEntry(p, 5000);
    p.paint();
    // Starting from A and four blanks: UP turns A into B, UP turns the blank at 1 into A, and DOWN
    // the blank at 2 into Z, giving "BAZ  ".
    p.tap(Phone.UP);
    p.tap(Phone.RIGHT);
    p.tap(Phone.UP);
    p.tap(Phone.RIGHT);
    p.tap(Phone.DOWN);
    p.tap(Phone.FIRE);
    p.until(15);
    // 5000 equals the sixth entry; addHighScore places it at rank 5, ahead of the tie, the old
    // sixth entry moves to rank 6, and 4000 ends at rank 7.
    assertEquals("a score equal to the sixth ranks above it", 5, Phone.getInt(c, "foundIndex"));
    assertEquals("BAZ  ", c.getHighScoreName(5, 0));
    assertEquals("KATE ", c.getHighScoreName(6, 0));
    assertEquals(4000, c.getHighScore(7, 0));
    for (int i = 0; i < 8; i++) {
      p.step(1);
      p.paint();
    }
  }

  @Test
  public void theNameEditorWrapsLettersAndTheCursor() {
    Phone p = Phone.atMenu();
    GameCanvas c = atNameEntry(p, 3000);
    StringBuffer name = (StringBuffer) Phone.get(c, "nameBuffer");
    p.tap(Phone.DOWN);
    assertEquals("the first letter wraps from A to Z", 'Z', name.charAt(0));
    p.tap(Phone.UP);
    assertEquals('A', name.charAt(0));
    p.tap(Phone.LEFT);
    // LEFT from 0 wraps the cursor to 4, the fifth and last character; RIGHT from 4 later wraps
    // back to 0.
    assertEquals(4, Phone.getInt(c, "cursorIndex"));
    p.tap(Phone.UP);
    assertEquals("a blank turns into A", 'A', name.charAt(4));
    p.tap(Phone.DOWN);
    assertEquals("other letters pass through a blank", ' ', name.charAt(4));
    p.tap(Phone.DOWN);
    assertEquals('Z', name.charAt(4));
    p.tap(Phone.RIGHT);
    assertEquals(0, Phone.getInt(c, "cursorIndex"));
    p.tap(Phone.SOFT_LEFT);
    p.until(15);
    // 3000 equals the eighth entry and still takes rank 7, because addHighScore accepts a score
    // equal to the one at a rank.
    assertEquals("a score equal to the eighth still ranks", 7, Phone.getInt(c, "foundIndex"));
    assertEquals("A   Z", c.getHighScoreName(7, 0));
  }
}

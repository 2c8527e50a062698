/*
 * Drives a run to its checkpoints through Phone and checks the challenge flow: the offer dialog,
 * the in-run challenges and the stripes mini-game, and what a win or a loss does to the
 * checkpoint's save slot, the found item, health and the saved-run flag. atCheckpoint writes the
 * challenge id into save value 22, the first checkpoint's slot, and then jumps distance to
 * threshold1, so the offer reads that id. playStripes then feeds digit keys frame by frame for as
 * long as screen 12 is showing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Checkpoint challenges: the offer, in-run challenges and mini-games, wins and losses (job 6). */
public class ChallengeTest {

  /** A run on level 1 whose first checkpoint holds challenge id, with its dialog open. */
  static RunnerView atCheckpoint(Phone p, int id) {
    RunnerView v = p.run();
    // Set before the run reaches the checkpoint, so the offer that follows shows this id.
    p.canvas.setSaveValue(22, id);
    // Jumping distance straight to threshold1 puts the run at the first checkpoint; until(31) then
    // steps to the offer and fails after 3000 frames.
    Phone.set(v, "distance", Phone.get(v, "threshold1"));
    p.until(31);
    return v;
  }

  /** Plays the stripes (117): the shown digit while each stripe runs, or a wrong one after the first. */
  static void playStripes(Phone p, boolean right) {
    MiniGameScreen game = p.canvas.gameScene.miniGame;
    // Loops until the mini-game leaves screen 12; while the game's own state is not 0, frames just
    // pass.
    while (p.canvas.screenId == 12) {
      if (game.getState() != 0) {
        p.step(1);
        continue;
      }
      // Reads the mini-game's private fields by reflection to learn which stripe runs and which
      // digit it shows.
      byte[] states = (byte[]) Phone.get(game, "stripeStates");
      int current = ((Byte) Phone.get(game, "currentStripe")).byteValue();
      int digit = ((int[]) Phone.get(game, "stripeDigits"))[current];
      // While the first stripe is still at state 0, the right digit is always pressed; a wrong
      // answer is given only at a stripe in state 3, as the digit plus one wrapped at 10, so a
      // shown 9 is answered with 0.
      if (states[0] == 0) p.tap('0' + digit);
      else if (states[current] == 3) p.tap('0' + (right ? digit : (digit + 1) % 10));
      else p.step(1);
    }
  }

  @Test
  public void aCheckpointOffersItsChallengeTheRightSoftKeySkipsIt() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    // Challenge 2 sits on the first checkpoint; stage 1 confirms that the run has reached it.
    RunnerView v = atCheckpoint(p, 2);
    p.paint();
    assertEquals(1, Phone.getInt(v, "stage"));
    // The right soft key declines the offer: the run goes on at screen 12 in state 100.
    p.tap(Phone.SOFT_RIGHT);
    assertEquals(12, c.screenId);
    assertEquals(100, v.state);

    // Save value 23 is the second checkpoint's slot; accepting challenge 6 there gives state 116,
    // as 7 gives 117 and 0 gives 110, so the state is 110 plus the id.
    c.setSaveValue(23, 6);
    Phone.set(v, "distance", Phone.get(v, "threshold2"));
    p.until(31);
    p.tap(Phone.SOFT_LEFT);
    assertEquals("the second checkpoint's challenge", 116, v.state);
    assertEquals(12, c.screenId);
  }

  @Test
  public void aWonMiniGameMarksItsItemFoundAndShowsIt() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    RunnerView v = atCheckpoint(p, 7);
    p.tap(Phone.SOFT_LEFT);
    assertEquals(117, v.state);
    playStripes(p, true);
    assertEquals(31, c.screenId);
    // 0x10007 is challenge 7 with the 0x10000 found mark that the win adds.
    assertEquals(0x10007, c.getSaveValue(22));
    assertEquals("the found item is shown", 0, Phone.getInt(c, "messageIconId"));
    assertEquals("the run is saved", 1, c.getSaveValue(3));
    p.paint();
    p.tap(Phone.FIRE);
    assertEquals(100, v.state);
    assertEquals(100, Phone.getInt(v, "health"));
  }

  @Test
  public void aRewardIsGrantedOnlyOnce() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    // The id already carries the found mark, so this win shows no item icon and leaves save value
    // 3 at 0.
    atCheckpoint(p, 0x10007);
    assertEquals("no item icon in the offer", -1, Phone.getInt(c, "messageIconId"));
    p.tap(Phone.SOFT_LEFT);
    playStripes(p, true);
    assertEquals(31, c.screenId);
    assertEquals(-1, Phone.getInt(c, "messageIconId"));
    assertEquals(0, c.getSaveValue(3));
  }

  @Test
  public void aLostChallengeCostsSixteenHealth() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    RunnerView v = atCheckpoint(p, 7);
    p.tap(Phone.SOFT_LEFT);
    playStripes(p, false);
    assertEquals(31, c.screenId);
    // A loss leaves the slot at plain 7 with no found mark, and dismissing the result leaves 100 -
    // 16 = 84 health.
    assertEquals(7, c.getSaveValue(22));
    p.tap(Phone.FIRE);
    assertEquals(84, Phone.getInt(v, "health"));
    assertEquals(100, v.state);
  }

  @Test
  public void inRunChallengesAreLostByACatchOrByLettingOnePass() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    RunnerView v = atCheckpoint(p, 0);
    p.tap(Phone.SOFT_LEFT);
    assertEquals(110, v.state);
    // A type 8 object on the hit line is caught on the next frame, which the test expects to lose
    // the dodge in state 110.
    Phone.place(v, 8);
    p.step(1);
    assertEquals("a catch loses the dodge", 31, c.screenId);
    p.tap(Phone.FIRE);
    assertEquals(84, Phone.getInt(v, "health"));

    // State 112 is started directly; after one frame slot 0 becomes a type 3 object at y 0, and
    // the next frame loses the catch.
    v.setState(112);
    p.step(1);
    ((int[]) Phone.get(v, "enemyType"))[0] = 3;
    ((int[]) Phone.get(v, "enemyY"))[0] = 0;
    p.step(1);
    assertEquals("one passing loses the catch", 31, c.screenId);
  }

  @Test
  public void everyChallengeRunsAndDraws() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    RunnerView v = p.run();
    // Walks states 110 to 117, challenge ids 0 to 7, stepping and painting up to 60 frames each; a
    // challenge still on screen 12 is paused and resumed with the right soft key before the next
    // one.
    for (int state = 110; state <= 117; state++) {
      v.setState(state);
      for (int i = 0; i < 60 && c.screenId == 12; i++) {
        p.step(1);
        p.paint();
      }
      if (c.screenId == 12) {
        p.tap(Phone.SOFT_RIGHT);
        assertEquals("the pause shows the challenge's text", 18, c.screenId);
        p.paint();
        p.tap(Phone.SOFT_RIGHT);
      }
    }
  }
}

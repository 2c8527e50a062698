/*
 * Steps the main menu and the screens it opens through Phone: selection by arrows and digits,
 * panning of a long entry, the New game shuffle of the checkpoint slots, the prompt over a saved
 * run, the high score table, the gallery, and the instructions and about texts. Phone.open finds
 * an action id in idTable, moves the selection to that row with UP and DOWN taps and presses FIRE.
 * Most tests then leave with the right soft key and check that the menu reopens on the row it came
 * from.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Main menu, new game, high scores, gallery, instructions and about (jobs 3, 4, 10, 11, 12). */
public class MenuTest {

  @Test
  public void menuMovesWithArrowsAndDigitsAndOpensWithFireFiveOrLeftSoftKey() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    // Without a saved run the menu has 7 items; RunTest expects a saved run to put Continue at
    // index 1.
    assertEquals("no Continue without a saved run", 7, ((String[]) Phone.get(c, "items")).length);
    p.tap(Phone.DOWN);
    assertEquals(1, c.selected);
    // KEY_NUM8 moves the selection down one row, as DOWN does.
    p.tap(Canvas.KEY_NUM8);
    assertEquals(2, c.selected);
    p.tap(Canvas.KEY_NUM2);
    p.tap(Phone.UP);
    p.tap(Phone.UP);
    assertEquals(0, c.selected);

    p.tap(Phone.DOWN);
    p.tap(Phone.DOWN);
    // KEY_NUM5 opens the selected row 2, screen 30; after coming back, the left soft key opens it
    // again.
    p.tap(Canvas.KEY_NUM5);
    p.until(30);
    p.tap(Phone.SOFT_RIGHT);
    p.until(7);
    assertEquals("the menu reopens on the gallery", 2, c.selected);
    p.tap(Phone.SOFT_LEFT);
    p.until(30);
  }

  @Test
  public void aLongEntryPansOnceSelected() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    c.setListItem(0, "A very long entry that does not fit into the width of the screen");
    // The long entry at row 0 stays still for the first 12 frames, and after 20 more scrollOffset
    // has gone below 0.
    p.step(12);
    assertEquals(0, Phone.getInt(c, "scrollOffset"));
    p.step(20);
    assertTrue(Phone.getInt(c, "scrollOffset") < 0);
    p.paint();
  }

  @Test
  public void newGameShufflesTheSlotsAndStartsLevelOne() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    // Fills all 20 checkpoint slots, save values 22 to 41, with the found mark and an id of 0 or
    // 4, so both the cleared marks and the new spread show after New game.
    for (int i = 0; i < 20; i++) c.setSaveValue(22 + i, 0x10000 | (i & 1) * 4);
    p.open(12, 12);
    RunnerView v = c.gameScene;
    assertEquals(1, Phone.getInt(v, "level"));
    assertEquals(100, v.state);
    int[] count = new int[8];
    for (int i = 0; i < 20; i++) {
      int slot = c.getSaveValue(22 + i);
      assertEquals("found marks are cleared", 0, slot & 0x10000);
      count[slot]++;
    }
    // 20 slots over 8 challenges is 2.5 each, so every id must appear two or three times.
    for (int k = 0; k < 8; k++) assertTrue("challenge " + k + " twice or three times", count[k] == 2 || count[k] == 3);
  }

  @Test
  public void newGameOverASavedRunAsksFirst() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    p.savedRun();
    assertEquals(1, c.getSaveValue(3));
    // With a saved run, New game leads to screen 27 instead of the run.
    p.open(12, 27);
    p.paint();
    // The right soft key backs out to the menu and FIRE opens the prompt again; the left soft key
    // then confirms, clearing save value 3 and starting level 1.
    p.tap(Phone.SOFT_RIGHT);
    assertEquals(7, c.screenId);
    p.tap(Phone.FIRE);
    assertEquals(27, c.screenId);
    p.tap(Phone.SOFT_LEFT);
    p.until(12);
    assertEquals(0, c.getSaveValue(3));
    assertEquals(1, Phone.getInt(c.gameScene, "level"));
  }

  @Test
  public void highScoresShowTheTableAndGoBack() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    p.open(13, 15);
    // Opened from the menu the table has no new entry, so foundIndex is -1.
    assertEquals("no new entry", -1, Phone.getInt(c, "foundIndex"));
    for (int i = 0; i < 8; i++) {
      p.step(1);
      p.paint();
    }
    p.tap(Phone.SOFT_RIGHT);
    p.until(7);
    assertEquals(1, c.selected);
  }

  @Test
  public void galleryPagesThroughTheItemsAndShowsFoundOnes() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    // Marks slot 2 found, so its page shows a different pixel at (100, 216) than the unfound first
    // page.
    c.setSaveValue(22 + 2, c.getSaveValue(22 + 2) | 0x10000);
    p.open(30, 30);
    assertEquals(0xb860b8, Phone.pixel(p.paint(), 100, 216));
    p.tap(Phone.LEFT);
    // LEFT on the first item stays at 0; RIGHT and KEY_NUM6 each move one on.
    assertEquals(0, Phone.getInt(c, "cursorIndex"));
    p.tap(Phone.RIGHT);
    p.tap(Canvas.KEY_NUM6);
    assertEquals(2, Phone.getInt(c, "cursorIndex"));
    assertEquals("the found item's picture", 0xc080ff, Phone.pixel(p.paint(), 100, 216));
    // Twenty RIGHT taps stop at 19, the last of 20 items, and KEY_NUM4 then moves back one.
    for (int i = 0; i < 20; i++) p.tap(Phone.RIGHT);
    assertEquals(19, Phone.getInt(c, "cursorIndex"));
    p.paint();
    p.tap(Canvas.KEY_NUM4);
    assertEquals(18, Phone.getInt(c, "cursorIndex"));
  }

  @Test
  public void instructionsScrollAndAboutShowsItsTextBothGoBack() {
    Phone p = Phone.atMenu();
    GameCanvas c = p.canvas;
    p.open(8, 8);
    assertEquals(0, Phone.getInt(c.menuView, "firstLine"));
    // Holding DOWN for 40 frames scrolls firstLine down; holding LEFT for 40 scrolls it back up.
    c.keyPressed(Phone.DOWN);
    p.step(40);
    c.keyReleased(Phone.DOWN);
    int first = Phone.getInt(c.menuView, "firstLine");
    assertTrue(first > 0);
    p.paint();
    c.keyPressed(Phone.LEFT);
    p.step(40);
    c.keyReleased(Phone.LEFT);
    assertTrue(Phone.getInt(c.menuView, "firstLine") < first);
    p.tap(Phone.SOFT_RIGHT);
    p.until(7);
    // The menu reopens on row 4 after the instructions and on row 5 after about.
    assertEquals(4, c.selected);

    p.open(10, 10);
    p.paint();
    p.tap(Phone.SOFT_RIGHT);
    p.until(7);
    assertEquals(5, c.selected);
  }
}

/*
 * Checks the shared engine services through the GameCanvas of a fresh Phone: key flags set by
 * keyPressed and cleared by keyReleased or clearKeys, the range of random, the rounded sine in
 * 256ths, image loading with its fallback, and the text wrapping the screens rest on. Only the
 * wrap test steps to screen 5 before it measures text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Rules of the engine and the text layer that every screen rests on. */
public class EngineTest {

  @Test
  public void keysSetTheirFlagWhilePressedAndDigitsOnlyTheirOwn() {
    GameCanvas c = new Phone().canvas;
    c.keyPressed(Phone.UP);
    c.keyPressed(Phone.FIRE);
    c.keyPressed(Phone.SOFT_RIGHT);
    assertTrue(c.keyUp && c.keyFire && c.keySoftRight);
    c.keyReleased(Phone.UP);
    assertFalse(c.keyUp);
    assertTrue(c.keyFire);
    // setKey matches digit keys before game actions, so KEY_NUM2 and KEY_NUM8 set key2 and key8
    // and never keyUp or keyDown.
    c.keyPressed(Canvas.KEY_NUM2);
    c.keyPressed(Canvas.KEY_NUM8);
    assertTrue(c.key2 && c.key8);
    assertFalse("a digit is not a direction", c.keyUp || c.keyDown);
    c.keyPressed(Phone.SOFT_LEFT);
    c.clearKeys();
    assertFalse(c.key2 || c.key8 || c.keyFire || c.keySoftLeft || c.keySoftRight);
  }

  @Test
  public void randomStaysInItsBoundAndGivesZeroForNone() {
    GameCanvas c = new Phone().canvas;
    assertEquals(0, c.random(0));
    assertEquals(0, c.random(-3));
    boolean[] seen = new boolean[3];
    // Phone seeds rnd with 7, so these 100 draws repeat from run to run and must cover 0, 1 and 2.
    for (int i = 0; i < 100; i++) seen[c.random(3)] = true;
    assertTrue(seen[0] && seen[1] && seen[2]);
  }

  @Test
  public void sineCoversNegativeAndLargeAngles() {
    assertEquals(0, GameCanvas.sineLookup(0));
    assertEquals(256, GameCanvas.sineLookup(90));
    assertEquals(-256, GameCanvas.sineLookup(-90));
    assertEquals(256, GameCanvas.sineLookup(450));
    // 54 - 90 = -36 degrees: the sine is about -0.5878, times 256 is -150.47, plus 0.5 is -149.97,
    // floored to -150.
    assertEquals(-150, GameCanvas.sineLookup(54 - 90));
    // 540 degrees is three half turns: Math.sin gives a tiny nonzero value, far below half a
    // 256th, so it rounds to 0.
    assertEquals(0, GameCanvas.sineLookup(540));
  }

  @Test
  public void aMissingImageIsNullAndAMissingVariantFallsBack() {
    GameCanvas c = new Phone().canvas;
    assertNull(c.getImage("VL"));
    // The missing variant VL falls back to the base image M.
    assertNotNull(c.loadImageVariant("M", "VL"));
    assertEquals(240, c.getImage("M").getWidth());
  }

  @Test
  public void textWrapsAtSpacesAndAtTheBreakMarker() {
    Phone p = new Phone();
    p.until(5);
    GameCanvas c = p.canvas;
    assertArrayEquals(new String[] {"one two", "three"}, c.wrapTextEscaped("one two\\Nthree", 200, 16, 0));
    // The measured width of "one two" minus one forces a break after "one".
    int width = c.measureText("one two", 1, false);
    assertArrayEquals(new String[] {"one", "two", "three"}, c.wrapTextEscaped("one two three", width - 1, 16, 0));
    assertArrayEquals(new String[] {"x", "one", "two", "three"}, c.wrapTextChar("x|one two three", width - 1, 16, 0, '|'));
    assertArrayEquals(new String[] {"Turn sound on?"}, c.wrapTextById(0, 240, 16));
  }
}

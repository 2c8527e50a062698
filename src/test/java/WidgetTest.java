/*
 * Checks PixelBuffer copying and drawing and MarqueeText scrolling, with the Phone helper
 * supplying the canvas. The pixel test builds a 4x2 source from palette indices and compares the
 * destination's palette array after plain, mirrored, masked and clipped copies. It then paints the
 * result onto an Image. The marquee tests wrap a ten-line text and advance frames by hand, reading
 * private scroll fields to follow the manual, bounce, loop and single-line panning modes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** PixelBuffer and MarqueeText, used by a caller (jobs 16, 17). */
public class WidgetTest {

  /**
   * Colours for palette indices 0 to 3; index 0 is black.
   */
  static final int K = 0x000000, R = 0xff0000, G = 0x00ff00, B = 0x0000ff;

  @Test
  public void pixelBufferBlitsPlainMirroredAndMaskedAndDrawsOntoGraphics() {
    Phone p = new Phone();
    int[] colors = {K, R, G, B};
    // Indices 1,2,3,1 and 2,2,3,3 through colors give the rows R G B R and G G B B.
    PixelBuffer src = new PixelBuffer(p.canvas, new byte[] {1, 2, 3, 1, 2, 2, 3, 3}, colors, 4, 2, false, 8);
    PixelBuffer dst = new PixelBuffer(p.canvas, 4, 2, false);
    dst.blitTransformed(src, 0, 0, 4, 2, 0, 0, 0);
    assertArrayEquals(new int[] {R, G, B, R, G, G, B, B}, dst.palette);
    // Mode 2 reverses each row: R G B R becomes R B G R, and G G B B becomes B B G G.
    dst.blitTransformed(src, 0, 0, 4, 2, 0, 0, 2);
    assertArrayEquals(new int[] {R, B, G, R, B, B, G, G}, dst.palette);
    // Mode 1 swaps the two rows; mode 3 below does both flips.
    dst.blitTransformed(src, 0, 0, 4, 2, 0, 0, 1);
    assertArrayEquals(new int[] {G, G, B, B, R, G, B, R}, dst.palette);
    dst.blitTransformed(src, 0, 0, 4, 2, 0, 0, 3);
    assertArrayEquals(new int[] {B, B, G, G, R, B, G, R}, dst.palette);
    // At (-1,1) only the bottom row is hit: source columns 1 to 3 of row zero, G B R, land at x 0
    // to 2, and x 3 keeps its old R.
    dst.blitMasked(src, -1, 1, 4, 2, 0, 0);
    assertArrayEquals("clipped to the buffer", new int[] {B, B, G, G, G, B, R, R}, dst.palette);
    // The flip applies before clipping: the last three pixels of the mirrored bottom row, B G R,
    // fill the top row at x 0 to 2.
    dst.blitTransformed(src, -1, -1, 4, 2, 0, 0, 3);
    assertArrayEquals("mirrored, clipped at the left and top", new int[] {B, G, R, G, G, B, R, R}, dst.palette);
    // At (1,1) the first three pixels of the mirrored top row, B B G, fill the bottom row from x
    // 1.
    dst.blitTransformed(src, 1, 1, 4, 2, 0, 0, 3);
    assertArrayEquals("and at the right and bottom", new int[] {B, G, R, G, G, B, B, G}, dst.palette);

    PixelBuffer masked = new PixelBuffer(p.canvas, 4, 2, true);
    PixelBuffer holes = new PixelBuffer(p.canvas, new byte[] {0, 1, 0, 2, 3, 0, 3, 0}, colors, 4, 2, false, 8);
    // Opaque filler, so pixels left untouched stand out.
    for (int i = 0; i < 8; i++) masked.palette[i] = 0xff123456;
    masked.blitMasked(holes, 0, 0, 4, 2, 0, 0);
    int o = 0xff123456, r = R, g = G, b = B;
    assertArrayEquals("index 0 leaves the pixel", new int[] {o, r, o, g, b, o, b, o}, masked.palette);

    dst.blitTransformed(src, 0, 0, 4, 2, 0, 0, 0);
    Image image = Image.createImage(240, 320);
    dst.drawAt(image.getGraphics(), 10, 20);
    assertEquals(R, Phone.pixel(image, 10, 20));
    assertEquals(B, Phone.pixel(image, 13, 21));
    // At x -2 the first two columns fall off, so column 2 (B) lands at x 0 and column 3 (R) at x
    // 1.
    dst.drawAt(image.getGraphics(), -2, 100);
    assertEquals("clipped at the left edge", B, Phone.pixel(image, 0, 100));
    assertEquals(R, Phone.pixel(image, 1, 100));
  }

  /**
   * Lines are split at a literal backslash-N sequence, which gives ten lines.
   */
  static final String TEXT = "one\\Ntwo\\Nthree\\Nfour\\Nfive\\Nsix\\Nseven\\Neight\\Nnine\\Nten";

  static MarqueeText scrolling(Phone p, int mode) {
    p.until(5);
    MarqueeText m = new MarqueeText(p.canvas);
    // The frame is at (16,80), 208 wide and 120 high; the last argument selects manual, bounce or
    // loop scrolling.
    m.startScrolling(TEXT, 16, 80, 208, 120, 16, 1, 1, mode);
    return m;
  }

  static void run(Phone p, MarqueeText m, int frames) {
    Image image = Image.createImage(240, 320);
    for (int i = 0; i < frames; i++) {
      // Each simulated frame advances the canvas frameCounter, then updates and paints the
      // marquee.
      p.canvas.frameCounter++;
      m.update();
      m.paint(image.getGraphics());
    }
  }

  @Test
  public void marqueeWrapsTextAndScrollsItByKeys() {
    Phone p = new Phone();
    MarqueeText m = scrolling(p, MarqueeText.MODE_MANUAL);
    assertEquals(10, ((String[]) Phone.get(m, "lines")).length);
    int visible = Phone.getInt(m, "visibleLines");
    // Holding DOWN for 200 frames scrolls to the last page, where firstLine is 10 minus the
    // visible count. LEFT then scrolls back to the top.
    p.canvas.keyPressed(Phone.DOWN);
    run(p, m, 200);
    assertEquals(10 - visible, Phone.getInt(m, "firstLine"));
    p.canvas.clearKeys();
    p.canvas.keyPressed(Phone.LEFT);
    run(p, m, 200);
    assertEquals(0, Phone.getInt(m, "firstLine"));
  }

  @Test
  public void marqueeBouncesOrLoops() {
    Phone p = new Phone();
    MarqueeText m = scrolling(p, MarqueeText.MODE_BOUNCE);
    int visible = Phone.getInt(m, "visibleLines");
    // forward stays true while the text scrolls down, and the bound of 1000 fails a marquee that
    // never turns.
    for (int i = 0; ((Boolean) Phone.get(m, "forward")).booleanValue(); i++) {
      assertTrue(i < 1000);
      run(p, m, 1);
    }
    assertEquals(10 - visible, Phone.getInt(m, "firstLine"));
    for (int i = 0; !((Boolean) Phone.get(m, "forward")).booleanValue(); i++) {
      assertTrue(i < 1000);
      run(p, m, 1);
    }
    assertEquals(0, Phone.getInt(m, "firstLine"));

    m = scrolling(p, MarqueeText.MODE_LOOP);
    for (int i = 0; ((Boolean) Phone.get(m, "forward")).booleanValue(); i++) {
      assertTrue(i < 1000);
      run(p, m, 1);
    }
    assertEquals("the lines have run off the top", visible, Phone.getInt(m, "overflow"));
    assertEquals("the return phase starts at the first line", 0, Phone.getInt(m, "firstLine") + Phone.getInt(m, "overflow"));
    for (int i = 0; !((Boolean) Phone.get(m, "forward")).booleanValue(); i++) {
      assertTrue(i < 1000);
      run(p, m, 1);
    }
    assertEquals(0, Phone.getInt(m, "overflow"));
  }

  @Test
  public void marqueePansASingleLongLineBackAndForth() {
    Phone p = new Phone();
    p.until(5);
    MarqueeText m = new MarqueeText(p.canvas);
    m.initText("A single line much wider than its frame", 20, 40, 100, 20, 16, 1, 0, false);
    // Panning holds offset 0 for SCROLL_DELAY frames, then moves 2 pixels a frame, so 10 frames
    // give -20.
    run(p, m, MarqueeText.SCROLL_DELAY + 1);
    assertEquals(0, Phone.getInt(m, "offset"));
    run(p, m, 10);
    assertEquals(-20, Phone.getInt(m, "offset"));
    for (int i = 0; Phone.getInt(m, "step") > 0; i++) {
      assertTrue(i < 200);
      run(p, m, 1);
    }
    // The line turns once its offset has moved more than the frame width of 100 to the left. It
    // turns again once the offset passes 0.
    assertTrue("it turns back at the end", Phone.getInt(m, "offset") < -100);
    for (int i = 0; Phone.getInt(m, "step") < 0; i++) {
      assertTrue(i < 200);
      run(p, m, 1);
    }
    assertTrue("and again at the start", Phone.getInt(m, "offset") > 0);

    m.initText("Hi", 20, 40, 100, 20, 16, 1, 0, false);
    Image image = Image.createImage(240, 320);
    m.paint(image.getGraphics());
    int[] rgb = new int[100 * 20];
    image.getRGB(rgb, 0, 100, 20, 40, 100, 20);
    int drawn = 0;
    // A new mutable Image starts white, so any non-white pixel in the 100 by 20 frame at (20,40)
    // shows the short line was drawn.
    for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xffffff) != 0xffffff) drawn++;
    assertTrue("a line that fits is drawn as it is", drawn > 0);

    // With the last argument true the line wraps instead of bouncing: it leaves at the left and
    // comes back in at offset 100, the frame width.
    m.initText("A single line much wider than its frame", 20, 40, 100, 20, 16, 1, 0, true);
    for (int i = 0; Phone.getInt(m, "offset") <= 0; i++) {
      assertTrue(i < 400);
      run(p, m, 1);
    }
    assertEquals("it comes round again from the right", 100, Phone.getInt(m, "offset"));
  }
}

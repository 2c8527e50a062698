import javax.microedition.lcdui.Graphics;

/**
 *  Yet another marquee text widget
 */
public class MarqueeText {

  // scrolling steps, pauses, alignments and modes
  public static final int SCROLL_STEP = 2;   // horizontal scroll step
  public static final int LINE_STEP = 2;     // vertical scroll step
  public static final int SCROLL_DELAY = 12; // pause in frames
  public static final int LINE_GAP = 8;      // vertical gap between lines
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_LEFT = 0;
  public static final int MODE_MANUAL = 0;   // scrolled by keys
  public static final int MODE_BOUNCE = 1;   // scrolls down and back up
  public static final int MODE_LOOP = 2;     // scrolls down and starts again from top
  public static final int MODE_NONE = 3;     // nothing drawn

  // private fields
  private GameCanvas host;
  private String[] lines;   // may be single string or multiline array

  public int x, y;          // position and size of marquee frame
  public int width, height; //

  private int[] lineX;      // computed x of each line
  private int[] lineWidth;  // cached width of lines

  private int offset;       // scrolling offset
  private int speed;
  private int step;
  private int stepSize;
  private int scrollPos;

  private int ellipsisWidth;
  private int fontStyle;
  private int spacing;
  private int alignMode;

  private int frameCount;
  private int lineSpan;
  private int visibleLines;
  private int firstLine;
  private int baseY;

  private int ascent;
  private int gap;
  private int mode;
  private int overflow;
  private int pad;
  
  private boolean wrapAround;
  private boolean scrolling;
  private boolean forward;
  private boolean dirty;

  /**
   * Form and initialize MarqueeText engine
   */
  public MarqueeText(GameCanvas host) {
    this.host = host;
    scrolling = false;
  }

  /**
   *  Start scrolling text with specified alignment
   */
  public void startScrolling (String text, int x, int y, int width, int height,
                              int fontStyle, int spacing, int alignMode, int mode)
  { this.mode = mode;
    scrolling = true;
    forward = true;
    overflow = 0;
    gap = 8; // lines vertical gap
    initText (text, x, y, width, height, fontStyle, spacing, alignMode, false);
  }

  /**
   *  Setup text marquee (no autoupdate)
   */
  public void initText (String text, int x, int y, int width, int height, int fontStyle, int spacing, int alignMode, boolean wrapAround) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.fontStyle = fontStyle;
    this.spacing = spacing;
    this.alignMode = alignMode;
    this.wrapAround = wrapAround;
    setText (text);
  }

  /**
   *  Set marquee text
   */
  public void setText(String text) {
    // The line arrays are rebuilt below, and update and paint return at once while dirty is set.
    dirty = true;
    lines = null;
    lineX = null;
    lineWidth = null;
    // Without scrolling, the text stays one line that may pan sideways; with scrolling it is
    // wrapped to the frame width.
    if (!scrolling) {
      lines = new String[1];
      lines [0] = text;
      ellipsisWidth = host.measureText ("W", spacing, (fontStyle <= 4));
      step = 2;
      offset = 0;
      frameCount = 0;
    } else {
      forward = true;
      overflow = 0;
      scrollPos = 0;
      lines = host.wrapTextEscaped (text, width, fontStyle, spacing);
    }
    lineX = new int [lines.length];
    lineWidth = new int [lines.length];
    int index = 0;
    for (int i = 0; i < lines.length; i++) {
      String line = lines [i];
      int dotsWidth = host.measureText ("...", spacing, (fontStyle <= 4));
      // caching text width
      lineWidth[i] = host.measureText (line, spacing, (fontStyle < 8));
      // Only the non-scrolling line is cut with "..." here, and only to place it; lines and
      // lineWidth keep the full text and width.
      if (!scrolling && lineWidth [i] > width) {
        line = host.truncateText (line, 0, spacing, fontStyle, width - dotsWidth) + "...";
      }
      // alignMode 1 centers and 2 right-aligns, e.g. width 100 and a 60 pixel line give x + 20 and
      // x + 40.
      if (alignMode == 1)
        lineX [i] = x + ((width - host.measureText (line, spacing, (fontStyle < 8))) >> 1);
      else if (alignMode == 2)
        lineX [i] = x + (width - host.measureText (line, spacing, (fontStyle < 8)));
      else
        lineX [i] = x;
    }
    // calculate initial parameters
    if (scrolling) {
      // compute marquee parameters
      ascent = (fontStyle < 8) ? host.largeCharHeight : host.smallCharHeight;
      lineSpan = ascent + gap;
      firstLine = 0;
      // Lines fitting between two ascent margins, e.g. height 120, ascent 10, gap 8: (120 - 20) /
      // 18 = 5, capped at the line count.
      visibleLines = height - (ascent << 1);
      visibleLines /= lineSpan;
      visibleLines = (visibleLines >= lines.length) ? lines.length : visibleLines;
      stepSize = 2;
      // show all lines when only one would stay hidden
      if (visibleLines + 1 == lines.length) visibleLines = lines.length;
      // Centers the visible block, e.g. height 120, 5 lines of span 18: (120 - 90 + 8) >> 1 = 19,
      // so baseY = y + 19.
      baseY = y + ((height - visibleLines * lineSpan + gap) >> 1);
    }
    dirty = false;
  }

  /**
   *  Update marquee
   */
  public void update() {
    if (dirty) return;
    if (!scrolling) {
      // The single line only moves when wider than the frame, and only after SCROLL_DELAY frames;
      // frameCount is reset on each reversal, so both ends pause.
      if (lineWidth[0] > width && frameCount++ > SCROLL_DELAY) {
        offset -= step;
        // wrap around option
        if (wrapAround) {
          // Once the whole line has left on the left, it re-enters from the right edge.
          if (offset < -lineWidth [0]) offset = width;
        } else if ((step > 0 && offset < -(lineWidth [0] - width - ellipsisWidth))     // reverse at the end of scrolling
                || (step < 0 && offset > 0)) {                 // or at the start
          step = -step;                                        // change rolling direction
          frameCount = 0;
        }
      }
    } else
    switch (mode) {
      // Left or right scrolls back toward the first line, up or down toward the last; firstLine
      // stays within 0 and lines.length - visibleLines.
      case MODE_MANUAL : // scrolled by keys
        if (host.keyLeft || host.keyRight) {
          scrollPos -= stepSize;
          if (scrollPos < -lineSpan || firstLine == 0) {
            scrollPos = 0;
            firstLine--;
          }
          firstLine = (firstLine < 0) ? 0 : firstLine;
        } else
        if (host.keyUp || host.keyDown) {
          scrollPos += stepSize;
          if (scrollPos > lineSpan || firstLine + visibleLines == lines.length) {
            scrollPos = 0;
            firstLine++;
          }
          firstLine = (firstLine + visibleLines >= lines.length) ? lines.length - visibleLines : firstLine;
          firstLine = (firstLine < 0) ? 0 : firstLine;
        }
        break;
      case MODE_BOUNCE : // down and back up nonstop
        // Moves every second frame; a negative frameCount pauses, e.g. -SCROLL_DELAY leaves 13
        // idle frames before the next step.
        if (frameCount++ > 0) {
          frameCount = 0;
          if (forward) {
            scrollPos += stepSize;
            if (scrollPos > lineSpan || firstLine + visibleLines == lines.length) {
              scrollPos = 0;
              firstLine++;
            }
            if ((firstLine + visibleLines > lines.length)) { // bouncing
              firstLine = lines.length - visibleLines;
              forward = false;                             // allow change direction
              frameCount = -SCROLL_DELAY;                  // make pause
            }
            firstLine = (firstLine < 0) ? 0 : firstLine;
          } else {
            scrollPos -= stepSize;
            if (scrollPos < -lineSpan || firstLine == 0) {
              scrollPos = 0;
              firstLine--;
            }
            // bouncing
            if (firstLine < 0) {
              firstLine = 0;
              forward = true;
              frameCount = -SCROLL_DELAY;                  // make pause
            }
          }
        }
        break;
      // Scrolls to the last line, then counts overflow once per line step so paint drops lines off
      // the top; when visibleLines have gone, the return phase counts overflow back down to 0.
      case MODE_LOOP : // down nonstop
        if (forward) {
          scrollPos += stepSize;
          if (scrollPos > lineSpan) {
            scrollPos = 0;
            firstLine++;
            frameCount++;
          }
          // down and again to top
          if (firstLine + visibleLines >= lines.length) {
            firstLine = lines.length - visibleLines;
            if (scrollPos == 0 && frameCount > lines.length - visibleLines)
              overflow++;
            if (overflow >= visibleLines) {
              firstLine = -overflow;
              forward = false;
              frameCount = visibleLines + 1;
            }
          }
          firstLine = (firstLine < 0 && forward) ? 0 : firstLine;
        } else {
          // down and again nonstop from top
          scrollPos += stepSize;
          // wrapping text
          if (scrollPos > lineSpan) {
            scrollPos = 0;
            overflow--;
            firstLine++;
          }
          // stop wrapping
          if (overflow < 0) {
            overflow = 0;
            forward = true;
          }
        }
        break;
    }
  }

  /**
   *  Paint marquee
   */
  public void paint (Graphics graphics) {
    if (dirty) return;
    // assume not scrolling text
    String text = lines [0];
    int offsetX = 0;
    int spare = 0;
    if (!scrolling) {
      // process one line text
      if (lineWidth[0] > width) {
        // Width left for visible text after reserving room for the ellipsis, reduced by offset
        // while the line enters from the right.
        int textX = offset > 0 ? width - offset - ellipsisWidth : width - ellipsisWidth;
        offsetX = host.textOffset (lines [0], offset, spacing, fontStyle, textX);
        text = host.truncateText (lines [0], offset, spacing, fontStyle, textX);
      }
      // consider single line text here
      host.drawText (graphics, text, lineX [0] + offsetX, y, spacing, fontStyle, 0, 0);
      return;
    }

    switch (mode) {
      case MODE_MANUAL : // scrolled by keys
        // The up and down markers blink, shown in 4 of every 8 frames.
        if (firstLine > 0 || (scrollPos > 0 && firstLine == 0)) { // check if something on top
          if ((host.frameCounter & 7) > 3) // blinking
             host.drawText (graphics, "{", x + ((width - host.measureText ("{", spacing, (fontStyle <= 4))) >> 1), baseY - ascent, 0, fontStyle, 0, 0);
        }
        if (firstLine + visibleLines < lines.length || (firstLine + visibleLines == lines.length && scrollPos != 0)) {
          if ((host.frameCounter & 7) > 3) // blinking
            host.drawText (graphics, "}", x + ((width - host.measureText ("{", spacing, (fontStyle <= 4))) >> 1), baseY + visibleLines * lineSpan - gap, 0, fontStyle, 0, 0);
        }
        break;
      case MODE_BOUNCE :
        break;
      case MODE_LOOP : // wrapping lines
        // Loop mode draws its own rows and returns; manual and bounce fall through to the shared
        // line loop below, other modes draw nothing.
        for (int i = 0; i < visibleLines - overflow; i++) {
          spare = firstLine + overflow + i;
          host.drawText (graphics, lines[spare], lineX[spare],
                   baseY + i * lineSpan - scrollPos + (!forward ? overflow * lineSpan : 0) + ascent, spacing, fontStyle, 0, 0);
        }
        return;
      default:
        return;
    }
    // skip partly hidden lines
    int first = (scrollPos > 0) ? 1 : 0;
    int last = (scrollPos < 0) ? visibleLines - 1 : visibleLines;
    for (int i = first; i < last; i++) {
      int line = firstLine + i;
      host.drawText (graphics, lines[line], lineX[line], baseY + i * lineSpan - scrollPos, spacing, fontStyle, 0, 0);
    }
  }

}

import javax.microedition.lcdui.Graphics;

/**
 *  Offscreen image buffer
 */
public class PixelBuffer {

  public int        width;
  public int        height;
  public byte[]     pixels;
  public int[]      palette;
  public int[]      colors;
  public boolean    mutable;
  public boolean    transparent;
  public int        size;
  public int        depth;

  private BaseScreen owner;

  /**
   *  Immutable image constructor (8 bit indexed image)
   *  @param user : user's canvas object
   *  @param pixels : 8 bits per pixel values
   *  @param colors : 32 bits per pixel palette colors
   *  @param width : image width
   *  @param height : image height
   *  @param transparent : true if image is transparent
   *  @param depth : image depth value
   */
  public PixelBuffer (BaseScreen user, byte[] pixels, int[] colors, int width, int height, boolean transparent, int depth) {
    this.owner = user; this.pixels = pixels; this.colors = colors; this.width = width; this.height = height;
    this.depth = depth; mutable = false; this.transparent = transparent;
  }

  /**
   *  Image constructor (used to create and draw on offscreen)
   *  @param user : user's canvas object
   *  @param width : image width
   *  @param height : image height
   *  @param transparent : true if blits skip palette index 0 and drawing uses alpha
   */
  public PixelBuffer(BaseScreen user, int width, int height, boolean transparent) {
    owner = user;
    // size is fixed here; resize can never grow past it.
    size = width * height;
    palette = new int[size];
    for (int i = 0; i < size; i++) palette[i] = 0;
    this.width = width;
    this.height = height;
    mutable = true;
    this.transparent = transparent;
  }

  /**
   *  Reallocate buffer with new height or width specified
   *  @param width : image width
   *  @param height : image height
   */
  public void resize(int width, int height) {
    if (!mutable) return;
    // Shrinks height to fit the allocation, e.g. size 5000 and resize(200, 40) give height 25.
    if (width*height > size) height = size / width;
    this.width = width;
    this.height = height;
  }

  /**
   *  Fill image with transparent colors
   */
  public void clear() {
    if (!mutable) return;
    int count = width * height;
    // 0 has zero alpha, so a cleared transparent buffer shows nothing.
    for (int i = 0; i < count; i++) palette[i] = 0;
  }

  /**
   *  Blit rectangle with transform
   *  When transparent, palette index 0 in source is skipped
   *  @param source : source image
   *  @param x, y : destination coordinates
   *  @param width, height : size of output blit rectangle
   *  @param xsrc, ysrc : source image coordinates
   *  @param flip : 0 none, 1 vertical mirror, 2 horizontal mirror, 3 both
   */
  public void blitTransformed(PixelBuffer source, int x, int y, int width, int height, int xsrc, int ysrc, int flip) {
    if (!mutable) return;
    int srcline = source.width;
    // Clips against the destination first, then the source, moving both origins together so the
    // same pixels stay paired, e.g. x -5, width 20 give x 0, width 15, xsrc + 5. On a mirrored axis
    // the clipped pixels are at the other end of the source, so there the source origin moves on a
    // right or bottom clip instead.
    if (x < 0) {
      width += x;
      if ((flip & 2) == 0) xsrc -= x;
      x = 0;
    }
    if (y < 0) {
      height += y;
      if ((flip & 1) == 0) ysrc -= y;
      y = 0;
    }
    if (x + width >= this.width) {
      if ((flip & 2) != 0) xsrc += x + width - this.width;
      width -= x + width - this.width;
    }
    if (y + height >= this.height) {
      if ((flip & 1) != 0) ysrc += y + height - this.height;
      height -= y + height - this.height;
    }
    if (xsrc < 0) {
      x -= xsrc;
      width += xsrc;
      xsrc = 0;
    }
    if (ysrc < 0) {
      y -= ysrc;
      height += ysrc;
      ysrc = 0;
    }
    if (xsrc + width >= srcline)
      width -= xsrc + width - srcline;
    if (ysrc + height >= source.height)
      height -= ysrc + height - source.height;
    // A height of 0 or less needs no check, since ye is then not past ys and the row loops do
    // nothing.
    if (width <= 0)
      return;
    // Row start offsets: ys and ye bound the destination rows, yd is the first source row, e.g.
    // width 240, y 10 give ys 2400.
    int ys = this.width * y;
    int ye = this.width * (y + height);
    int yd = srcline * ysrc;
    int[] colorcache = source.colors;
    byte[] pixcache = source.pixels;

    // no transform
    if (flip == 0) {
      if (!transparent) {
        for (; ys < ye; ys += this.width, yd += srcline) {
          int xs = ys + x;
          int xe = xs + width;
          int xd = xsrc + yd;
          for (; xs < xe; xs++) {
            // Java bytes are signed; masking yields a color index from 0 to 255.
            int rgb = pixcache[xd++] & 0xff;
            palette[xs] = colorcache[rgb];
          }
        }
      } else {
        for (; ys < ye; ys += this.width, yd += srcline) {
          int xs = ys + x;
          int xe = xs + width;
          int xd = xsrc + yd;
          for (; xs < xe; xs++) {
            int rgb = pixcache[xd++] & 0xff;
            // Transparency is this buffer's flag, not the source's: index 0 leaves the destination
            // pixel as it was.
            if (rgb != 0)
              palette[xs] = colorcache[rgb];
          }
        }
      }
      return;
    }

    // horizontal mirror
    if (flip == 2) {
      if (!transparent) {
        for (; ys < ye; ys += this.width, yd += srcline) {
          int xs = ys + x;
          int xe = xs + width;
          // Starts one past the source row end and pre-decrements, reading each row right to left.
          int xd = xsrc + yd + width;
          for (; xs < xe;) {
            int rgb = pixcache[--xd] & 0xff;
            palette[xs++] = colorcache[rgb];
          }
        }
      } else {
        for (; ys < ye; ys += this.width, yd += srcline) {
          int xs = ys + x;
          int xe = xs + width;
          int xd = xsrc + yd + width;
          for (; xs < xe; xs++) {
            int rgb = pixcache[--xd] & 0xff;
            if (rgb != 0)
              palette[xs] = colorcache[rgb];
          }
        }
      }
      return;
    }
    // vertical mirror
    if (flip == 1) {
      if (!transparent) {
        for (; ye > ys;) {
          // Destination rows are filled bottom up while source rows are read top down.
          ye -= this.width;
          int xs = ye + x;
          int xe = xs + width;
          int xd = xsrc + yd;
          for (; xs < xe;) {
            int rgb = pixcache[xd++] & 0xff;
            palette[xs++] = colorcache[rgb];
          }
          yd += srcline;
        }
      } else {
        for (; ye > ys;) {
          ye -= this.width;
          int xs = ye + x;
          int xe = xs + width;
          int xd = xsrc + yd;
          for (; xs < xe; xs++) {
            int rgb = pixcache[xd++] & 0xff;
            if (rgb != 0)
              palette[xs] = colorcache[rgb];
          }
          yd += srcline;
        }
      }
      return;
    }
    // both mirrors (180 rotation)
    if (flip == 3) {
      if (!transparent) {
        for (; ye > ys;) {
          ye -= this.width;
          int xs = ye + x;
          int xe = xs + width;
          int xd = xsrc + yd + width;
          for (; xs < xe;) {
            int rgb = pixcache[--xd] & 0xff;
            palette[xs++] = colorcache[rgb];
          }
          yd += srcline;
        }
      } else {
        for (; ye > ys;) {
          ye -= this.width;
          int xs = ye + x;
          int xe = xs + width;
          int xd = xsrc + yd + width;
          for (; xs < xe; xs++) {
            int rgb = pixcache[--xd] & 0xff;
            if (rgb != 0)
              palette[xs] = colorcache[rgb];
          }
          yd += srcline;
        }
      }
      return;
    }
  }

  /**
   *  Blit rectangle without transform
   *  @param source : source image
   *  @param x, y : destination coordinates
   *  @param width, height : size of output blit rectangle
   *  @param xsrc, ysrc : source image coordinates
   */
  public void blitMasked(PixelBuffer source, int x, int y, int width, int height, int xsrc, int ysrc) {
    if (!mutable) return;
    int srcline = source.width;
    if (x < 0) {
      width += x;
      xsrc -= x;
      x = 0;
    }
    if (y < 0) {
      height += y;
      ysrc -= y;
      y = 0;
    }
    if (x + width >= this.width)
      width -= x + width - this.width;
    if (y + height >= this.height)
      height -= y + height - this.height;
    if (xsrc < 0) {
      x -= xsrc;
      width += xsrc;
      xsrc = 0;
    }
    if (ysrc < 0) {
      y -= ysrc;
      height += ysrc;
      ysrc = 0;
    }
    if (xsrc + width >= srcline)
      width -= xsrc + width - srcline;
    if (ysrc + height >= source.height)
      height -= ysrc + height - source.height;
    if (width <= 0)
      return;
    int ys = this.width * y;
    int ye = this.width * (y + height);
    int yd = srcline * ysrc;
    int[] colorcache = source.colors;
    byte[] pixcache = source.pixels;

    if (!transparent) {
      for (; ys < ye; ys += this.width, yd += srcline) {
        int xs = ys + x;
        int xe = xs + width;
        int xd = xsrc + yd;
        for (; xs < xe;) {
          int rgb = pixcache[xd++] & 0xff;
          palette[xs++] = colorcache[rgb];
        }
      }
      return;
    }
    // else transparent output
    for (; ys < ye; ys += this.width, yd += srcline) {
      int xs = ys + x;
      int xe = xs + width;
      int xd = xsrc + yd;
      for (; xs < xe; xs++) {
        int rgb = pixcache[xd++] & 0xff;
        if (rgb != 0)
          palette[xs] = colorcache[rgb];
      }
    }
  }

  /**
   *  Draw image on Graphics at specified location
   *  @param g : destination Graphics
   *  @param x, y : screen coordinates (left and top edge of draw area)
   */
  public void drawAt(Graphics g, int x, int y) {
    if (!mutable) return;
    // Nothing shows when the buffer lies wholly left of or above the screen.
    if (x + width <= 0 || y + height <= 0) return;

    int width = this.width;
    int height = this.height;
    int source = 0;
    if (x < 0) {
      source = -x;
      width += x;
      x = 0;
    }
    if (y < 0) {
      // Skips clipped columns and rows, e.g. x -3, y -2, width 100 give source 3 + 200 = 203.
      source += -y * this.width;
      height += y;
      y = 0;
    }
    if (x + width >= owner.screenWidth)
      width = owner.screenWidth - x;
    if (y + height >= owner.screenHeight)
      height = owner.screenHeight - y;
    if (width > 0 && height > 0) {
      g.setClip(x, y, this.width, this.height);
      // The scan length stays the full buffer width so each row starts at the right pixel; alpha
      // is used only for transparent buffers.
      g.drawRGB(palette, source, this.width, x, y, width, height, transparent);
    }
  }

  /**
   * Draw image with left-top corner set to (0,0)
   * @param g : destination Graphics
   */
  public void draw(Graphics g) {
    drawAt(g, 0, 0);
  }
}

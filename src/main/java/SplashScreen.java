import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash picture: a w x h cell of image at (x, y). An image holding more than one cell stacks
 * them downwards, and the shown cell advances with frame through the first frames cells.
 */
public class SplashScreen {

  public Image image;
  public int frame;
  private int x, y, width, height, frames;
  private boolean playing;

  public SplashScreen(Image image, int x, int y, int width, int height, int frames) {
    this.image = image;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.frames = frames;
  }

  public void setPlaying(boolean playing) {
    this.playing = playing;
  }

  public void nextFrame() {
    if (playing) frame++;
  }

  public void paint(Graphics g, int px, int py) {
    if (image == null) return;
    int cells = Math.min(frames, image.getHeight() / height);
    int cell = cells > 1 ? frame % cells : 0;
    g.setClip(px, py, width, height);
    g.drawImage(image, px - x, py - y - cell * height, Graphics.LEFT | Graphics.TOP);
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}

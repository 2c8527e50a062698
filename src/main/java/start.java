/*
 * MIDlet entry point that attaches a GameCanvas, starts or resumes its game, and releases its
 * resources on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

   GameCanvas canvas = new GameCanvas();

   public start() {
      canvas.attach(this);
   }

   public void startApp() {
      // An unstarted canvas means a first launch, which ends at once if the canvas already asked
      // to quit.
      if (!canvas.started) {
         canvas.attach(this);
         if (canvas.quitRequested)
            notifyDestroyed();
         else {
            canvas.startGame (true);
         }
      } else // method called on resumes
         canvas.startGame (false);
   }

   public void pauseApp() { }

   public void destroyApp(boolean unconditional) {
      canvas.releaseResources();
   }

}

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A music track (MIDI) played through javax.microedition.media. Like WavPlayer, errors are
 * ignored: a phone without music just stays silent.
 */
public class AnimationTrack {

  private BaseScreen engine;
  private byte[] data;
  private Player player;

  public AnimationTrack(BaseScreen engine, byte[] data) {
    this.engine = engine;
    this.data = data;
  }

  /** Plays loops times, -1 for ever. */
  public void play(int loops) {
    try {
      player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
      try { player.realize(); } catch (Exception e) {}
      try { player.prefetch(); } catch (Exception e) {}
      player.setLoopCount(loops);
      player.start();
      engine.music = this;
    } catch (Exception e) {}
  }

  public void stop() {
    try { player.stop(); } catch (Exception e) {}
    try { player.close(); } catch (Exception e) {}
    player = null;
    if (engine.music == this) engine.music = null;
  }
}

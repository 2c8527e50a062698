/*
 * Plays WAV bytes held in memory through the MIDP media API. The bytes come from engine.loadSound
 * or straight from the caller; play stops the engine's current clip, builds a fresh Player over a
 * ByteArrayInputStream, starts it and records itself in engine.current, while stop clears that
 * record and closes the player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class WavPlayer {

  protected Player     player;
  private BaseScreen engine;
  private byte[]     data;

  // constructs a WavPlayer from resource name
  protected WavPlayer(BaseScreen engine, String name, int reserved) {
    this.engine = engine;
    data = engine.loadSound (name).data;
    player = null;
  }

  // constructs a WavPlayer from raw wav data
  public WavPlayer(BaseScreen engine, byte[] data) {
    this.data = data;
    this.engine = engine;
    player = null;
  }

  public void play() {
    try {
      if (engine.current != null)    // stop current wav if present
        engine.current.stop();
      player = Manager.createPlayer (new ByteArrayInputStream (data, 0, data.length), "audio/x-wav");
      
      // Failures in realize and prefetch are swallowed so start is still tried; a failure in
      // createPlayer or start reaches the outer catch, which calls stop.
      try { player.realize (); } catch (Exception e) {} // play sound, ignoring any errors
      try { player.prefetch (); } catch (Exception e) {}
      player.start ();
      engine.current = this;                    
    }
    catch (Exception e) { stop(); }
  }

  public void stop() {
    // Each step has its own try, so close still runs if stop throws, such as when player is null
    // after a failed createPlayer.
    try { player.stop (); engine.current = null; } catch (Exception e) {}
    try { player.close (); engine.current = null; } catch (Exception e) {}
    player = null;
  }
}

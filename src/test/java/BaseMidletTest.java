import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import cylalio.mobile.nokia.n60m2.BaseMidlet;

/** The device layer: key codes, presses per frame and sound without an audio device. */
public class BaseMidletTest {
  /** A device layer whose update notes the keys pressed in each frame. */
  static class Keys extends BaseMidlet {
    String seen;
    int pressDuring;

    Keys(MIDlet parent) {
      super(parent);
    }

    public void update() {
      seen = "";
      if (pressDuring != 0)
        keyPressed(pressDuring); // as the platform's thread may, while the game updates
      pressDuring = 0;
      for (int i = 0; i < 19; i++)
        seen += isKeyPressed(i) ? " " + i : "";
      seen += anyKeyPressed() ? "" : " none";
    }

    public int getInitialState() {
      return 0;
    }

    public void init() {
    }

    public void tick() {
    }

    public void paintLoading(Graphics g) {
    }

    public void pause() {
    }

    public void onExit() {
    }

    protected void paint(Graphics g) {
    }
  }

  private final Play play = new Play();
  private final Keys keys = new Keys(play.midlet);

  // Each phone key code reaches the game as its index, held while down; others as nothing.
  @Test
  public void keyCodesMapToIndices() {
    int[] codes = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', Play.STAR, Play.POUND,
        Play.UP, Play.DOWN, Play.LEFT, Play.RIGHT, Play.FIRE, Play.SOFT_LEFT, Play.SOFT_RIGHT };
    for (int i = 0; i < codes.length; i++) {
      play.hold(codes[i]);
      for (int k = 0; k < 19; k++)
        assertEquals("code " + codes[i], k == i ? 1 : 0, BaseMidlet.getKeyState(k));
      play.release(codes[i]);
      assertEquals(0, BaseMidlet.getKeyState(i));
      keys.frame();
      assertEquals(" " + i, keys.seen);
    }
    play.hold('a');
    play.release('a');
    keys.frame();
    assertEquals(" none", keys.seen);
  }

  // A press counts in the next frame only, even if released before it or made during a frame;
  // holding is a state.
  @Test
  public void pressCountsForOneFrame() {
    play.hold(Play.FIRE);
    assertFalse(BaseMidlet.isKeyPressed(16));
    keys.frame();
    assertEquals(" 16", keys.seen);
    assertFalse(BaseMidlet.isKeyPressed(16));
    keys.frame();
    assertEquals(" none", keys.seen);
    assertEquals(1, BaseMidlet.getKeyState(16));
    play.release(Play.FIRE);
    assertEquals(0, BaseMidlet.getKeyState(16));
    play.hold('5');
    play.release('5');
    play.hold(Play.LEFT);
    keys.frame();
    assertEquals(" 5 14", keys.seen);
    play.release(Play.LEFT);
    keys.pressDuring = '7';
    keys.frame();
    assertEquals(" none", keys.seen);
    keys.frame();
    assertEquals(" 7", keys.seen);
    play.release('7');
  }

  // Without an audio device no sound call throws; sound off stops the music.
  @Test
  public void soundCallsAreSafeAndOffStopsMusic() {
    BaseMidlet screen = play.screen;
    screen.playMusic(2);
    assertEquals(2, Play.read(BaseMidlet.class, screen, "music"));
    screen.playSound(9);
    screen.playSound(99);
    screen.stopMusic();
    assertEquals(-1, Play.read(BaseMidlet.class, screen, "music"));
    screen.playMusic(0);
    screen.setSoundEnabled(false);
    assertEquals(-1, Play.read(BaseMidlet.class, screen, "music"));
    assertFalse(screen.isSoundEnabled());
    screen.playSound(8);
    screen.setSoundEnabled(true);
    keys.loadSounds(new String[] { "/snd/none", "/snd/win" });
    keys.playMusic(0);
    keys.playSound(1);
    keys.onDestroy();
  }
}

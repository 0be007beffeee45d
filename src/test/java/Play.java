import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import cylalio.mobile.nokia.n60m2.BaseMidlet;

/**
 * Hosts GameMidlet in MicroEmulator without a display and plays it frame by frame, as the game
 * thread does, with the key codes a phone sends.
 */
public class Play {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7, POUND = '#', STAR = '*';

  /** The MIDlet MicroEmulator starts; the game under test is made beside it. */
  public static class Host extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
  }

  private static boolean hosted;
  public final GameMidlet midlet;
  public final GameScreen screen;
  private final Graphics g = Image.createImage(176, 208).getGraphics();

  static {
    if (!hosted) {
      Headless.main(new String[] { "--appclassloader", "system", "Play$Host" });
      hosted = true;
    }
  }

  /** A new GameMidlet, initialised as the game thread does first, at its main menu. */
  public Play() {
    midlet = new GameMidlet();
    screen = midlet.canvas;
    screen.init();
  }

  /** Forgets the records a game before has kept. */
  public static void clearRecords() throws Exception {
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++)
      RecordStore.deleteRecordStore(names[i]);
  }

  public void frames(int n) {
    for (int i = 0; i < n; i++) {
      screen.frame();
      screen.paint(g);
    }
  }

  /** Presses and releases a key, then plays one frame. */
  public void press(int keyCode) {
    hold(keyCode);
    release(keyCode);
    frames(1);
  }

  /** The key callbacks the platform calls on the current canvas, here without its event queue. */
  public void hold(int keyCode) {
    key("keyPressed", keyCode);
  }

  public void release(int keyCode) {
    key("keyReleased", keyCode);
  }

  private void key(String callback, int keyCode) {
    try {
      Method m = BaseMidlet.class.getDeclaredMethod(callback, int.class);
      m.setAccessible(true);
      m.invoke(screen, keyCode);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static int state() {
    return BaseMidlet.state;
  }

  /** Plays frames until the state is reached; false if it is not within max frames. */
  public boolean until(int state, int max) {
    for (int i = 0; i < max && state() != state; i++)
      frames(1);
    return state() == state;
  }

  /** From the menu: a new game through loading, intro (skipped) and loading to play. */
  public void newGame() {
    press(FIRE);
    until(6, 200);
    frames(12);
    press(FIRE);
    until(5, 200);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(String field) {
    return (T) read(GameScreen.class, screen, field);
  }

  public void set(String field, Object value) {
    try {
      Field f = GameScreen.class.getDeclaredField(field);
      f.setAccessible(true);
      f.set(screen, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Calls the game's method of that name, as its own code does. */
  public Object call(String method, Object... args) {
    for (Method m : GameScreen.class.getDeclaredMethods())
      if (m.getName().equals(method))
        try {
          m.setAccessible(true);
          return m.invoke(screen, args);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    throw new IllegalArgumentException(method);
  }

  public static Object read(Class<?> type, Object owner, String field) {
    try {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public short[] player() {
    return get("player");
  }
}

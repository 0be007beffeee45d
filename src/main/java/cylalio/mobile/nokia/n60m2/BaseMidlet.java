package cylalio.mobile.nokia.n60m2;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The device layer: a full-screen MIDP 2 Canvas that runs the game loop on its own thread, turns
 * key codes into the game's key indices and plays the sounds. The game implements the hooks.
 */
public abstract class BaseMidlet extends Canvas implements Runnable {
  public static int state;
  private static BaseMidlet instance;
  private static Thread thread;
  private static volatile boolean running;
  // Key indices: 0..9 number keys, 10 star, 11 pound, 12 up, 13 down, 14 left, 15 right, 16 fire,
  // 17 left soft key, 18 right soft key. Presses arrive in incoming and count from the next frame.
  private static final boolean[] incoming = new boolean[19];
  private static final boolean[] pressed = new boolean[19];
  private static final int[] held = new int[19];
  private MIDlet parent;
  private Player[] players = new Player[0];
  private int music = -1;
  private boolean soundEnabled = true;
  private int frameInterval = 100;
  private Canvas loader;

  public BaseMidlet(MIDlet parent) {
    this.parent = parent;
    instance = this;
    running = true;
    state = getInitialState();
    setFullScreenMode(true);
  }

  public abstract int getInitialState();

  public abstract void init();

  public abstract void update();

  public abstract void tick();

  public abstract void paintLoading(Graphics g);

  public abstract void pause();

  public abstract void onExit();

  public static void onStart() {
    // A resume calls this again and must not start a second loop.
    if (thread == null) {
      thread = new Thread(instance);
      thread.start();
    }
  }

  public void run() {
    init();
    while (running) {
      long start = System.currentTimeMillis();
      try {
        frame();
      } catch (Exception e) {
        e.printStackTrace();
      }
      long wait = frameInterval - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * One frame: the game's update and tick, a repaint that is drawn before the next frame, and then
   * the presses of this frame are forgotten.
   */
  public final void frame() {
    synchronized (incoming) {
      for (int i = 0; i < incoming.length; i++) {
        pressed[i] |= incoming[i];
        incoming[i] = false;
      }
    }
    update();
    // After exitApp the MIDlet is gone, and with it the display that would service a repaint.
    if (!running)
      return;
    tick();
    repaint();
    serviceRepaints();
    clearKeys();
  }

  public void onDestroy() {
    onExit();
    running = false;
    stopSounds();
  }

  public static void exitApp() {
    running = false;
    instance.stopSounds();
    instance.parent.notifyDestroyed();
  }

  protected void hideNotify() {
    pause();
  }

  protected void keyPressed(int keyCode) {
    int i = keyIndex(keyCode);
    if (i >= 0) {
      synchronized (incoming) {
        incoming[i] = true;
      }
      held[i] = 1;
    }
  }

  /**
   * A repeat counts as a press: MicroEmulator releases * and # under the unshifted key's code, so
   * their next press arrives as a repeat.
   */
  protected void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  protected void keyReleased(int keyCode) {
    int i = keyIndex(keyCode);
    if (i >= 0)
      held[i] = 0;
  }

  private int keyIndex(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      return keyCode - KEY_NUM0;
    if (keyCode == KEY_STAR)
      return 10;
    if (keyCode == KEY_POUND)
      return 11;
    if (keyCode == -6)
      return 17;
    if (keyCode == -7)
      return 18;
    int action;
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return -1;
    }
    if (action == UP)
      return 12;
    if (action == DOWN)
      return 13;
    if (action == LEFT)
      return 14;
    if (action == RIGHT)
      return 15;
    if (action == FIRE)
      return 16;
    return -1;
  }

  public static boolean isKeyPressed(int i) {
    return pressed[i];
  }

  public static int getKeyState(int i) {
    return held[i];
  }

  public static boolean anyKeyPressed() {
    for (int i = 0; i < pressed.length; i++)
      if (pressed[i])
        return true;
    return false;
  }

  public static void clearKeys() {
    for (int i = 0; i < pressed.length; i++)
      pressed[i] = false;
  }

  /**
   * One player a path, each a MIDI file at path + ".mid"; a sound that can't be made stays null
   * and is skipped.
   */
  public void loadSounds(String[] paths) {
    players = new Player[paths.length];
    for (int i = 0; i < paths.length; i++) {
      try {
        InputStream in = getClass().getResourceAsStream(paths[i] + ".mid");
        players[i] = Manager.createPlayer(in, "audio/midi");
        players[i].realize();
      } catch (Exception e) {
        players[i] = null;
      }
    }
  }

  public void playMusic(int i) {
    stopMusic();
    music = i;
    start(i, -1);
  }

  public void stopMusic() {
    if (music >= 0)
      stop(music);
    music = -1;
  }

  public void playSound(int i) {
    stop(i);
    start(i, 1);
  }

  private void start(int i, int loops) {
    if (!soundEnabled || i >= players.length || players[i] == null)
      return;
    try {
      players[i].setLoopCount(loops);
      players[i].start();
    } catch (Exception e) {
    }
  }

  private void stop(int i) {
    if (i >= players.length || players[i] == null)
      return;
    try {
      players[i].stop();
      players[i].setMediaTime(0);
    } catch (Exception e) {
    }
  }

  private void stopSounds() {
    for (int i = 0; i < players.length; i++)
      stop(i);
    music = -1;
  }

  public void setSoundEnabled(boolean on) {
    if (!on)
      stopMusic();
    soundEnabled = on;
  }

  public boolean isSoundEnabled() {
    return soundEnabled;
  }

  public void setFrameInterval(int ms) {
    frameInterval = ms;
  }

  public void setDisplayMode(int mode) {
    // Mode 0 is the full screen the game draws its 176 x 208 for.
    setFullScreenMode(mode == 0);
  }

  /**
   * While loading, a canvas of this layer's own is shown, and its paint is the game's
   * paintLoading.
   */
  public void setLoading(boolean on) {
    Display display = Display.getDisplay(parent);
    if (!on) {
      display.setCurrent(this);
      return;
    }
    if (loader == null) {
      loader = new Canvas() {
        protected void paint(Graphics g) {
          paintLoading(g);
        }
      };
      loader.setFullScreenMode(true);
    }
    display.setCurrent(loader);
    loader.repaint();
    loader.serviceRepaints();
  }

  public void drawImage(Graphics g, Image media, int xp, int yp, int x, int y,
      int w, int h, int flip) {
    if (media == null)
      return;
    // flip: 1 mirrors left to right, 2 top to bottom, 3 both.
    int transform = Sprite.TRANS_NONE;
    if (flip == 1)
      transform = Sprite.TRANS_MIRROR;
    else if (flip == 2)
      transform = Sprite.TRANS_MIRROR_ROT180;
    else if (flip == 3)
      transform = Sprite.TRANS_ROT180;
    g.drawRegion(media, x, y, w, h, transform, xp, yp, Graphics.TOP | Graphics.LEFT);
  }
}

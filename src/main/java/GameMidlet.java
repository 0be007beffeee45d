/*
 * Starts the game by building a GameScreen and making it the current display. startApp forwards to
 * BaseMidlet.onStart, destroyApp forwards to the screen's onDestroy, and pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import cylalio.mobile.nokia.n60m2.BaseMidlet;

public class GameMidlet extends MIDlet {
  GameScreen canvas;

  public GameMidlet() {
    canvas = new GameScreen(this);
    Display.getDisplay(this).setCurrent(canvas);
  }

  @Override
  protected final void pauseApp() {
  }

  @Override
  protected final void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {
    canvas.onDestroy();
  }

  @Override
  protected final void startApp() throws MIDletStateChangeException {
    BaseMidlet.onStart();
  }
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

import cylalio.mobile.nokia.n60m2.BaseMidlet;

/** Job 1: the platform starts the MIDlet and the game thread builds the menu. */
public class StartTest {
  @Test
  public void startShowsLoadingThenMenuWithMusic() throws Exception {
    Headless.main(new String[] { "--appclassloader", "system", "Play$Host" });
    GameMidlet midlet = new GameMidlet();
    assertEquals(-1, BaseMidlet.state);
    midlet.startApp();
    midlet.startApp(); // a resume starts no second loop
    for (int i = 0; i < 100 && BaseMidlet.state != 1; i++)
      Thread.sleep(50);
    assertEquals(1, BaseMidlet.state);
    assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
    short[] cursor = (short[]) Play.read(GameScreen.class, midlet.canvas, "cursorFrame");
    assertEquals("cursor on new game", 1, cursor[4]);
    assertEquals("menu music", 0, Play.read(BaseMidlet.class, midlet.canvas, "music"));
    // The loading screen: white with the loading text in the middle.
    Image image = Image.createImage(176, 208);
    midlet.canvas.paintLoading(image.getGraphics());
    int[] row = new int[176];
    image.getRGB(row, 0, 176, 0, 100, 176, 1);
    boolean text = false;
    for (int i = 0; i < row.length; i++)
      text |= (row[i] & 0xffffff) != 0xffffff;
    assertTrue(text);
    midlet.destroyApp(true);
  }
}

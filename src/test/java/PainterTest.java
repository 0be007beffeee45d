import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import cylalio.mobile.Renderer;

/** Painter on the shipped /res/game.jAni: playing, drawing and the image cache. */
public class PainterTest {
  /** Logs each callback as a line; an image by its colour, checking the sprite passed. */
  static class Log implements Renderer {
    String text = "";
    short[] sprite;

    public boolean readData(DataInputStream is) {
      return true;
    }

    public void drawCustom(Graphics g, short[] s, int x, int y, int dx, int dy, int type) {
      add(s, "custom", x, y, dx, dy, type);
    }

    public void drawBar(Graphics g, short[] s, int x, int width, int type) {
      add(s, "bar", x, width, type);
    }

    public void drawText(Graphics g, int group, int x, int y, int dx, int dy, int w, int h,
        int face, int style, int size, int colour, int anchor, int id) {
      add(sprite, "text " + Integer.toHexString(colour), group, x, y, dx, dy, w, h, face, style,
          size, anchor, id);
    }

    public void drawImage(Graphics g, Image m, int xp, int yp, int x, int y, int w, int h,
        int flip) {
      add(sprite, "img " + Integer.toHexString(pixel(m, 0, 0)), xp, yp, x, y, w, h, flip);
    }

    private void add(short[] s, String line, int... v) {
      assertSame(sprite, s);
      for (int i = 0; i < v.length; i++)
        line += " " + v[i];
      text += line + "\n";
    }
  }

  private final Play play = new Play();
  private final Log log = new Log();
  private final Painter painter = painter(log);
  private final Graphics g = Image.createImage(176, 208).getGraphics();

  private static Painter painter(Renderer r) {
    Painter p = new Painter(r);
    p.loadAnimation("/res/game.jAni");
    return p;
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  // The frames a sprite shows on n ticks, "." once it is done.
  private String run(short[] s, int n) {
    String shown = "";
    for (int i = 0; i < n; i++) {
      shown += Painter.isAnimationDone(s) ? "." : "" + s[5];
      painter.drawSprite(g, s, 0, 0, false, false);
    }
    return shown;
  }

  private short[] sprite(int set, int anim, int mode, int first, int last, int loops) {
    return painter.createSprite(0, 0, set, anim, mode, first, last, loops);
  }

  // Mode 1 once (each frame its ticks), 2 counted and endless loops, -1 backwards; ranges.
  @Test
  public void modesPlayTheirFrames() {
    assertEquals("0000011111..", run(sprite(1, 1, 1, 0, -1, 0), 12));
    assertEquals("123123123..", run(sprite(10, 6, 2, 1, 3, 3), 11));
    String forever = run(sprite(10, 6, 2, 0, -1, 0), 600);
    assertEquals(100, forever.split("012345", -1).length - 1);
    assertEquals("5432..", run(sprite(10, 6, -1, 2, -1, 0), 6));
    assertEquals("45..", run(sprite(10, 6, 1, 4, 99, 0), 4));
  }

  // A frozen sprite is drawn but keeps its frame, ticks and counters.
  @Test
  public void frozenSpriteDoesNotAdvance() {
    short[] s = painter.createSprite(5, 7, 1, 1, 1, 0, -1, 0);
    run(s, 6);
    short[] before = s.clone();
    log.sprite = s;
    for (int i = 0; i < 3; i++)
      painter.drawSprite(g, s, 0, 0, true, true);
    assertArrayEquals(before, s);
    String line = "img ffd040 51 48 0 0 84 14 0\n";
    assertEquals(line + line + line, log.text);
  }

  // Parts go to their callbacks with the frame's offsets; boxes and values are not drawn.
  @Test
  public void partsGoToTheirCallbacks() {
    short[] s = new short[16];
    log.sprite = s;
    painter.drawFrame(g, s, 10, 20, 30, 2, 0);
    assertEquals("img 102050 10 20 0 0 176 208 0\nimg 202040 46 168 0 0 104 9 0\n"
        + "bar 48 100 7\ncustom 10 20 88 130 21\n", log.text);
    log.text = "";
    painter.drawFrame(g, s, 1, 2, 32, 0, 0);
    assertEquals("img 303060 9 38 0 0 160 150 0\ntext ffff00 5 1 2 16 44 100 136 0 0 16 20 61\n"
        + "text ffffff 5 1 2 16 44 100 136 0 0 16 20 60\ncustom 1 2 120 48 100\n", log.text);
    log.text = "";
    painter.drawFrame(g, s, 50, 100, 9, 0, 0); // foot and body boxes, then the image
    painter.drawFrameAt(g, s, 50, 100, 9, 0, 0, 1); // mirrored
    painter.drawFrame(g, s, 0, 0, 0, 0, 0); // values only
    assertEquals("img 2050d0 40 60 0 0 20 40 0\nimg 2050d0 40 60 0 0 20 40 1\n", log.text);
  }

  // setClip limits every later draw, whatever clip the Graphics had.
  @Test
  public void clipLimitsLaterDraws() {
    Painter p = painter(play.screen);
    Image image = Image.createImage(176, 208);
    Graphics ig = image.getGraphics();
    p.setClip(100, 100, 20, 20);
    p.drawFrame(ig, null, 0, 0, 1, 0, 0);
    assertEquals(0x102050, pixel(image, 110, 110));
    assertEquals(0xffffff, pixel(image, 90, 110));
    ig.setClip(0, 0, 1, 1);
    p.setClip(0, 0, 176, 208);
    p.drawFrame(ig, null, 0, 0, 1, 0, 0);
    assertEquals(0x102050, pixel(image, 20, 200));
  }

  // Frame ids, part ranges and last frames agree, also past the first 256 frames.
  @Test
  public void frameTablesAgree() {
    assertEquals(36, painter.getLastFrame(9, 16));
    assertEquals(-1, painter.getLastFrame(9, 99));
    short[] s = sprite(9, 16, 1, 10, -1, 0);
    run(s, 2);
    assertEquals(12, painter.getFrameIndex(s, s[7]));
    assertEquals(5, painter.boxEnd[s[7]] - painter.boxStart[s[7]]);
    for (int i = 0; i < 6; i++)
      assertSame(painter.boxes[painter.boxStart[s[7]] + i], painter.getPart(9, 16, 12, i));
    assertArrayEquals(new short[] { 1, 1, -20, -20 }, painter.getPart(9, 16, 12, 4));
    assertNull(painter.getPart(9, 16, 12, 6));
    assertNull(painter.getPart(9, 16, 37, 0));
    short[] chain = sprite(19, 2, 1, 0, -1, 0);
    assertTrue(chain[7] > 256);
    assertEquals(0, painter.getFrameIndex(chain, chain[7]));
    assertArrayEquals(new short[] { 0, 14, 0, -8, 0, 0, 12, 4, 0 }, painter.getPart(19, 2, 0, 0));
  }

  // With a cache, image i is its entry i of {int length, PNG}; without one, the named file.
  @Test
  public void imagesComeFromTheCache() throws Exception {
    String[] names = (String[]) Play.read(Painter.class, painter, "imageNames");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream cache = new DataOutputStream(bytes);
    for (int i = names.length - 1; i >= 0; i--) { // in reverse
      InputStream in = getClass().getResourceAsStream(names[i]);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      for (int b; (b = in.read()) != -1;)
        png.write(b);
      cache.writeInt(png.size());
      png.writeTo(cache);
    }
    painter.drawFrame(g, null, 0, 0, 1, 0, 0);
    painter.setImageCache(bytes.toByteArray());
    painter.drawFrame(g, null, 0, 0, 1, 0, 0);
    painter.setImageCache(null);
    painter.drawFrame(g, null, 0, 0, 1, 0, 0);
    String[] lines = log.text.split("\n");
    assertTrue(lines[0].startsWith("img 102050 0 0 "));
    assertTrue(lines[8].startsWith("img d02020 0 0 ")); // image 27 is entry 7
    assertTrue(lines[9].startsWith("img e070b0 48 42 ")); // image 23 is entry 11
    assertTrue(lines[16].startsWith("img 102050 0 0 "));
  }
}

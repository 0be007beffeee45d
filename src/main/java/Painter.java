import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cylalio.game.gmm.direct.TileMap;
import cylalio.mobile.Renderer;

/**
 * The sprite engine: animations of frames of parts, read from a .jAni file, and the sprites that
 * play them. Format (DataInputStream): a short image count and the image resource names (UTF);
 * a short set count, and per set a short animation count, per animation a short frame count, per
 * frame its duration in ticks, a short part count and the parts, each a short attribute count and
 * the attributes; last a short table count, and per table a short line count and the lines (UTF).
 * Attribute 0 of a part is its kind: 0 image {1 image, 2 x, 3 y, 4 source x, 5 source y, 6 w, 7 h,
 * 8 flip}, 1 custom {1 type, 2 x, 3 y}, 2 bar {1 type, 2 x, 3 y, 6 w}, 3 text {1 group, 2 x, 3 y,
 * 4 face, 5 style, 6 w, 7 h, 8 size, 9 and 10 the colour's high and low half, 11 anchor, 12 id},
 * 17 box {1 x, 2 y, 3 w, 4 h}; boxes and parts of any other kind (plain values) are not drawn.
 */
public class Painter {
  // Sprite slots: [1] x, [2] y, [3] set, [4] animation, [5] frame in the animation, [6] ticks on
  // that frame, [7] frame id, [8] first frame, [9] last frame, [10] loops left, [11] stays 0,
  // [12] mode, [13] frames since the animation (re)started, [14] done.
  public String[][] texts;
  public short[] boxStart;
  public short[] boxEnd;
  public short[][] boxes;
  private Renderer r;
  private String[] imageNames;
  private Image[] images;
  private byte[] cache;
  private short[][] firstFrame;
  private short[][] frameCount;
  private short[] frameTime;
  private int clipX = 0;
  private int clipY = 0;
  private int clipW = 176;
  private int clipH = 208;

  public Painter(Renderer r) {
    this.r = r;
  }

  public void loadAnimation(String path) {
    DataInputStream d = new DataInputStream(getClass().getResourceAsStream(path));
    try {
      imageNames = new String[d.readShort()];
      for (int i = 0; i < imageNames.length; i++)
        imageNames[i] = d.readUTF();
      images = new Image[imageNames.length];
      int sets = d.readShort();
      firstFrame = new short[sets][];
      frameCount = new short[sets][];
      short[] time = new short[256];
      short[] start = new short[256];
      short[] end = new short[256];
      short[][] parts = new short[256][];
      int frames = 0;
      int partTotal = 0;
      for (int s = 0; s < sets; s++) {
        int anims = d.readShort();
        firstFrame[s] = new short[anims];
        frameCount[s] = new short[anims];
        for (int a = 0; a < anims; a++) {
          firstFrame[s][a] = (short) frames;
          frameCount[s][a] = d.readShort();
          for (int f = 0; f < frameCount[s][a]; f++, frames++) {
            if (frames == time.length) {
              time = grow(time);
              start = grow(start);
              end = grow(end);
            }
            time[frames] = d.readShort();
            int count = d.readShort();
            start[frames] = (short) partTotal;
            end[frames] = (short) (partTotal + count - 1);
            for (int p = 0; p < count; p++, partTotal++) {
              if (partTotal == parts.length) {
                short[][] more = new short[parts.length * 2][];
                System.arraycopy(parts, 0, more, 0, parts.length);
                parts = more;
              }
              parts[partTotal] = new short[d.readShort()];
              for (int k = 0; k < parts[partTotal].length; k++)
                parts[partTotal][k] = d.readShort();
            }
          }
        }
      }
      frameTime = time;
      boxStart = start;
      boxEnd = end;
      boxes = parts;
      texts = new String[d.readShort()][];
      for (int t = 0; t < texts.length; t++)
        texts[t] = TileMap.readStringArray(d);
    } catch (Exception e) {
      System.out.println("ANI ERROR: " + e.toString());
    } finally {
      try {
        d.close();
      } catch (Exception e) {
      }
    }
  }

  private static short[] grow(short[] a) {
    short[] more = new short[a.length * 2];
    System.arraycopy(a, 0, more, 0, a.length);
    return more;
  }

  /**
   * With a cache, image i comes from it: the cache holds each image as an int length and its
   * bytes, in the file's image order. Without one, from the resource the file names.
   */
  public void setImageCache(byte[] cache) {
    this.cache = cache;
    if (imageNames != null)
      images = new Image[imageNames.length];
  }

  private Image image(int i) {
    if (images[i] == null) {
      try {
        if (cache == null) {
          images[i] = Image.createImage(imageNames[i]);
        } else {
          int at = 0;
          for (int k = 0; k < i; k++)
            at += 4 + readInt(cache, at);
          images[i] = Image.createImage(cache, at + 4, readInt(cache, at));
        }
      } catch (Exception e) {
        System.out.println("ANI ERROR: " + e.toString());
      }
    }
    return images[i];
  }

  private static int readInt(byte[] b, int at) {
    return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8
        | (b[at + 3] & 0xff);
  }

  private int frameId(int set, int anim, int frame) {
    if (set < 0 || set >= frameCount.length || anim < 0 || anim >= frameCount[set].length
        || frame < 0 || frame >= frameCount[set][anim])
      return -1;
    return firstFrame[set][anim] + frame;
  }

  public short[] getPart(int set, int anim, int frame, int i) {
    int id = frameId(set, anim, frame);
    if (id < 0 || i < 0 || boxStart[id] + i > boxEnd[id])
      return null;
    return boxes[boxStart[id] + i];
  }

  public int getPartCount(int set, int anim, int frame) {
    int id = frameId(set, anim, frame);
    return id < 0 ? 0 : boxEnd[id] - boxStart[id] + 1;
  }

  public short getAttr(short[] part, int i) {
    if (part == null || i >= part.length)
      return 0;
    return part[i];
  }

  public int getLastFrame(int set, int anim) {
    if (frameId(set, anim, 0) < 0)
      return -1;
    return frameCount[set][anim] - 1;
  }

  public int getFrameIndex(short[] sprite, int frameId) {
    if (frameId < 0)
      return -1;
    return frameId - firstFrame[sprite[3]][sprite[4]];
  }

  public short[] createSprite(int x, int y, int set, int anim, int mode, int first, int last,
      int loops) {
    return createSizedSprite(x, y, set, anim, mode, first, last, loops, 0);
  }

  public short[] createSizedSprite(int x, int y, int set, int anim, int mode, int first,
      int last, int loops, int size) {
    if (frameId(set, anim, 0) < 0)
      return null;
    short[] sprite = new short[16 + size];
    sprite[1] = (short) x;
    sprite[2] = (short) y;
    sprite[3] = (short) set;
    setAnimation(sprite, anim, mode, first, last, loops);
    return sprite;
  }

  /**
   * Modes: 1 plays first..last once, 2 loops it (loops times, 0 for ever), -1 plays it once
   * backwards. A last of -1 is the animation's last frame.
   */
  public void setAnimation(short[] sprite, int anim, int mode, int first, int last, int loops) {
    int lastFrame = getLastFrame(sprite[3], anim);
    if (last < 0 || last > lastFrame)
      last = lastFrame;
    sprite[4] = (short) anim;
    sprite[8] = (short) first;
    sprite[9] = (short) last;
    sprite[10] = (short) loops;
    sprite[12] = (short) mode;
    sprite[13] = 0;
    sprite[6] = 0;
    sprite[5] = (short) (mode == -1 ? last : first);
    sprite[7] = (short) frameId(sprite[3], anim, sprite[5]);
    sprite[14] = (short) (sprite[7] < 0 ? 1 : 0);
  }

  public static boolean isAnimationDone(short[] sprite) {
    return sprite != null && sprite[14] != 0;
  }

  private void advance(short[] sprite) {
    if (sprite[13] < Short.MAX_VALUE)
      sprite[13]++;
    if (sprite[14] != 0 || sprite[7] < 0 || ++sprite[6] < frameTime[sprite[7]])
      return;
    sprite[6] = 0;
    int end = sprite[12] == -1 ? sprite[8] : sprite[9];
    if (sprite[5] != end)
      sprite[5] += sprite[12] == -1 ? -1 : 1;
    else if (sprite[12] == 2 && (sprite[10] == 0 || --sprite[10] > 0))
      sprite[5] = sprite[8];
    else
      sprite[14] = 1;
    sprite[7] = (short) frameId(sprite[3], sprite[4], sprite[5]);
  }

  public void setClip(int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    clipW = w;
    clipH = h;
  }

  public void drawFrame(Graphics g, short[] sprite, int x, int y, int set, int anim, int frame) {
    drawFrameAt(g, sprite, x, y, set, anim, frame, 0);
  }

  public void drawFrameAt(Graphics g, short[] sprite, int x, int y, int set, int anim, int frame,
      int flip) {
    int id = frameId(set, anim, frame);
    if (id < 0)
      return;
    for (int i = boxStart[id]; i <= boxEnd[id]; i++) {
      short[] p = boxes[i];
      g.setClip(clipX, clipY, clipW, clipH);
      if (p[0] == 0) {
        int xp = (flip & 1) != 0 ? x - p[2] - p[6] : x + p[2];
        r.drawImage(g, image(p[1]), xp, y + p[3], p[4], p[5], p[6], p[7], p[8] ^ flip);
      } else if (p[0] == 1) {
        r.drawCustom(g, sprite, x, y, p[2], p[3], p[1]);
      } else if (p[0] == 2) {
        r.drawBar(g, sprite, x + p[2], p[6], p[1]);
      } else if (p[0] == 3) {
        r.drawText(g, p[1], x, y, p[2], p[3], p[6], p[7], p[4], p[5], p[8],
            (p[9] & 0xff) << 16 | (p[10] & 0xffff), p[11], p[12]);
      }
    }
  }

  /**
   * Draws the sprite's frame shifted by dx, dy and, unless frozen, advances it one tick.
   */
  public void drawSprite(Graphics g, short[] s, int dx, int dy, boolean draw, boolean frozen) {
    if (s == null)
      return;
    // The game may change the animation number in place, so the frame id is looked up again.
    int last = getLastFrame(s[3], s[4]);
    if (s[5] > last)
      s[5] = (short) last;
    s[7] = (short) frameId(s[3], s[4], s[5]);
    if (draw)
      drawFrameAt(g, s, s[1] + dx, s[2] + dy, s[3], s[4], s[5], 0);
    if (!frozen)
      advance(s);
  }

  public void paintSprite(Graphics g, short[] s) {
    drawSprite(g, s, 0, 0, true, false);
  }

  public void paintSpriteAt(Graphics g, short[] s, int x, int y) {
    if (s != null)
      drawSprite(g, s, x - s[1], y - s[2], true, false);
  }

  public static void drawString(Graphics g, String s, int x, int y, int face, int style,
      int size, int color, int anchor) {
    g.setFont(Font.getFont(face, style, size));
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  public void drawLines(Graphics g, String[] lines, int x, int y, int width, int height,
      int first, int count, int face, int style, int size, int color, int anchor) {
    int step = Font.getFont(face, style, size).getHeight();
    for (int i = first; i < first + count && i < lines.length; i++) {
      if (i >= 0)
        drawString(g, lines[i], x, y + (i - first) * step, face, style, size, color, anchor);
    }
  }
}

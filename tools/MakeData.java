/*
 * Builds the game's resource files from the tables and builder calls in this class. The part
 * helpers return short arrays whose first value is a kind code, frames collect those parts, and
 * anim files frames under a set and animation number in the shared sets list; img also widens
 * imageSize as a side effect. main therefore runs every builder before the writers, and
 * writeImages only after them, so each placeholder image is sized for every region drawn from it.
 * Map sections are assembled in memory first, since the file's offset table needs their lengths.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files from the plain tables below: res/game.jAni (Painter's format),
 * res/176x208.jMef (TileMap.loadMap's format), the flat-colour placeholder images and the
 * placeholder MIDI sounds. Run from the project folder: java tools/MakeData.java
 */
public class MakeData {
  /**
   * Output root, relative to the working directory; main creates its res and snd folders before
   * any file is written.
   */
  static final String OUT = "src/main/resources";

  // Images: a flat colour each, sized to the largest region the parts draw of it.
  static final String[] IMAGE_NAMES = { "sky", "ground", "hills", "deco", "front", "player",
      "escort", "enemy2", "enemy3", "enemy4", "enemy5", "enemy6", "enemy7", "boss8", "chain",
      "crate", "barrel", "event", "effect", "hostile", "health", "gauge", "xp", "panel", "digit",
      "gem", "gemoff", "menu", "cursor", "card", "bubble", "loadbar", "timer", "prompt", "fade" };
  /**
   * One colour per entry of IMAGE_NAMES, in the same order; writeImages reads both arrays by the
   * same index, so they must stay the same length, 35 each.
   */
  static final int[] IMAGE_COLOURS = { 0x87CEEB, 0xC2A060, 0x4F8F4F, 0x8B5A2B, 0x2F5F2F,
      0x2050D0, 0x20C0C0, 0xD02020, 0xE08020, 0x902020, 0x8030B0, 0xE070B0, 0xC0C020, 0x404040,
      0x909090, 0xA0703A, 0x6A4020, 0xFFD700, 0xFFFFA0, 0xFF6060, 0xE03030, 0x3070FF, 0x30D030,
      0x202040, 0xFFFFFF, 0xFF40FF, 0x606060, 0x102050, 0xFFD040, 0x303060, 0xF0F0F0, 0x40C040,
      0x40E0E0, 0xFFFF00, 0x000000 };
  /**
   * Indexes into IMAGE_NAMES; the enemy and boss images 7 to 13 have no constant and are passed as
   * plain numbers.
   */
  static final int SKY = 0, GROUND = 1, HILLS = 2, DECO = 3, FRONT = 4, PLAYER = 5, ESCORT = 6,
      CHAIN = 14, CRATE = 15, BARREL = 16, EVENT = 17, EFFECT = 18, HOSTILE = 19, HEALTH = 20,
      GAUGE = 21, XP = 22, PANEL = 23, DIGIT = 24, GEM = 25, GEMOFF = 26, MENU = 27, CURSOR = 28,
      CARD = 29, BUBBLE = 30, LOADBAR = 31, TIMER = 32, PROMPT = 33, FADE = 34;
  /**
   * Per image, the largest width and largest height any img part asked for; stays {0, 0} for an
   * image no part draws.
   */
  static int[][] imageSize = new int[IMAGE_NAMES.length][2];

  /**
   * Lane bounds written into set 0 by screens; LANE_TOP also sets where the back layer's sky ends
   * and its ground begins.
   */
  static final int LANE_TOP = 130, LANE_LEFT = 10, LANE_RIGHT = 166, LANE_BOTTOM = 196;
  static final int WHITE = 0xFFFFFF, YELLOW = 0xFFFF00;

  // ---- parts ----
  static short[] s(int... v) {
    // Narrows each value to 16 bits; 0xFFFF, the low half of WHITE, is stored as the signed short
    // -1 and written as the same two bytes.
    short[] a = new short[v.length];
    for (int i = 0; i < v.length; i++)
      a[i] = (short) v[i];
    return a;
  }

  /**
   * Kind 0, an image region {image, x, y, 0, 0, w, h, 0}; its size also raises imageSize, so
   * writeImages makes the image at least w by h. For example img(MENU, 0, 0, 176, 208) forces the
   * menu image to 176 by 208.
   */
  static short[] img(int image, int x, int y, int w, int h) {
    imageSize[image][0] = Math.max(imageSize[image][0], w);
    imageSize[image][1] = Math.max(imageSize[image][1], h);
    return s(0, image, x, y, 0, 0, w, h, 0);
  }

  /**
   * Kind 17, a rectangle {x, y, w, h} measured from the origin.
   */
  static short[] box(int x, int y, int w, int h) {
    return s(17, x, y, w, h);
  }

  /**
   * Kind 1, a numbered custom point {type, x, y}.
   */
  static short[] custom(int type, int x, int y) {
    return s(1, type, x, y);
  }

  /**
   * Kind 2, a bar {type, x, y, 0, 0, width}.
   */
  static short[] bar(int type, int x, int y, int w) {
    return s(2, type, x, y, 0, 0, w);
  }

  // Face system, style plain, size large: the font GameScreen lays its texts out with.
  static short[] text(int id, int group, int x, int y, int w, int h, int colour) {
    // The 24-bit colour does not fit one short, so it is split into its top byte and its low 16
    // bits: YELLOW 0xFFFF00 becomes 0xFF and 0xFF00. The text id goes last.
    return s(3, group, x, y, 0, 0, w, h, 16, colour >> 16, colour & 0xffff, 20, id);
  }

  static short[] value(int v) {
    // Kind 4, a single number; screens uses it for the lane bounds.
    return s(4, v);
  }

  // ---- frames, animations, sets ----
  static class Frame {
    /**
     * Written as a short just before the frame's part count.
     */
    int time;
    List<short[]> parts = new ArrayList<short[]>();

    Frame(int time, short[]... parts) {
      this.time = time;
      for (short[] p : parts)
        this.parts.add(p);
    }
  }

  /**
   * Indexed by set number, then animation number, then frame; writeAnimation writes them in list
   * order, so a list's position is its number.
   */
  static List<List<List<Frame>>> sets = new ArrayList<List<List<Frame>>>();

  /**
   * Pads with empty sets up to n, so skipped numbers keep their place and are written with an
   * animation count of 0; sets 21, 26 and 29 end up this way.
   */
  static List<List<Frame>> set(int n) {
    while (sets.size() <= n)
      sets.add(new ArrayList<List<Frame>>());
    return sets.get(n);
  }

  /**
   * Pads the set with empty animations up to anim, then replaces that animation's frames; a second
   * call with the same numbers overwrites the first.
   */
  static void anim(int set, int anim, Frame... frames) {
    List<List<Frame>> anims = set(set);
    while (anims.size() <= anim)
      anims.add(new ArrayList<Frame>());
    List<Frame> list = anims.get(anim);
    list.clear();
    for (Frame f : frames)
      list.add(f);
  }

  static Frame f(int time, short[]... parts) {
    return new Frame(time, parts);
  }

  // ---- fighters ----
  // The origin is at the feet. Role 0 footprint, role 1 body; attack pairs reach along the facing
  // (even animations face -x, odd ones +x).
  static short[] foot(int half) {
    // Eight pixels tall, centred on the feet: half 10 gives box(-10, -4, 20, 8).
    return box(-half, -4, 2 * half, 8);
  }

  /**
   * Rises from the feet: the box spans y from -height up to 0.
   */
  static short[] body(int half, int height) {
    return box(-half, -height, 2 * half, height);
  }

  /**
   * Two boxes, a band of 2 * depth around the feet and one of the full height, each reach + 10
   * wide and starting 10 pixels behind the origin. For reach 35 facing +x both span x from -10 to
   * 35; facing -x, from -35 to 10.
   */
  static short[][] reach(boolean right, int reach, int depth, int height) {
    int x = right ? -10 : -reach;
    return new short[][] { box(x, -depth, reach + 10, 2 * depth), box(x, -height, reach + 10, height) };
  }

  /**
   * Parts go in a fixed order: footprint, body, the extra boxes, the non-null more parts, and last
   * the image, which covers exactly the body box.
   */
  static Frame fighterFrame(int time, int image, int half, int height, boolean right,
      short[][] extra, short[]... more) {
    Frame fr = new Frame(time, foot(half), body(half, height));
    if (extra != null)
      for (short[] p : extra)
        fr.parts.add(p);
    for (short[] p : more)
      if (p != null)
        fr.parts.add(p);
    fr.parts.add(img(image, -half, -height, 2 * half, height));
    return fr;
  }

  /**
   * Animations 0..11 of a walking fighter: idle, walk, attack, hurt, down, get up, each facing -x
   * then +x. reach > 0 adds the reach box (role 2) to idle and walk; hit is the attack pair's reach.
   */
  static void fighter(int set, int image, int half, int height, int reach, int hit,
      int attackFrames, int strikeFrom) {
    for (int side = 0; side < 2; side++) {
      boolean right = side == 1;
      // Only the first box of the reach pair, the band 8 pixels either side of the feet.
      short[][] r = reach > 0 ? new short[][] { reach(right, reach, 8, height)[0] } : null;
      anim(set, side, fighterFrame(1, image, half, height, right, r));
      // Walking alternates full height with 2 pixels lower.
      anim(set, 2 + side, fighterFrame(1, image, half, height, right, r),
          fighterFrame(1, image, half, height - 2, right, r));
      Frame[] attack = new Frame[attackFrames];
      // A frame gets the strike pair from strikeFrom up to but not including the last frame; &&
      // binds before ||, so a two-frame attack strikes on both frames. With 3 frames and
      // strikeFrom 1 only frame 1 strikes; with 5 frames and strikeFrom 3 only frame 3.
      for (int i = 0; i < attackFrames; i++)
        attack[i] = fighterFrame(1, image, half, height, right,
            i >= strikeFrom && i < attackFrames - 1 || attackFrames == 2 ? reach(right, hit, 10, height) : null);
      anim(set, 4 + side, attack);
      // Hurt dips 4, then 2 pixels.
      anim(set, 6 + side, fighterFrame(1, image, half, height - 4, right, null),
          fighterFrame(1, image, half, height - 2, right, null));
      // Going down shrinks the body to 8 pixels tall; the last two frames last 2 each.
      anim(set, 8 + side, fighterFrame(1, image, half, height - 10, right, null),
          fighterFrame(1, image, half, height - 20, right, null),
          fighterFrame(2, image, half, height - 30, right, null),
          fighterFrame(2, image, half, 8, right, null));
      anim(set, 10 + side, fighterFrame(1, image, half, height - 20, right, null),
          fighterFrame(1, image, half, height - 10, right, null));
    }
  }

  static void player() {
    // Reach 0, so the player's idle and walk frames carry no reach box; its attack strikes on
    // frame 1 of 3 with a reach-35 pair.
    int set = 9, half = 10, height = 40;
    fighter(set, PLAYER, half, height, 0, 35, 3, 1);
    for (int side = 0; side < 2; side++) {
      boolean right = side == 1;
      // Animations 12 to 29 are the player's own; fighter has already filled 0 to 11.
      anim(set, 12 + side, fighterFrame(1, PLAYER, half, height + 4, right, null),
          fighterFrame(1, PLAYER, half, height + 8, right, null),
          fighterFrame(1, PLAYER, half, height + 4, right, null));
      anim(set, 14 + side, fighterFrame(2, PLAYER, half, height + 6, right, null),
          fighterFrame(2, PLAYER, half, height, right, null),
          fighterFrame(2, PLAYER, half, height + 6, right, null),
          fighterFrame(2, PLAYER, half, height, right, null));
      // The combo: 37 frames played in pairs of ranges (comboFrames); custom 1 fires a shot.
      Frame[] combo = new Frame[37];
      // i % 3 * 3 groups as (i % 3) * 3, so heights cycle 40, 37, 34; every frame carries a
      // reach-45 strike pair, and only frame 12 adds custom 1, 20 pixels out on the facing side.
      for (int i = 0; i < combo.length; i++)
        combo[i] = fighterFrame(1, PLAYER, half, height - i % 3 * 3, right,
            reach(right, 45, 12, height), i == 12 ? custom(1, right ? 20 : -20, -20) : null);
      anim(set, 16 + side, combo);
      // Four frames, each with a reach-30 strike pair.
      anim(set, 18 + side, fighterFrame(1, PLAYER, half, height - 6, right, reach(right, 30, 10, height)),
          fighterFrame(1, PLAYER, half, height - 8, right, reach(right, 30, 10, height)),
          fighterFrame(1, PLAYER, half, height - 8, right, reach(right, 30, 10, height)),
          fighterFrame(1, PLAYER, half, height - 6, right, reach(right, 30, 10, height)));
      anim(set, 20 + side, fighterFrame(1, PLAYER, half, height, right, null));
      // The reach-50 strike pair is only on the two middle frames.
      anim(set, 22 + side, fighterFrame(1, PLAYER, half, height + 4, right, null),
          fighterFrame(1, PLAYER, half, height + 8, right, reach(right, 50, 14, height)),
          fighterFrame(1, PLAYER, half, height + 8, right, reach(right, 50, 14, height)),
          fighterFrame(1, PLAYER, half, height, right, null));
      // The custom type follows the facing, 17 for -x and 18 for +x, placed 15 pixels ahead.
      anim(set, 24 + side, fighterFrame(1, PLAYER, half, height + 4, right, null),
          fighterFrame(1, PLAYER, half, height + 4, right, null, custom(17 + side, right ? 15 : -15, 0)),
          fighterFrame(1, PLAYER, half, height, right, null));
      // Same shape, with custom 15 or 16.
      anim(set, 26 + side, fighterFrame(1, PLAYER, half, height + 4, right, null),
          fighterFrame(1, PLAYER, half, height + 4, right, null, custom(15 + side, right ? 15 : -15, 0)),
          fighterFrame(1, PLAYER, half, height, right, null));
      anim(set, 28 + side, fighterFrame(1, PLAYER, half, height, right, null));
    }
  }

  static void escort() {
    int set = 11;
    // Reach 40, so the escort's idle and walk frames carry the feet band of a reach-40 pair; its
    // strike reach is 30.
    fighter(set, ESCORT, 8, 34, 40, 30, 3, 1);
    for (int side = 0; side < 2; side++)
      anim(set, 12 + side, fighterFrame(1, ESCORT, 8, 20, side == 1, reach(side == 1, 30, 10, 34)),
          fighterFrame(1, ESCORT, 8, 34, side == 1, reach(side == 1, 30, 10, 34)),
          fighterFrame(1, ESCORT, 8, 28, side == 1, reach(side == 1, 30, 10, 34)));
  }

  static void enemies() {
    // Set numbers match OBJECT_SETS (type 2 uses set 12, type 7 set 17), and the images are passed
    // by index: 7 is enemy2 through 12, enemy7.
    fighter(12, 7, 10, 38, 50, 40, 3, 1); // type 2
    fighter(13, 8, 10, 40, 80, 50, 3, 1); // type 3, lunges
    fighter(14, 9, 12, 44, 80, 50, 3, 1); // type 4, knocks down
    // Five frames with strikeFrom 3: only frame 3 carries the strike pair.
    fighter(15, 10, 10, 42, 80, 70, 5, 3); // type 5, teleports at frame 2
    // Two frames, so the attackFrames == 2 rule gives both frames the strike pair.
    fighter(17, 12, 12, 40, 80, 30, 2, 0); // type 7, charges
    // Type 6 flies: 0 move, 1 attack, 2 hit, 3 death.
    int set = 16;
    // A 200 by 80 box centred on the origin, added after the foot and body to the move frames
    // only.
    short[][] r = { box(-100, -40, 200, 80) };
    anim(set, 0, fighterFrame(1, 11, 10, 30, false, r), fighterFrame(1, 11, 12, 26, false, r));
    anim(set, 1, fighterFrame(1, 11, 10, 34, false, null), fighterFrame(1, 11, 10, 38, false, null),
        fighterFrame(1, 11, 10, 30, false, null));
    anim(set, 2, fighterFrame(1, 11, 10, 24, false, null), fighterFrame(1, 11, 10, 28, false, null));
    // Death sinks from 24 to 4 pixels tall, each frame lasting 2.
    anim(set, 3, fighterFrame(2, 11, 10, 24, false, null), fighterFrame(2, 11, 10, 16, false, null),
        fighterFrame(2, 11, 10, 8, false, null), fighterFrame(2, 11, 10, 4, false, null));
    // Type 8, the chain boss: 0 idle spawns the two chains (10, 11), 1 attack ends in its fire
    // (13 and 14), 2 move, 3 death.
    set = 18;
    // While its chains are out the boss stays in animation 0, which has no boxes: it can't be hurt.
    anim(set, 0, f(1, custom(10, -20, -8), custom(11, -20, 8), custom(13, -20, 0), img(13, -16, -60, 32, 60)));
    // The last frame lasts 2 and adds custom 14.
    anim(set, 1, fighterFrame(1, 13, 16, 62, false, null), fighterFrame(1, 13, 16, 64, false, null),
        fighterFrame(2, 13, 16, 60, false, null, custom(14, -20, 0)));
    anim(set, 2, fighterFrame(1, 13, 16, 60, false, null), fighterFrame(1, 13, 16, 58, false, null));
    // Death frames last 3 each.
    anim(set, 3, fighterFrame(3, 13, 16, 40, false, null), fighterFrame(3, 13, 16, 20, false, null),
        fighterFrame(3, 13, 16, 8, false, null));
    // Chains (type 9): 0 and 1 reach out link by link (custom 12), 2 is one link.
    set = 19;
    // Both reach animations are the same single frame: two box pairs, custom 12 just above the
    // origin, then a link image.
    for (int a = 0; a < 2; a++)
      anim(set, a, f(1, box(-6, -4, 12, 8), box(-6, -16, 12, 16), box(-10, -8, 20, 16),
          box(-10, -20, 20, 20), custom(12, 0, -6), img(CHAIN, -6, -10, 12, 8)));
    // A lone link with no boxes.
    anim(set, 2, f(1, img(CHAIN, 0, -8, 12, 4)));
  }

  static void items() {
    // Types 9 and 10 break when struck; type 11 is the event item, whose role 1 is its trigger.
    int[][] kinds = { { 2, CRATE }, { 3, BARREL } };
    for (int[] k : kinds) {
      anim(k[0], 0, f(1, box(-12, -4, 24, 8), box(-12, -24, 24, 24), img(k[1], -12, -24, 24, 24)));
      anim(k[0], 1, f(1, img(k[1], -12, -18, 24, 18)), f(1, img(k[1], -12, -10, 24, 10)),
          f(1, img(k[1], -12, -4, 24, 4)));
    }
    // Set 4 is object type 11; its second box, 60 by 60, is far larger than the 20-pixel image.
    anim(4, 0, f(1, box(-8, -3, 16, 6), box(-30, -30, 60, 60), img(EVENT, -10, -20, 20, 20)));
    anim(4, 1, f(1, img(EVENT, -10, -10, 20, 10)));
  }

  static void effects() {
    // Animations 0 to 9 come in facing pairs, 10 to 14 are single, and 15 and 16 form a pair
    // again.
    int set = 10;
    // These two arrays are shared by many frames; nothing changes a part after it is built, and
    // each frame writes its own copy of their values.
    short[] foot = box(-8, -6, 16, 12), body = box(-8, -30, 16, 30);
    for (int side = 0; side < 2; side++) {
      anim(set, side, f(1, foot, body, img(EFFECT, -6, -24, 12, 8)), f(1, foot, body, img(EFFECT, -8, -24, 16, 8)));
      anim(set, 2 + side, f(1, foot, body, img(XP, -10, -40, 20, 40)), f(1, foot, body, img(XP, -12, -44, 24, 44)),
          f(1, foot, body, img(XP, -10, -40, 20, 40)));
      // Animations 4 and 5 grow the escort image from 8 to 34 pixels tall.
      anim(set, 4 + side, f(1, foot, body, img(ESCORT, -4, -8, 8, 8)), f(1, foot, body, img(ESCORT, -8, -16, 16, 16)),
          f(1, foot, body, img(ESCORT, -10, -24, 20, 24)), f(1, foot, body, img(ESCORT, -8, -34, 16, 34)));
      Frame[] shot = new Frame[6];
      // Widths alternate 16 and 12, since i % 2 * 4 is 0 or 4.
      for (int i = 0; i < shot.length; i++)
        shot[i] = f(1, foot, body, img(EFFECT, -8, -26, 16 - i % 2 * 4, 10));
      anim(set, 6 + side, shot);
      anim(set, 8 + side, f(1, foot, body, img(GAUGE, -8, -24, 16, 8)), f(1, foot, body, img(GAUGE, -6, -24, 12, 8)));
    }
    anim(set, 10, f(1, img(EFFECT, -6, -30, 12, 12)), f(1, img(EFFECT, -3, -27, 6, 6)));
    anim(set, 11, f(1, img(BUBBLE, -10, -36, 20, 20)), f(1, img(BUBBLE, -6, -32, 12, 12)));
    anim(set, 12, f(1, foot, body, img(HOSTILE, -8, -16, 16, 16)), f(1, foot, body, img(HOSTILE, -10, -20, 20, 20)),
        f(1, foot, body, img(HOSTILE, -6, -12, 12, 12)));
    anim(set, 13, f(1, img(DECO, -10, -6, 20, 6)), f(1, img(DECO, -14, -8, 28, 8)));
    anim(set, 14, f(1, box(-12, -8, 24, 16), body, img(HOSTILE, -12, -16, 24, 16)),
        f(1, box(-12, -8, 24, 16), body, img(HOSTILE, -14, -24, 28, 24)), f(1, img(HOSTILE, -8, -10, 16, 10)));
    // Boxes for facing -x (x from -100 to 0), then for +x (0 to 100); side picks its pair, and the
    // fourth frame of each animation has no boxes.
    short[][] fire = { box(-100, -10, 100, 20), box(-100, -40, 100, 40), box(0, -10, 100, 20), box(0, -40, 100, 40) };
    for (int side = 0; side < 2; side++) {
      int x = side == 0 ? -100 : 0;
      anim(set, 15 + side, f(1, fire[2 * side], fire[2 * side + 1], img(HOSTILE, x, -20, 100, 12)),
          f(1, fire[2 * side], fire[2 * side + 1], img(HOSTILE, x, -22, 100, 16)),
          f(1, fire[2 * side], fire[2 * side + 1], img(HOSTILE, x, -20, 100, 12)), f(1, img(HOSTILE, x, -16, 100, 4)));
    }
  }

  /**
   * Set 5 holds four back layers 180, 200, 220 and 240 wide, with sky from y 0 to 120 (LANE_TOP -
   * 10) and ground 98 tall below it; their second frames are all 200 wide. Sets 6 to 8 are layer
   * pieces, each ending in a frame that holds a single box one pixel tall.
   */
  static void backgrounds() {
    // Layer pieces (BaseScreen.pieceSprites); set 5 is the back layer and covers the whole screen.
    for (int a = 0; a < 4; a++)
      anim(5, a, f(1, img(SKY, 0, 0, 180 + a * 20, LANE_TOP - 10), img(GROUND, 0, LANE_TOP - 10, 180 + a * 20, 98)),
          f(1, img(SKY, 0, 0, 200, LANE_TOP - 10), img(GROUND, 0, LANE_TOP - 10, 200, 98)));
    anim(6, 0, f(1, img(HILLS, 0, 80, 60, 40)), f(1, box(0, 0, 40, 1)));
    // A run: frame 0 first, then frames 1..last, ending right after the last frame is placed.
    anim(6, 1, f(1, img(DECO, 0, 100, 6, 20)), f(1, img(DECO, 0, 108, 30, 4), img(DECO, 28, 100, 4, 20)),
        f(1, img(DECO, 0, 108, 24, 4), img(DECO, 22, 100, 4, 20)), f(1, box(0, 0, 30, 1)));
    anim(6, 2, f(1, img(FRONT, 8, 70, 16, 50)), f(1, box(0, 0, 50, 1)));
    anim(6, 3, f(1, img(DECO, 0, 110, 30, 10)), f(1, box(0, 0, 60, 1)));
    anim(6, 4, f(1, img(HILLS, 0, 100, 24, 20)), f(1, box(0, 0, 40, 1)));
    anim(6, 5, f(1, img(FRONT, 0, 60, 40, 60)), f(1, box(0, 0, 70, 1)));
    anim(6, 6, f(1, img(DECO, 0, 90, 20, 30)), f(1, box(0, 0, 45, 1)));
    // Set 7 pieces sit between y 200 and 208, set 8 pieces near the top.
    anim(7, 0, f(1, img(FRONT, 0, 200, 12, 8)), f(1, box(0, 0, 50, 1)));
    anim(7, 1, f(1, img(FRONT, 0, 202, 20, 6)), f(1, box(0, 0, 70, 1)));
    anim(7, 2, f(1, img(DECO, 0, 203, 8, 5)), f(1, box(0, 0, 40, 1)));
    anim(8, 0, f(1, img(BUBBLE, 0, 20, 50, 12)), f(1, box(0, 0, 60, 1)));
    anim(8, 1, f(1, img(BUBBLE, 0, 36, 30, 10)), f(1, box(0, 0, 90, 1)));
  }

  static void screens() {
    // Set 0: the lane bounds, top, left, right, bottom.
    anim(0, 0, f(1, value(LANE_TOP), value(LANE_LEFT), value(LANE_RIGHT), value(LANE_BOTTOM)));
    // Set 1: the menu; part 1 places the cursor. Anim n is the cursor on entry n: 1 new game,
    // 2 continue, 3..5 info pages, 6 scores, 7 sound on, 8 sound off, 9 exit.
    Frame menu = f(1, img(MENU, 0, 0, 176, 208), box(0, 0, 0, 0));
    // Panels for every entry except 2 and 8; slotY puts entry 8 on entry 7's row, so the two sound
    // entries share one panel.
    for (int n = 1; n <= 9; n++)
      if (n != 2 && n != 8)
        menu.parts.add(img(PANEL, 48, slotY(n), 80, 12));
    anim(1, 0, menu);
    // Each cursor animation has two frames of time 5 around row slotY(n); for n = 1 the first
    // frame is at y 40, for n = 7 and n = 8 at y 148.
    for (int n = 1; n <= 9; n++)
      anim(1, n, f(5, img(CURSOR, 44, slotY(n) - 2, 88, 16)), f(5, img(CURSOR, 46, slotY(n) - 1, 84, 14)));
    anim(20, 0, f(1, img(TIMER, 0, 0, 8, 8)));
    anim(20, 1, f(1, img(TIMER, 0, 0, 10, 6)));
    // Set 22 digits are 5 wide and set 24 digits 6; digit d is 3 + d tall, so the digit image
    // comes out 6 by 12.
    for (int d = 0; d < 10; d++) {
      // Digits are blank bars, one pixel taller a digit.
      anim(22, d, f(1, img(DIGIT, 0, 0, 5, 3 + d)));
      anim(24, d, f(1, img(DIGIT, 0, 0, 6, 3 + d)));
    }
    anim(22, 10, f(1, img(PROMPT, 0, 0, 20, 8)));
    // One frame with no parts.
    anim(23, 0, f(1));
    anim(23, 1, f(1, img(PROMPT, -10, -6, 10, 6)));
    // Set 25: the HUD.
    anim(25, 0, f(1, img(PANEL, 0, 0, 176, 30), img(PANEL, 2, 2, 64, 18), bar(3, 4, 4, 60), bar(4, 4, 11, 60),
        bar(5, 4, 16, 60), custom(5, 70, 4), custom(6, 80, 4), custom(7, 90, 4), custom(8, 120, 4),
        custom(9, 172, 4), custom(19, 150, 40), custom(20, 150, 40), custom(101, 70, 14), custom(102, 4, 22)));
    // Animations 1 to 5 of the HUD set each hold one image region.
    anim(25, 1, f(1, img(GEMOFF, 0, 0, 8, 8)));
    anim(25, 2, f(1, img(GEM, 0, 0, 8, 8)));
    anim(25, 3, f(1, img(HEALTH, 4, 4, 60, 5)));
    anim(25, 4, f(1, img(GAUGE, 4, 11, 60, 3)));
    anim(25, 5, f(1, img(XP, 4, 16, 60, 3)));
    // Text 62 fills most of a full-screen card; customs 22 and 24 mark points at the top centre
    // and the bottom right.
    anim(27, 0, f(1, img(CARD, 0, 0, 176, 208), text(62, 0, 8, 30, 160, 140, WHITE), custom(22, 88, 14),
        custom(24, 166, 200)));
    anim(28, 0, f(2, img(BUBBLE, -20, -10, 40, 20)), f(2, img(BUBBLE, -16, -8, 32, 16)));
    anim(28, 1, f(1));
    anim(28, 2, f(2, img(BUBBLE, -6, -20, 12, 12)), f(2, img(BUBBLE, -4, -16, 8, 8)));
    anim(28, 3, f(1));
    anim(28, 4, f(1, img(BUBBLE, -40, -6, 80, 12)));
    // Three identical full-screen fade frames, 2 each.
    anim(30, 0, f(2, img(FADE, 0, 0, 176, 208)), f(2, img(FADE, 0, 0, 176, 208)), f(2, img(FADE, 0, 0, 176, 208)));
    anim(30, 1, f(15, img(CARD, 20, 80, 136, 30)));
    // The loading screen: bar type 7 runs 100 wide inside a 104 by 9 panel; animation 3 is the
    // filling at the same place.
    anim(30, 2, f(1, img(MENU, 0, 0, 176, 208), img(PANEL, 36, 148, 104, 9), bar(7, 38, 150, 100), custom(21, 88, 130)));
    anim(30, 3, f(1, img(LOADBAR, 38, 150, 100, 5)));
    anim(31, 0, f(1, bar(6, 4, 26, 40)));
    anim(31, 1, f(1, img(ESCORT, 4, 26, 40, 3)));
    // Texts 61 and 60 share one box and group 5, in yellow and white.
    anim(32, 0, f(1, img(CARD, 8, 36, 160, 150), text(61, 5, 16, 44, 100, 136, YELLOW),
        text(60, 5, 16, 44, 100, 136, WHITE), custom(100, 120, 48)));
    // Thirteen frames, 1 to 10 lasting 2 and the other three lasting 10; the player image steps 8
    // pixels right a frame, from x 20 to 116.
    Frame[] intro = new Frame[13];
    for (int i = 0; i < intro.length; i++)
      intro[i] = f(i >= 1 && i <= 10 ? 2 : 10, img(MENU, 0, 0, 176, 208), img(PLAYER, 20 + i * 8, 60, 20, 40),
          text(63, 0, 8, 120, 160, 80, WHITE));
    anim(33, 0, intro);
    anim(33, 1, f(1, img(FADE, 0, 0, 176, 208), text(111, 0, 8, 20, 160, 168, WHITE)));
    // Four panel rows at y 56, 76, 96 and 121, each with its custom, 30 to 33, at x 150 on the
    // same row.
    anim(34, 0, f(30, img(CARD, 20, 40, 136, 110), img(PANEL, 28, 56, 40, 10), img(PANEL, 28, 76, 40, 10),
        img(PANEL, 28, 96, 40, 10), img(PANEL, 28, 121, 40, 10), custom(30, 150, 56), custom(31, 150, 76),
        custom(32, 150, 96), custom(33, 150, 121)));
    anim(35, 0, f(20, img(CURSOR, 30, 80, 116, 40)));
    anim(35, 1, f(20, img(HEALTH, 30, 80, 116, 40)));
    anim(35, 2, f(1, img(CARD, 20, 50, 136, 100), text(64, 0, 28, 58, 120, 84, WHITE)));
    anim(36, 0, f(1, img(BUBBLE, 80, 108, 16, 12), img(CARD, 8, 120, 160, 80), text(65, 0, 14, 126, 148, 68, WHITE)));
    anim(37, 0, f(1, img(CARD, 8, 120, 160, 80), text(112, 0, 14, 126, 148, 68, WHITE)));
  }

  /**
   * Rows 18 pixels apart from y 42 for entry 1; entry 8 takes entry 7's row, so both give 150.
   */
  static int slotY(int entry) {
    return 24 + (entry == 8 ? 7 : entry) * 18;
  }

  // ---- texts ----
  static final String[][] TEXTS = {
      {},
      { "\u73a9\u6cd5", "\u65b9\u5411\u952e\u5728\u8def\u4e0a\u884c\u8d70\u3002", "\u4e2d\u95f4\u952e\u653b\u51fb\uff0c\u8fde\u6309\u4e09\u6b21\u4f7f\u51fa\u8fde\u62db\u3002",
          "\u51fb\u4e2d\u654c\u4eba\u4f1a\u84c4\u6ee1\u80fd\u91cf\uff0c\u6ee1\u4e86\u5f97\u5230\u4e00\u9897\u5b9d\u77f3\u3002", "\u6700\u591a\u62e5\u6709\u4e09\u9897\u5b9d\u77f3\u3002",
          "0\u952e\u4f7f\u7528\u5f53\u524d\u7684\u6280\u80fd\u3002", "#\u952e\u6253\u5f00\u6280\u80fd\u9762\u677f\u3002", "\u5de6\u8f6f\u952e\u56de\u5230\u83dc\u5355\u3002",
          "\u53f3\u8f6f\u952e\u6682\u505c\u3002", "\u8d70\u5230\u5b9d\u7bb1\u4e0a\u4f1a\u6709\u5947\u9047\u3002", "\u6253\u8d25\u5934\u76ee\u8fdb\u5165\u4e0b\u4e00\u5173\u3002",
          "\u5171\u6709\u56db\u5173\u3002", "\u795d\u4f60\u597d\u8fd0\uff01" },
      { "\u6280\u80fd", "\u5347\u7ea7\u65f6\u4f1a\u5b66\u5230\u65b0\u7684\u6280\u80fd\u3002", "\u6bcf\u4e2a\u6280\u80fd\u8981\u82b1\u8d39\u5b9d\u77f3\u3002",
          "\u53ec\u5524\u540c\u4f34\u4e00\u8d77\u6218\u6597\u3002", "\u52a0\u8840\u3001\u51b2\u523a\u3001\u98de\u5f39\u3002" },
      { "\u5173\u4e8e", "\u4e00\u4e2a\u6a2a\u7248\u683c\u6597\u6e38\u620f\u3002", "\u56fe\u50cf\u4e0e\u58f0\u97f3\u662f\u5360\u4f4d\u3002" },
      { "\u7b2c\u4e00", "\u7b2c\u4e8c", "\u7b2c\u4e09", "\u7b2c\u56db", "\u7b2c\u4e94" },
      { "\u53ec\u5524", "\u51b2\u523a", "\u65cb\u98ce", "\u731b\u51fb", "\u98de\u5f39", "\u63f4\u519b", "\u51b0\u5f39", "\u6cbb\u7597", "\u6012\u6c14",
          "\u5438\u8840", "\u51b2\u523a\u4e8c", "\u65cb\u98ce\u4e8c", "\u731b\u51fb\u4e8c", "\u63f4\u519b\u4e8c", "\u63f4\u519b\u4e09", "\u6cbb\u7597\u4e8c", "\u540c\u5fc3" },
      {},
      { "\u5236\u4f5c", "", "\u7b56\u5212", "\u7a0b\u5e8f", "\u7f8e\u672f", "\u97f3\u4e50", "", "\u611f\u8c22\u6e38\u73a9" },
      { "\u5f88\u4e45\u4ee5\u524d\uff0c\u6751\u5b50\u5f88\u5e73\u9759\u3002", "\u4e00\u5929\uff0c\u6076\u4eba\u6765\u4e86\u3002", "\u4ed6\u4eec\u62a2\u8d70\u4e86\u5b9d\u7269\u3002",
          "\u4f60\u51b3\u5b9a\u53bb\u593a\u56de\u6765\u3002" },
      { "\u4e00\u9635\u9ed1\u70df\uff0c\u4f60\u7684\u751f\u547d\u51cf\u534a\u4e86\u3002", "\u4e2d\u4e86\u9677\u9631\uff0c\u751f\u547d\u51cf\u534a\u3002",
          "\u4e00\u80a1\u6696\u6d41\uff0c\u751f\u547d\u5168\u6ee1\u4e86\u3002", "\u559d\u4e0b\u7075\u836f\uff0c\u751f\u547d\u5168\u6ee1\u3002",
          "\u94b1\u888b\u7834\u4e86\uff0c\u5f97\u5206\u51cf\u4e09\u767e\u3002", "\u88ab\u5077\u4e86\uff0c\u5f97\u5206\u51cf\u4e09\u767e\u3002",
          "\u6361\u5230\u91d1\u5b50\uff0c\u5f97\u5206\u52a0\u4e09\u767e\u3002", "\u53d1\u73b0\u5b9d\u85cf\uff0c\u5f97\u5206\u52a0\u4e09\u767e\u3002" },
      { "\u5b66\u4f1a\u4e86\u51b2\u523a\u4e8c\u3002", "\u5b66\u4f1a\u4e86\u65cb\u98ce\u4e8c\u3002", "\u5b66\u4f1a\u4e86\u731b\u51fb\u4e8c\u3002",
          "\u5b66\u4f1a\u4e86\u63f4\u519b\u4e8c\u3002", "\u5b66\u4f1a\u4e86\u63f4\u519b\u4e09\u3002", "\u5b66\u4f1a\u4e86\u6cbb\u7597\u4e8c\u3002",
          "\u5b66\u4f1a\u4e86\u540c\u5fc3\u3002" },
      {},
      {},
      { "\u4f60\u5f97\u5230\u4e86\u7b2c\u4e00\u9897\u5b9d\u77f3\uff01\u6309#\u952e\u4e70\u6280\u80fd\u3002", "\u4f60\u4e70\u4e0b\u4e86\u7b2c\u4e00\u4e2a\u6280\u80fd\uff01\u75280\u952e\u4f7f\u7528\u3002",
          "\u524d\u9762\u5c31\u662f\u5934\u76ee\uff0c\u5c0f\u5fc3\uff01" },
      { "\u6682\u505c", "\u53f3\u8f6f\u952e\u7ee7\u7eed" },
      { "\u7b2c\u4e00\u4e2a\u5934\u76ee\u5012\u4e0b\u4e86\u3002", "\u98de\u8d3c\u88ab\u6253\u8d25\u4e86\u3002", "\u51b2\u950b\u8005\u5012\u4e0b\u4e86\u3002",
          "\u94c1\u94fe\u738b\u88ab\u6253\u8d25\u4e86\uff0c\u5b9d\u7269\u593a\u56de\u4e86\uff01" } };

  // ---- the map ----
  /** Object types 0..11: the set each is drawn with. */
  static final int[] OBJECT_SETS = { 9, 11, 12, 13, 14, 15, 16, 17, 18, 2, 3, 4 };

  /**
   * Per level: its width in tiles, its background table (1..4), its areas {first column, last
   * column} (the camera shows the same columns), and its objects {type, group, mode, column, row,
   * hp, attack, xp, score}: group 1 at load, 2 the boss, 3 and up the waves.
   */
  static final int[] WIDTH = { 60, 60, 60, 60 };
  /**
   * Every level has the same three areas; level() turns each into one filled region row and one
   * empty row.
   */
  static final int[][][] AREAS = { { { 8, 16 }, { 26, 34 }, { 48, 56 } }, { { 8, 16 }, { 26, 34 }, { 48, 56 } },
      { { 8, 16 }, { 26, 34 }, { 48, 56 } }, { { 8, 16 }, { 26, 34 }, { 48, 56 } } };
  /**
   * Rows of five are group 1 items without stats; level() pads every row with zeros to nine
   * columns. Each level has one group 2 row, the boss, of types 5, 6, 7 and 8 in turn.
   */
  static final int[][][] OBJECTS = {
      { { 0, 1, 0, 3, 2 }, { 9, 1, 0, 20, 1 }, { 10, 1, 0, 22, 3 }, { 9, 1, 0, 38, 2 },
          { 2, 3, 0, 14, 1, 30, 2, 20, 100 }, { 2, 3, 1, 15, 3, 30, 2, 20, 100 },
          { 3, 4, 0, 16, 2, 40, 3, 25, 120 }, { 2, 4, 1, 10, 4, 30, 2, 20, 100 },
          { 4, 3, 0, 32, 2, 40, 3, 25, 120 }, { 2, 3, 1, 33, 4, 30, 2, 20, 100 },
          { 3, 4, 0, 34, 1, 40, 3, 25, 120 }, { 4, 4, 1, 28, 3, 40, 3, 25, 120 },
          { 11, 1, 0, 44, 2 }, { 5, 2, 0, 54, 2, 150, 4, 80, 1000 }, { 2, 3, 0, 55, 4, 30, 2, 20, 100 } },
      { { 0, 1, 0, 3, 2 }, { 10, 1, 0, 20, 2 }, { 9, 1, 0, 40, 3 },
          { 2, 3, 0, 14, 1, 40, 3, 20, 100 }, { 6, 3, 1, 15, 3, 40, 3, 30, 150 },
          { 3, 4, 0, 16, 2, 50, 3, 25, 120 }, { 2, 4, 1, 10, 4, 40, 3, 20, 100 },
          { 6, 3, 0, 32, 2, 40, 3, 30, 150 }, { 3, 3, 1, 33, 4, 50, 3, 25, 120 },
          { 2, 4, 0, 34, 1, 40, 3, 20, 100 }, { 3, 4, 1, 28, 3, 50, 3, 25, 120 },
          { 11, 1, 0, 44, 2 }, { 6, 2, 0, 54, 2, 180, 3, 90, 1200 }, { 2, 3, 0, 55, 4, 40, 3, 20, 100 } },
      { { 0, 1, 0, 3, 2 }, { 9, 1, 0, 20, 1 }, { 10, 1, 0, 39, 3 },
          { 4, 3, 0, 14, 1, 50, 4, 30, 130 }, { 5, 3, 1, 15, 3, 50, 4, 35, 150 },
          { 7, 4, 0, 16, 2, 60, 4, 35, 150 }, { 4, 4, 1, 10, 4, 50, 4, 30, 130 },
          { 5, 3, 0, 32, 2, 50, 4, 35, 150 }, { 7, 3, 1, 33, 4, 60, 4, 35, 150 },
          { 4, 4, 0, 34, 1, 50, 4, 30, 130 }, { 5, 4, 1, 28, 3, 50, 4, 35, 150 },
          { 11, 1, 0, 44, 2 }, { 7, 2, 0, 54, 2, 220, 5, 100, 1500 }, { 4, 3, 0, 55, 4, 50, 4, 30, 130 } },
      { { 0, 1, 0, 3, 2 }, { 10, 1, 0, 21, 2 }, { 9, 1, 0, 38, 1 },
          { 3, 3, 0, 14, 1, 60, 4, 35, 150 }, { 6, 3, 1, 15, 3, 60, 4, 40, 160 },
          { 7, 4, 0, 16, 2, 70, 4, 40, 160 }, { 3, 4, 1, 10, 4, 60, 4, 35, 150 },
          { 7, 3, 0, 32, 2, 70, 4, 40, 160 }, { 6, 3, 1, 33, 4, 60, 4, 40, 160 },
          { 3, 4, 0, 34, 1, 60, 4, 35, 150 }, { 5, 4, 1, 28, 3, 60, 4, 40, 160 },
          { 11, 1, 0, 44, 2 }, { 8, 2, 0, 55, 2, 200, 2, 120, 2000 }, { 3, 3, 0, 52, 4, 60, 4, 35, 150 } } };
  /**
   * Written into the map header after the object-type table.
   */
  static final String[] LEVEL_NAMES = { "\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173" };

  /**
   * A count, then each row as its length and its values, so rows may differ in length or be empty;
   * {{9}, {11}} writes 2, 1, 9, 1, 11.
   */
  static void shortTable(DataOutputStream d, int[][] rows) throws IOException {
    d.writeShort(rows.length);
    for (int[] row : rows) {
      d.writeShort(row.length);
      for (int v : row)
        d.writeShort(v);
    }
  }

  /**
   * One level section: a single map of WIDTH columns by 11 rows with one layer, then the region
   * table, an empty table and the object table.
   */
  static byte[] level(int n) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    d.writeShort(1); // one map
    d.writeInt(0); // it starts right after its offset
    d.writeShort(WIDTH[n]);
    d.writeShort(11);
    d.writeShort(1); // one layer
    d.writeShort(WIDTH[n]); // startCol: the map's width in tiles
    d.writeShort(0);
    // Layer 0, kind 4: its tile at row 0, column 2 names the background table.
    d.writeByte(4);
    d.writeByte(0);
    d.writeShort(WIDTH[n]);
    d.writeShort(1);
    // One tile row, zero everywhere but column 2, which holds n + 1, so levels 0 to 3 name
    // background tables 1 to 4.
    for (int c = 0; c < WIDTH[n]; c++)
      d.writeByte(c == 2 ? n + 1 : 0);
    // Regions in pairs, the even rows read: [0] first, [2] last spawn column, [6] the camera's
    // left column, [8] its last column.
    int[][] regions = new int[AREAS[n].length * 2][];
    // Area {26, 34} becomes {26, 0, 34, 0, 0, 0, 26, 0, 34} followed by an empty row, so three
    // areas give six rows.
    for (int a = 0; a < AREAS[n].length; a++) {
      int[] area = AREAS[n][a];
      regions[2 * a] = new int[] { area[0], 0, area[1], 0, 0, 0, area[0], 0, area[1] };
      regions[2 * a + 1] = new int[0];
    }
    shortTable(d, regions);
    // An empty table between the regions and the objects.
    shortTable(d, new int[0][]);
    int[][] objects = new int[OBJECTS[n].length][9];
    // Zero padding: {0, 1, 0, 3, 2} becomes {0, 1, 0, 3, 2, 0, 0, 0, 0}.
    for (int i = 0; i < objects.length; i++)
      System.arraycopy(OBJECTS[n][i], 0, objects[i], 0, OBJECTS[n][i].length);
    shortTable(d, objects);
    return bytes.toByteArray();
  }

  /**
   * The file holds the header size as an int, the header, the section count, one int offset per
   * section, then the sections.
   */
  static void writeMap() throws IOException {
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(header);
    int[][] types = new int[OBJECT_SETS.length][];
    for (int i = 0; i < types.length; i++)
      types[i] = new int[] { OBJECT_SETS[i] };
    // One row per object type holding its set, twelve rows in all: row 0 is {9}, row 8 is {18}.
    shortTable(h, types);
    // GameScreen's own section: a short, then a string array.
    h.writeShort(0);
    h.writeShort(LEVEL_NAMES.length);
    for (String name : LEVEL_NAMES)
      h.writeUTF(name);
    h.writeShort(0);

    // Sections are built in memory first because the offsets need their lengths.
    byte[][] levels = new byte[4][];
    for (int n = 0; n < 4; n++)
      levels[n] = level(n);
    DataOutputStream d = new DataOutputStream(new FileOutputStream(OUT + "/res/176x208.jMef"));
    // The header's byte count comes first so a reader can pass over the whole header in one step.
    d.writeInt(header.size());
    header.writeTo(d);
    d.writeShort(levels.length);
    // Offset k counts the bytes from just after itself to section k.
    int before = 0;
    for (int k = 0; k < levels.length; k++) {
      // The bytes of the offsets still to come plus the sections before: for lengths L0 to L3 this
      // writes 12, 8 + L0, 4 + L0 + L1 and L0 + L1 + L2.
      d.writeInt((levels.length - 1 - k) * 4 + before);
      before += levels[k].length;
    }
    for (byte[] level : levels)
      d.write(level);
    d.close();
  }

  /**
   * Writes the image paths, then the sets, animations, frames and length-prefixed parts as shorts
   * in list order, then the text tables; strings go through writeUTF, a two-byte length followed
   * by modified UTF-8.
   */
  static void writeAnimation() throws IOException {
    DataOutputStream d = new DataOutputStream(new FileOutputStream(OUT + "/res/game.jAni"));
    d.writeShort(IMAGE_NAMES.length);
    for (String name : IMAGE_NAMES)
      d.writeUTF("/res/" + name + ".png");
    d.writeShort(sets.size());
    for (List<List<Frame>> set : sets) {
      d.writeShort(set.size());
      for (List<Frame> anim : set) {
        d.writeShort(anim.size());
        for (Frame fr : anim) {
          d.writeShort(fr.time);
          d.writeShort(fr.parts.size());
          for (short[] p : fr.parts) {
            d.writeShort(p.length);
            for (short v : p)
              d.writeShort(v);
          }
        }
      }
    }
    d.writeShort(TEXTS.length);
    for (String[] table : TEXTS) {
      d.writeShort(table.length);
      for (String line : table)
        d.writeUTF(line);
    }
    d.close();
  }

  static void writeImages() throws IOException {
    for (int i = 0; i < IMAGE_NAMES.length; i++) {
      // An image no part drew keeps size 0 and is made 1 by 1 instead.
      int w = Math.max(1, imageSize[i][0]), hgt = Math.max(1, imageSize[i][1]);
      BufferedImage image = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < hgt; y++)
        for (int x = 0; x < w; x++)
          image.setRGB(x, y, IMAGE_COLOURS[i]);
      ImageIO.write(image, "png", new File(OUT + "/res/" + IMAGE_NAMES[i] + ".png"));
    }
  }

  /** Sounds: 0 menu, 1 boss, 2..5 levels, 6 credits, 7 intro, 8 defeat, 9 level clear, 10 event. */
  static final String[] SOUNDS = { "banquan", "boss", "bg1", "bg2", "bg3", "bg4", "staff", "word", "fail",
      "win", "black" };

  /**
   * Each sound is four notes, one every 4 ticks at 4 ticks a beat, each released after 3; note n
   * of sound i has pitch 60 + (i + 4n) mod 12, so sound 1 plays 61, 65, 69, 61.
   */
  static void writeSounds() throws Exception {
    for (int i = 0; i < SOUNDS.length; i++) {
      Sequence sequence = new Sequence(Sequence.PPQ, 4);
      Track track = sequence.createTrack();
      for (int n = 0; n < 4; n++) {
        int note = 60 + (i + n * 4) % 12;
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 64), n * 4));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), n * 4 + 3));
      }
      // MIDI file type 0, a single track.
      MidiSystem.write(sequence, 0, new File(OUT + "/snd/" + SOUNDS[i] + ".mid"));
    }
  }

  /**
   * All builders run before writeAnimation, which writes the sets, and before writeImages, which
   * reads the sizes img collected; the builders fill separate set numbers, so their order among
   * themselves does not change the output.
   */
  public static void main(String[] args) throws Exception {
    new File(OUT + "/res").mkdirs();
    new File(OUT + "/snd").mkdirs();
    screens();
    backgrounds();
    player();
    escort();
    enemies();
    items();
    effects();
    writeAnimation();
    writeMap();
    writeImages();
    writeSounds();
  }
}

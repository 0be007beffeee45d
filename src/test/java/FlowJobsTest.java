import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import cylalio.mobile.nokia.n60m2.BaseMidlet;

/** Jobs 14 to 19: rewards, pause, boss and level end, defeat, back to the menu, credits. */
public class FlowJobsTest {
  /** The game's statics outlive a test, also one stopped halfway. */
  @After
  public void resetStatics() throws Exception {
    for (String name : "paused inMenu bossActive messageShown messageReady messageDone".split(" "))
      setStatic(name, false);
    setStatic("creditsFrames", 30);
  }

  private static void setStatic(String name, Object value) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  private static int music(Play play) {
    return (Integer) Play.read(BaseMidlet.class, play.screen, "music");
  }

  /** The text on show, its wrapped lines joined. */
  private static String shownText(Play play) {
    String text = "";
    for (String line : play.<String[]>get("pendingText"))
      text += line;
    return text;
  }

  /** Position, animation, frame, state and health of every unit. */
  private static String world(Play play) {
    String s = "";
    for (Object o : play.<Vector>get("units")) {
      short[] u = (short[]) o;
      if (u != null)
        s += Arrays.toString(Arrays.copyOfRange(u, 1, 7)) + u[30] + (u[20] == 0 ? "/" + u[32] : "");
    }
    return s;
  }

  private static int pixel(Play play, int x, int y) {
    Image image = Image.createImage(176, 208);
    play.screen.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  private static void hideMidlet(Play play) throws Exception {
    Method m = BaseMidlet.class.getDeclaredMethod("hideNotify");
    m.setAccessible(true);
    m.invoke(play.screen);
  }

  /** From the menu to play on the given level: new game, intro skipped, that level loaded. */
  private static void playLevel(Play play, int level) {
    play.press(Play.FIRE);
    play.until(6, 200);
    play.frames(12);
    play.press(Play.FIRE);
    play.set("levelIndex", level);
    play.until(5, 200);
  }

  /** The player set down by the last area; walking on brings its boss. */
  private static short[] meetBoss(Play play) {
    Arrays.fill(play.<boolean[]>get("rewardTaken"), true);
    short[] p = play.player();
    p[1] = p[46] = 1010;
    play.frames(200); // the camera catches up
    play.hold(Play.RIGHT);
    for (int i = 0; i < 100; i++) {
      play.frames(1);
      for (Object o : play.<Vector>get("units")) {
        short[] u = (short[]) o;
        if (u != null && u[20] == 0 && u[60] == 2) {
          play.release(Play.RIGHT);
          return u;
        }
      }
    }
    throw new AssertionError("no boss");
  }

  /** Lines up with the foe, faces it and strikes, until input is taken away. */
  private static void fight(Play play, short[] foe) {
    short[] p = play.player();
    for (int i = 0; i < 600 && !play.<Boolean>get("inMenu"); i++) {
      int dx = foe[1] - p[1], dy = foe[2] - p[2];
      int key = Math.abs(dy) > 3 ? (dy > 0 ? Play.DOWN : Play.UP)
          : Math.abs(dx) > 30 || (dx > 0) != (p[4] % 2 == 1) ? (dx > 0 ? Play.RIGHT : Play.LEFT)
          : Play.FIRE;
      play.hold(key);
      play.frames(1);
      play.release(key);
    }
  }

  /** A reward screen: the text types itself out, and fire closes the screen once it is shown. */
  private static void readReward(Play play, int type) {
    assertEquals(9, Play.state());
    assertEquals(type, play.<Short>get("rewardType").intValue());
    play.frames(12); // the bubble plays, then the text starts
    assertEquals(play.screen.painter.texts[13][type], shownText(play));
    int[] layout = play.get("textLayout");
    assertEquals("still typing", 0, layout[18]);
    for (int i = 0; i < 300 && layout[18] == 0; i++)
      play.frames(1);
    assertEquals(9, Play.state());
    play.press(Play.FIRE);
    assertEquals(5, Play.state());
  }

  private static void assertBubble(Play play) {
    short[] bubble = play.get("bubble");
    assertNotNull("bubble", bubble);
    assertEquals(28, bubble[3]);
    assertEquals(2, bubble[4]);
  }

  // Job 14: the first gem, the first skill bought and nearing the boss each show their reward.
  @Test
  public void rewardsShowABubbleAndTypedText() {
    Play play = new Play();
    play.newGame();
    short[] p = play.player();
    p[59] = 1; // the first gem
    play.frames(1);
    assertBubble(play);
    readReward(play, 0);
    play.press(Play.POUND);
    play.press(Play.FIRE); // buys the first skill
    readReward(play, 1);
    assertEquals("the skill is used on closing", 8, p[30]);
    p[1] = p[46] = 800; // short of the event item before the boss
    play.frames(150); // the camera catches up
    play.hold(Play.RIGHT);
    assertTrue(play.until(9, 30));
    play.release(Play.RIGHT);
    assertBubble(play);
    readReward(play, 2);
  }

  // Job 15: the right soft key pauses (music off, overlay, the world still) and resumes; hiding
  // the MIDlet pauses too.
  @Test
  public void pauseStopsMusicAndWorldAndResumes() throws Exception {
    Play play = new Play();
    play.newGame();
    play.hold(Play.RIGHT);
    play.frames(40); // into the first area, where enemies come
    play.release(Play.RIGHT);
    play.press(Play.SOFT_RIGHT);
    assertEquals(-1, music(play));
    String before = world(play);
    play.hold(Play.LEFT);
    play.press(Play.FIRE);
    play.frames(20);
    play.release(Play.LEFT);
    assertEquals("the world stands still", before, world(play));
    assertEquals("pause overlay", 0x303060, pixel(play, 22, 52));
    play.press(Play.SOFT_RIGHT);
    assertEquals(2, music(play));
    play.frames(10);
    assertNotEquals(before, world(play));
    hideMidlet(play);
    assertEquals(-1, music(play));
    before = world(play);
    play.frames(10);
    assertEquals(before, world(play));
    play.press(Play.SOFT_RIGHT);
    assertEquals(2, music(play));
    assertFalse(play.<Boolean>get("paused"));
  }

  // Job 16: the boss comes with its music; its defeat clears the field, types its message and
  // plays the level-clear animation, then the level-end cards and tally; level 2 loads.
  @Test
  public void bossDefeatEndsTheLevel() {
    Play play = new Play();
    play.newGame();
    short[] p = play.player();
    short[] boss = meetBoss(play);
    assertEquals("boss music", 1, music(play));
    boss[32] = 1;
    fight(play, boss);
    play.frames(3);
    for (Object o : play.<Vector>get("units"))
      assertTrue("field cleared", o == null || o == p || o == boss);
    assertEquals(play.screen.painter.texts[15][0], shownText(play));
    int[] layout = play.get("textLayout");
    assertEquals("typing", 0, layout[18]);
    for (int i = 0; i < 200 && p[30] != 10; i++)
      play.frames(1);
    assertEquals(1, layout[18]);
    play.frames(1);
    assertEquals("level-clear animation", 14, p[4] / 2 * 2);
    assertEquals(-1, music(play));
    assertTrue(play.until(7, 100));
    play.frames(1);
    assertArrayEquals(new short[] { 35, 0 }, card(play, "resultCard"));
    for (int i = 0; i < 100 && play.get("tallyCard") == null; i++)
      play.frames(1);
    assertArrayEquals("tally", new short[] { 34, 0 }, card(play, "tallyCard"));
    int score = play.get("score");
    assertTrue(play.until(4, 300));
    assertEquals(score + 500 + 1000, (int) play.<Integer>get("score"));
    assertEquals(1, (int) play.<Integer>get("levelIndex"));
    assertTrue(play.until(5, 300));
    assertEquals(3, music(play));
    assertEquals(60, p[1]);
  }

  private static short[] card(Play play, String field) {
    short[] card = play.get(field);
    return new short[] { card[3], card[4] };
  }

  // Job 16 on level 4: the chain boss falls once its chains are gone.
  @Test
  public void chainBossDefeatEndsTheLastLevel() {
    Play play = new Play();
    playLevel(play, 3);
    short[] boss = meetBoss(play);
    assertEquals(8, boss[29]);
    play.frames(2); // out come the chains
    int chains = 0;
    for (Object o : play.<Vector>get("units")) {
      short[] u = (short[]) o;
      if (u != null && u[20] == 0 && u[29] == 9) {
        u[32] = 0;
        u[30] = 5;
        chains++;
      }
    }
    assertEquals(2, chains);
    boss[32] = 1;
    fight(play, boss);
    assertTrue(play.<Boolean>get("inMenu"));
    assertTrue("level end", play.until(7, 300));
  }

  // Job 16: chains whose owner has fallen are taken down, or pull back, on their own.
  @Test
  public void chainsOutliveTheirOwner() {
    Play play = new Play();
    playLevel(play, 3);
    short[] p = play.player();
    short[] owner = (short[]) play.call("createUnit", 18, 8, 0, 65, p[1] + 60, p[2], 200, 2, 120, 2000, 3);
    play.frames(2); // out come the chains
    Vector<short[]> chains = new Vector<short[]>();
    for (Object o : play.<Vector>get("units"))
      if (o != null && ((short[]) o)[29] == 9)
        chains.add((short[]) o);
    assertEquals(2, chains.size());
    owner[32] = 0;
    owner[30] = 5;
    play.frames(2);
    assertFalse(play.<Vector>get("units").contains(owner));
    chains.get(0)[32] = 0;
    chains.get(0)[30] = 5;
    chains.get(1)[30] = 2; // reaching out, then pulling back
    chains.get(1)[31] = 1;
    play.frames(40);
    assertFalse(play.<Vector>get("units").contains(chains.get(0)));
    assertEquals(1, chains.get(1)[31]);
  }

  // Job 17: at health 0 the player falls, the defeat card shows, the level restarts afresh and
  // the old score enters the table.
  @Test
  public void defeatRestartsTheLevel() throws Exception {
    Play.clearRecords();
    Play play = new Play();
    play.newGame();
    short[] p = play.player();
    play.<boolean[]>get("rewardTaken")[0] = true;
    p[59] = 2;
    p[32] = 1;
    play.set("score", 3456);
    play.hold(Play.RIGHT); // into the first area's enemies
    for (int i = 0; i < 300 && p[30] != 5; i++)
      play.frames(1);
    play.release(Play.RIGHT);
    assertEquals("knocked down", 8, p[4] / 2 * 2);
    assertTrue(play.until(8, 100));
    play.frames(1);
    assertArrayEquals("defeat card", new short[] { 35, 1 }, card(play, "resultCard"));
    assertEquals(-1, music(play));
    assertTrue(play.until(4, 100));
    assertTrue(play.until(5, 300));
    assertEquals(0, (int) play.<Integer>get("levelIndex"));
    assertEquals(p[33], p[32]);
    assertEquals(0, p[59]);
    assertEquals(0, (int) play.<Integer>get("score"));
    assertEquals("back at the start", 60, p[1]);
    assertArrayEquals(new int[] { 5000, 4500, 4000, 3500, 3456 }, play.<int[]>get("highScores"));
  }

  // Job 18: the left soft key opens the menu with "continue", which returns to the game as it was.
  @Test
  public void menuContinueReturnsToTheGame() {
    Play play = new Play();
    play.newGame();
    short[] p = play.player();
    play.hold(Play.RIGHT);
    play.frames(40);
    play.release(Play.RIGHT);
    play.set("score", 1234);
    int x = p[1];
    play.press(Play.SOFT_LEFT);
    assertEquals(1, Play.state());
    assertEquals(0, music(play));
    String before = world(play);
    play.frames(20);
    play.press(Play.UP); // from "new game" up to the last entry
    Vector menu = play.get("mainMenu");
    assertEquals(8, menu.size());
    assertEquals("continue", 2, play.<short[]>get("cursorFrame")[4]);
    assertEquals(before, world(play));
    play.press(Play.FIRE);
    assertEquals(5, Play.state());
    assertEquals(2, music(play));
    assertEquals(x, p[1]);
    assertEquals(1234, (int) play.<Integer>get("score"));
    play.press(Play.SOFT_LEFT);
    assertEquals("one continue entry", 8, menu.size());
  }

  // Job 19: after level 4 the credits scroll (fire speeds them), the menu returns without
  // "continue" and the scores are saved.
  @Test
  public void creditsFollowTheLastLevel() throws Exception {
    Play.clearRecords();
    Play play = new Play();
    playLevel(play, 3);
    play.press(Play.SOFT_LEFT);
    play.press(Play.UP);
    play.press(Play.FIRE); // back through "continue"
    play.set("score", 7777);
    play.player()[30] = 10; // level 4 won, the level-clear state
    assertTrue(play.until(7, 100));
    assertTrue(play.until(10, 400));
    assertEquals(6, music(play));
    int y = play.get("creditsY");
    play.frames(5);
    assertEquals(y - 10, (int) play.<Integer>get("creditsY"));
    play.hold(Play.FIRE);
    play.frames(5);
    play.release(Play.FIRE);
    assertEquals("faster", y - 35, (int) play.<Integer>get("creditsY"));
    assertTrue(play.until(1, 300));
    assertEquals(0, music(play));
    Vector menu = play.get("mainMenu");
    assertEquals(7, menu.size());
    for (Object entry : menu)
      assertNotEquals(2, ((int[]) entry)[0]);
    play.press(Play.UP);
    play.press(Play.FIRE); // exit, which saves the table again
    Play again = new Play();
    int[] table = again.get("highScores");
    assertEquals(7777 + 2000 + 2500, table[0]);
    assertNotEquals("entered once", table[0], table[1]);
  }
}

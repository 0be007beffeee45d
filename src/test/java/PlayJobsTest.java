import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 7 to 13, played by key codes on the shipped data. */
public class PlayJobsTest {
  static final int CARD = 0xFF303060, LOADBAR = 0xFF40C040, BUBBLE = 0xFFF0F0F0,
      ESCORT = 0xFF20C0C0, GEM = 0xFFFF40FF, GEMOFF = 0xFF606060;

  /** A new game on level 1, its reward screens (job 14) taken as seen. */
  private Play game() {
    Play play = new Play();
    play.newGame();
    play.set("rewardTaken", new boolean[] { true, true, true });
    return play;
  }

  private int cam(Play play) {
    int[][] grid = (int[][]) Play.read(BaseScreen.class, play.screen, "grid");
    return grid[grid.length - 1][0];
  }

  /** The screen after one more paint, 0xAARRGGBB at y * 176 + x. */
  private int[] screen(Play play) {
    Image image = Image.createImage(176, 208);
    play.screen.paint(image.getGraphics());
    int[] px = new int[176 * 208];
    image.getRGB(px, 0, 176, 0, 0, 176, 208);
    return px;
  }

  private int rgb(Play play, int x, int y) {
    return screen(play)[y * 176 + x];
  }

  private Vector<short[]> enemies(Play play) {
    Vector<short[]> list = new Vector<short[]>();
    for (Object o : play.<Vector>get("units"))
      if (o != null && ((short[]) o)[20] == 0 && ((short[]) o)[29] >= 2)
        list.add((short[]) o);
    return list;
  }

  private void walk(Play play, int key, int frames) {
    play.hold(key);
    play.frames(frames);
    play.release(key);
  }

  /** Plays at most max frames, until done; whether it is. */
  private boolean run(Play play, int max, BooleanSupplier done) {
    for (int i = 0; i < max && !done.getAsBoolean(); i++)
      play.frames(1);
    return done.getAsBoolean();
  }

  private void toArea(Play play) {
    play.hold(Play.RIGHT);
    run(play, 100, () -> play.get("activeArea") != null);
    play.release(Play.RIGHT);
  }

  private String text(Play play) {
    return String.join("", play.<String[]>get("pendingText"));
  }

  @Test // Job 7: loading bar, typed intro (a key skips it), level 1, banner
  public void newGameLoadsPlaysTheIntroAndStartsLevelOne() {
    Play play = new Play();
    play.press(Play.FIRE);
    assertEquals(4, Play.state());
    play.frames(5);
    assertNotEquals(LOADBAR, rgb(play, 60, 152));
    play.frames(20);
    assertEquals(LOADBAR, rgb(play, 60, 152)); // filled past x 60
    assertTrue(play.until(6, 100));
    String[] steps = play.screen.painter.texts[8];
    int step = -1;
    boolean typing = false;
    while (Play.state() == 6) {
      if (play.<Boolean>get("introTextReady")) {
        if (play.<Short>get("introStep") != step)
          assertEquals(steps[++step], text(play));
        int shown = play.<int[]>get("textLayout")[13];
        typing |= shown > 0 && shown < steps[step].length();
      }
      play.frames(1);
    }
    assertEquals(3, step);
    assertTrue(typing);
    assertTrue(play.until(5, 100));
    assertEquals(60, play.player()[1]); // at level 1's start
    assertEquals(CARD, rgb(play, 88, 95)); // the level banner
    play.frames(20);
    assertNotEquals(CARD, rgb(play, 88, 95));
    play.press(Play.SOFT_LEFT);
    play.press(Play.FIRE); // a new game again
    assertTrue(play.until(6, 100));
    play.frames(3);
    play.press(Play.UP); // too early to skip
    assertEquals(6, Play.state());
    play.frames(10);
    play.press(Play.UP);
    assertEquals(4, Play.state());
    assertTrue(play.until(5, 100));
  }

  @Test // Job 7: skipped as a step ends, the next intro still starts at step 1
  public void introSkippedAsAStepEndsStartsAtStepOneNextTime() {
    Play play = new Play();
    play.press(Play.FIRE);
    play.until(6, 100);
    run(play, 100, () -> play.<Boolean>get("introTextReady") && text(play).length()
        == play.<int[]>get("textLayout")[13] - play.<int[]>get("textLayout")[16]); // no wait left
    play.press(Play.FIRE); // the frame the first step's text ends
    assertEquals(4, Play.state());
    play.until(5, 100);
    play.press(Play.SOFT_LEFT);
    play.press(Play.FIRE);
    play.until(6, 100);
    play.frames(2);
    assertEquals(play.screen.painter.texts[8][0], text(play));
  }

  @Test // Job 8: moving in the lane, the camera at 5 px a frame, the layers
  public void arrowsMoveInTheLaneAndTheCameraFollows() {
    Play play = game();
    short[] p = play.player();
    walk(play, Play.LEFT, 15);
    assertEquals(10, p[1]); // the lane's left edge, camera at 0
    walk(play, Play.UP, 15);
    assertTrue(p[2] <= 130 && p[2] > 130 - 3); // the top, less one step at most
    walk(play, Play.DOWN, 30);
    assertTrue(p[2] >= 196 && p[2] < 196 + 3);
    walk(play, Play.RIGHT, 30); // to x 160
    assertEquals(160 - 88, cam(play));
    p[1] += 60; // far ahead of the camera
    for (int i = 0; i < 13; i++) {
      int before = cam(play);
      play.frames(1);
      assertEquals(i < 12 ? 5 : 0, cam(play) - before);
    }
    int[][] grid = (int[][]) Play.read(BaseScreen.class, play.screen, "grid");
    for (int[] layer : grid)
      assertEquals(132 * 100, layer[0] * layer[2] + layer[1]);
    assertTrue(grid[0][0] < 132 / 2); // the back layer is slower
  }

  @Test // Job 9: attacks, combo, enemies in all their states, kills, items
  public void fightingKnocksDownAndKillsEnemies() {
    Play play = game();
    toArea(play);
    short[] p = play.player();
    play.press(Play.FIRE);
    assertEquals(5, p[4]); // attacking, facing +x
    p[55] = 90; // 10 experience short of level 2
    p[32] = 60;
    for (short[] e : enemies(play))
      e[32] = 100; // lasts past the 5 hits that knock down
    int seen = 0, best = 0, killed = 0;
    for (int i = 0; i < 600 && (killed == 0 || (seen & 0x80) == 0); i++) {
      Vector<short[]> before = enemies(play);
      int score = play.<Integer>get("score"), xp = p[55], hits = p[69], left = p[70];
      if (i % 3 == 0)
        play.press(Play.FIRE);
      else
        play.frames(1);
      if (left == 1 && p[70] == 0) { // the combo bonus
        score += hits * (hits >= 15 ? 4 : hits >= 9 ? 3 : hits >= 5 ? 2 : 0);
        best = Math.max(best, hits);
      }
      for (short[] e : before) {
        seen |= 1 << e[30] + 1;
        if (!enemies(play).contains(e)) {
          score += e[55];
          if (killed++ == 0) { // level up: health refilled, a skill added
            assertEquals(2, p[54]);
            assertEquals(xp + e[54] - 100, p[55]);
            assertEquals(100, p[32]);
            assertEquals(2, play.<Vector>get("ownedSkills").size());
          }
        }
      }
      assertEquals(score, (int) play.<Integer>get("score"));
      seen |= p[30] == 7 ? 1 : 0; // the combo
    }
    assertEquals(0xdd, seen & 0xdd); // bits state + 1: chase, attack, hurt, down, get up
    assertTrue(best >= 5);
    play = game(); // items block the way and break when struck
    p = play.player();
    p[1] = 380;
    p[2] = 170;
    play.frames(60);
    walk(play, Play.RIGHT, 10);
    assertEquals(415, p[1]); // against the barrel at 440
    play.press(Play.FIRE);
    play.frames(6);
    walk(play, Play.RIGHT, 10);
    assertTrue(p[1] > 450);
  }

  @Test // Job 9: the combo hurts an enemy in its reach
  public void comboHurtsAnEnemyInItsReach() {
    Play play = game();
    toArea(play);
    short[] p = play.player(), e = enemies(play).get(0);
    for (int i = 0; i < 60 && p[30] != 7; i++)
      play.press(Play.FIRE);
    assertEquals(7, p[30]);
    e[32] = 100;
    e[39] = 1000; // no attack of its own
    while (p[30] == 7) {
      e[1] = (short) (p[1] + 30);
      e[2] = p[2];
      play.press(Play.FIRE);
    }
    assertTrue(e[32] < 100);
  }

  @Test // Job 10: an area locks the camera, sends its waves, then lets go
  public void areaLocksTheCameraAndSendsItsWaves() {
    Play play = game();
    toArea(play);
    int[] area = play.get("activeArea");
    walk(play, Play.RIGHT, 20);
    assertTrue(cam(play) <= area[4]);
    // A group 1 enemy is in no area, so its fall leaves the area's count alone.
    short[] p = play.player();
    short[] loner = (short[]) play.call("createUnit", 12, 2, 0, 65, p[1] + 40, p[2], 30, 2, 20, 100, 1);
    loner[32] = 0;
    loner[30] = 5;
    assertTrue(run(play, 30, () -> !enemies(play).contains(loner)));
    assertEquals(2, area[6]);
    for (int group = 3; group <= 4; group++) {
      Vector<short[]> wave = enemies(play);
      assertEquals(2, wave.size());
      for (short[] e : wave) {
        assertEquals(group, e[60]);
        e[32] = 0; // down for good
        e[30] = 5;
      }
      run(play, 30, () -> !enemies(play).containsAll(wave));
      play.frames(1);
    }
    assertNull(play.get("activeArea"));
    assertEquals(BUBBLE, rgb(play, 150, 62));
    walk(play, Play.RIGHT, 20);
    assertTrue(cam(play) > area[4]);
  }

  @Test // Job 11: gauge and gems (three at most), key 0, the skill panel
  public void hitsGiveGemsThatBuySkills() {
    Play play = game();
    toArea(play);
    short[] p = play.player();
    run(play, 100, () -> p[57] > 0);
    assertEquals(10, p[57]); // an enemy's hit
    p[57] = 395;
    run(play, 100, () -> p[59] > 0);
    assertEquals(0, p[57]);
    p[59] = 3;
    p[57] = 395;
    run(play, 100, () -> p[32] < 80);
    assertEquals(3, p[59]); // no fourth gem, and the gauge stands
    assertEquals(395, p[57]);
    Play game = game();
    short[] q = game.player();
    game.press('0'); // no gem, no skill
    assertEquals(0, q[30]);
    q[59] = 1;
    game.press('0'); // the equipped skill (row 0) for one gem
    assertEquals(8, q[30]);
    assertEquals(0, q[59]);
    game.frames(10);
    game.<Vector>get("ownedSkills").addElement(new int[] { 7 }); // owned: heal, two gems
    game.press(Play.POUND);
    String[] names = game.screen.painter.texts[5];
    assertArrayEquals(new String[] { names[0], names[7] }, game.<String[]>get("menuItems"));
    game.press(Play.DOWN);
    assertEquals(1, game.<int[]>get("menuLayout")[0]);
    q[59] = 1;
    int[] shown = screen(game);
    int row = (49 + game.<Integer>get("menuOffsetY")) * 176;
    assertEquals(GEM, shown[row + 121]); // cost 2, one gem owned
    assertEquals(GEMOFF, shown[row + 129]);
    assertEquals(CARD, shown[row + 137]);
    game.press(Play.FIRE); // too few gems
    assertEquals(2, Play.state());
    game.press(Play.UP);
    assertEquals(0, game.<int[]>get("menuLayout")[0]);
    game.press(Play.POUND);
    assertEquals(5, Play.state());
    q[59] = 2;
    q[32] = 50;
    game.press(Play.POUND);
    game.press(Play.DOWN);
    game.press(Play.FIRE); // bought and used
    assertEquals(5, Play.state());
    assertEquals(0, q[59]);
    game.frames(5);
    assertEquals(80, q[32]);
  }

  @Test // Job 11: every skill kind 0 to 9, by key 0, has its effect
  public void everySkillKindHasItsEffect() {
    Play play = game();
    toArea(play);
    short[] p = play.player();
    for (int row : new int[] { 5, 4, 7, 1, 3, 2, 8, 9, 0, 16 }) { // kinds 6, 1 to 5, 7, 8, 0, 9
      Vector<short[]> foes = enemies(play);
      for (short[] e : foes) {
        e[30] = -1; // frozen, harmless
        e[59] = 100;
        e[39] = 1000;
        e[32] = 1000;
        e[1] = (short) (p[1] + 40);
        e[2] = (short) (p[2] + 40);
      }
      short[] e = foes.get(0);
      e[2] = p[2];
      int kind = GameScreen.skillTable[row][0], x = p[1], most = 0;
      boolean down = false, beside = false;
      p[59] = 3;
      p[32] = 50;
      p[66] = p[67] = (short) row;
      play.press('0');
      assertEquals(8, p[30]);
      assertEquals(3 - GameScreen.skillTable[row][1], p[59]);
      for (int i = 0; i < 12; i++) {
        most = Math.max(most, p[30] == 8 ? p[34] : 0);
        down |= e[30] == 5;
        short[] escort = play.get("escort");
        beside |= escort != null && Math.abs(escort[1] - e[1]) == 30 && escort[2] == e[2];
        play.frames(1);
      }
      if (kind == 0) // the escort summoned
        assertTrue(p[65] == 1 && play.get("escort") != null);
      if (kind == 6) // an escort beside the enemy, for one attack
        assertTrue(beside && e[32] < 1000 && play.get("escort") == null);
      if (kind == 1)
        assertTrue(down); // the shot knocks down
      if (kind == 2)
        assertEquals(80, p[32]); // 30 percent healed
      if (kind >= 3 && kind <= 5) { // the attack boosted while it lasts
        assertEquals(10 * GameScreen.skillTable[row][2] / 100, most);
        assertEquals(10, p[34]);
        assertTrue(kind != 3 || p[1] >= x + 15); // the dash
        assertTrue(kind != 5 || e[32] < 1000); // the shot
      }
      if (kind == 7)
        assertEquals(20, p[34]);
      assertTrue(kind < 7 || p[55 + kind] > 130); // timers 62, 63, 64
      if (kind == 8) { // a hit taken heals 5
        e[59] = 1;
        e[39] = 0;
        run(play, 40, () -> p[32] != 50);
        assertEquals(50 - e[34] + 5, p[32]);
        play.frames(5);
      }
      if (kind == 9) // the escort kills at one hit
        assertTrue(run(play, 40, () -> !enemies(play).contains(e)));
    }
  }

  @Test // Job 12: the escort follows, fights, shows its health, can die
  public void escortFollowsFightsAndCanDie() {
    Play play = game();
    short[] p = play.player();
    p[59] = 1;
    play.press('0');
    play.frames(10);
    short[] e = play.get("escort");
    walk(play, Play.RIGHT, 20);
    assertTrue(e[1] > 100); // it set out at 60
    e[32] = 50;
    int[] shown = screen(play);
    assertEquals(ESCORT, shown[27 * 176 + 20]); // half the 40 px bar from x 4
    assertNotEquals(ESCORT, shown[27 * 176 + 30]);
    toArea(play);
    assertTrue(run(play, 200, () -> enemies(play).stream().anyMatch(f -> f[32] < f[33])));
    e[32] = 1; // hurt by the escort alone; now it falls
    assertTrue(run(play, 200, () -> play.get("escort") == null));
    assertEquals(0, p[65]);
    assertNotEquals(ESCORT, rgb(play, 10, 27));
  }

  @Test // Job 13: the event item tells a random outcome
  public void eventItemTellsARandomOutcome() {
    Play play = game();
    short[] p = play.player(), item = null;
    for (Object o : play.<Vector>get("units"))
      if (o != null && ((short[]) o)[20] == 2 && ((short[]) o)[30] == 2)
        item = (short[]) o;
    p[1] = 830;
    play.frames(160); // the camera catches up
    String[][] texts = play.screen.painter.texts;
    for (int visit = 0; visit < 8; visit++) {
      p[32] = 60;
      play.set("score", 1000);
      Vector types = play.get("ownedSkills");
      int skills = types.size(), frames = 0;
      item[29] = 0; // ready again
      walk(play, Play.RIGHT, 2);
      assertEquals(3, Play.state());
      play.frames(1);
      int k = Arrays.asList(texts[9]).indexOf(text(play)) + 1; // 0: none of them, a new skill
      assertTrue(k > 0 || text(play).equals(texts[10][6]));
      assertEquals(k == 0 ? skills + 1 : skills, types.size());
      assertEquals(k == 0 || k > 4 ? 60 : k < 3 ? 30 : 100, p[32]); // halved or refilled
      assertEquals(k < 5 ? 1000 : k < 7 ? 700 : 1300, (int) play.<Integer>get("score"));
      play.press(Play.SOFT_RIGHT); // not yet
      assertEquals(3, Play.state());
      if (visit % 2 == 0)
        play.hold(Play.FIRE);
      for (; play.<Boolean>get("waitingChoice"); frames++)
        play.frames(1);
      play.release(Play.FIRE);
      assertTrue(visit % 2 == 0 ? frames < 6 : frames > 10);
      play.press(Play.SOFT_RIGHT);
      assertEquals(5, Play.state());
    }
  }
}

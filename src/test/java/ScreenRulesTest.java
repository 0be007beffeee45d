import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** GameScreen's private rules: lane scrolling, text wrapping and paging, the unit lists. */
public class ScreenRulesTest {
  private final Play play = new Play();
  private final int[] metrics = { 0, 0, 0, 12, 0, 3, 0, 0 }; // a line step of 12 + 3

  private Object call(String name, Object... args) throws Exception {
    for (Method m : GameScreen.class.getDeclaredMethods())
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(play.screen, args);
      }
    throw new NoSuchMethodException(name);
  }

  // The applied delta, then each lane's {pixels, remainder} after scrolling.
  private String scroll(int[][] lanes, int delta) throws Exception {
    String after = "" + call("scrollLayers", lanes, delta);
    for (int[] lane : lanes)
      after += " " + lane[0] + "," + lane[1];
    return after;
  }

  // Lanes {pixels, remainder, units a pixel, limit} move together; overshoot is pulled back.
  @Test
  public void scrollLanesStopsAtBothEnds() throws Exception {
    int[][] lane = { { 2, 0, 100, 5 } };
    assertEquals("150 3,50", scroll(lane, 150));
    assertEquals("-350 0,0", scroll(lane, -400));
    assertEquals("500 5,0", scroll(lane, 650));
    assertEquals("1000 10,0 20,0", scroll(new int[][] { { 0, 0, 100, 10 }, { 0, 0, 50, 30 } },
        1200));
  }

  private String wrap(int chars, boolean punctuation, String... texts) throws Exception {
    int width = chars * play.screen.font.stringWidth("a");
    String all = "";
    for (String line : (String[]) call("wrapText", play.screen.font, texts, width, punctuation))
      all += "|" + line;
    return all;
  }

  // Lines break before what would not fit; "{...}" stays whole without its braces.
  @Test
  public void wrapTextBreaksLines() throws Exception {
    assertEquals("|aaa|aa", wrap(3, false, "aaaaa"));
    assertEquals("|a|aaa|a", wrap(3, false, "a{aaa}a"));
    assertEquals("|a{a", wrap(9, false, "a{a"));
    assertEquals("|aa||a", wrap(3, false, "aa", "", "a"));
    assertEquals("|aaa|.", wrap(3, false, "aaa."));
    assertEquals("|aa|a\u3002", wrap(3, true, "aaa\u3002"));
  }

  private int[] layout(String lines, boolean clamp) throws Exception {
    return (int[]) call("buildTextLayout", play.screen.font, metrics, lines.split(","), 100, 60,
        clamp, 0);
  }

  // Rows, pages and limits; the cursor drags the window with a row of look-ahead.
  @Test
  public void layoutScrollsAndPages() throws Exception {
    int[] l = layout("a,bb,c,d,e,f,g,h", false);
    assertArrayEquals(new int[] { 4, 57, 15 }, new int[] { l[2], l[4], l[5] });
    assertArrayEquals(new int[] { 1, 2, 4 }, new int[] { l[7], l[9], l[10] });
    assertEquals((100 - play.screen.font.stringWidth("bb")) / 2, l[6]);
    String tops = "";
    for (int i = 0; i < 7; i++)
      tops += call("scrollDown", l) + "" + l[11] + " ";
    assertEquals(false, call("scrollDown", l));
    for (int i = 0; i < 8; i++) {
      call("scrollUp", l);
      tops += l[11];
    }
    assertEquals("true0 true0 true1 true2 true3 true4 true4 44321000", tops);
    for (int i = 0; i < 8; i++)
      call("pageDown", l);
    call("pageUp", l);
    assertArrayEquals(new int[] { 0, 3 }, new int[] { l[0], l[11] });
    int[] two = layout("a,b", true);
    assertArrayEquals(new int[] { 1, 2 }, new int[] { two[9], two[10] });
    call("pageDown", two);
    call("scrollDown", two);
    assertArrayEquals(new int[] { 1, 0 }, new int[] { two[0], two[11] });
  }

  // One character at a time with waits between, scrolling to new lines; fast mode shows a line
  // a call.
  @Test
  public void advanceTextRevealsAndScrolls() throws Exception {
    String[] lines = { "ab", "cd", "e", "f", "g" };
    int[] l = (int[]) call("buildMenuLayout", play.screen.font, metrics, lines, 100, 60, 2, 3, 0);
    String shown = "";
    boolean revealed = true;
    while ((Boolean) call("advanceText", lines, l, 2, 3)) {
      String now = lines[l[12]].substring(0, l[13]);
      for (int i = l[12] - 1; i >= 0; i--)
        now = lines[i] + now;
      assertFalse("a wait between characters", revealed && !now.equals(shown));
      revealed = !now.equals(shown);
      assertTrue(!revealed || now.equals(shown + "abcdefg".charAt(shown.length())));
      assertTrue(l[12] - l[11] < l[10] && l[12] >= l[11]);
      shown = now;
    }
    assertEquals("abcdefg", shown);
    assertArrayEquals(new int[] { 4, 1, 1 }, new int[] { l[10], l[11], l[18] });
    assertEquals(false, call("advanceText", lines, l, 2, 3));
    int[] fast = (int[]) call("buildMenuLayout", play.screen.font, metrics, lines, 100, 60, 0, 1,
        0);
    for (int i = 0; i < 5; i++) {
      assertEquals(true, call("advanceText", lines, fast, 0, 1));
      assertArrayEquals(new int[] { i, lines[i].length() }, new int[] { fast[12], fast[13] });
    }
    assertEquals(false, call("advanceText", lines, fast, 0, 1));
  }

  private final short[] a = { -2, -2 }, b = { -2, -2 };
  private final Vector units = new Vector();
  {
    play.set("units", units);
    play.set("yOrderHead", a);
    play.set("xOrderHead", b);
  }

  // The keys along a list from head[0], checked against the walk back from head[1].
  private String walk(short[] head, int slot, int key) {
    String up = "", down = "";
    for (int i = head[0]; i >= 0; i = ((short[]) units.elementAt(i))[slot])
      up += " " + ((short[]) units.elementAt(i))[key];
    for (int i = head[1]; i >= 0; i = ((short[]) units.elementAt(i))[slot + 1])
      down = " " + ((short[]) units.elementAt(i))[key] + down;
    assertEquals(up, down);
    return up.trim();
  }

  private short[] unit(int x, int y) throws Exception {
    short[] u = new short[64];
    u[1] = (short) x;
    u[2] = (short) y;
    call("addUnit", u);
    return u;
  }

  // List A's y keys / list B's x keys.
  private String lists() {
    return walk(a, 16, 2) + " / " + walk(b, 18, 1);
  }

  private void move(short[] u, int x, int y) throws Exception {
    u[1] = (short) x;
    u[2] = (short) y;
    call("sortLinks", units, u, 2, a, 16);
    call("sortLinks", units, u, 1, b, 18);
  }

  // List A stays ordered by y and list B by x through adds, moves and removals; a removed unit's
  // slot is nulled and reused.
  @Test
  public void unitListsStayOrdered() throws Exception {
    short[] u0 = unit(50, 100), u1 = unit(10, 120), u2 = unit(90, 80);
    unit(30, 110);
    unit(70, 105);
    assertEquals("80 100 105 110 120 / 10 30 50 70 90", lists());
    move(u1, 100, 90);
    move(u2, 5, 200);
    assertEquals("90 100 105 110 200 / 5 30 50 70 100", lists());
    call("removeUnit", units, u0);
    assertNull(units.elementAt(0));
    assertEquals(-1, u0[16] & u0[17] & u0[18] & u0[19]);
    call("removeUnit", units, u2);
    assertEquals("90 105 110 / 30 70 100", lists());
    assertSame(unit(60, 95), units.elementAt(0));
    assertEquals("90 95 105 110 / 30 60 70 100", lists());
  }
}

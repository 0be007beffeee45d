/*
 * Drives the main menu with phone key codes through Play and checks GameScreen's private fields,
 * read by reflection. A @Before step deletes every record store, so each test starts from default
 * scores and settings. The stored scores and sound flag are checked by building a second Play
 * after an exit or destroyApp, which loads what the first one saved.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

import cylalio.mobile.GameStore;
import cylalio.mobile.nokia.n60m2.BaseMidlet;

/** Jobs 2 to 6: the main menu, its pages, the scores, the sound setting and exit. */
public class MenuTest {
  @Before
  public void forgetRecords() throws Exception {
    new Play();
    Play.clearRecords();
  }

  /**
   * The id of the highlighted row: element 0 of the int[] at menuIndex in mainMenu.
   */
  private int entry(Play play) {
    Vector menu = play.get("mainMenu");
    return ((int[]) menu.elementAt(play.<Integer>get("menuIndex")))[0];
  }

  @Test
  public void cursorWrapsAtBothEnds() {
    Play play = new Play();
    play.frames(1);
    // UP from the first row wraps to the last row, exit (id 9), and the cursor sprite shows the
    // same id; DOWN then wraps to row 0, and a second DOWN reaches row 1 (id 3).
    play.press(Play.UP);
    assertEquals(9, entry(play));
    assertEquals(9, play.<short[]>get("cursorFrame")[4]);
    play.press(Play.DOWN);
    play.press(Play.DOWN);
    assertEquals(3, entry(play));
  }

  @Test
  public void infoPagesOpenScrollAndGoBack() {
    Play play = new Play();
    play.frames(1);
    // Rows 1 to 3 open pages 1 to 3; two frames are needed before pendingText holds the page.
    int[] pages = { 1, 2, 3 };
    for (int page = 0; page < pages.length; page++) {
      play.press(Play.DOWN);
      play.press(Play.FIRE);
      assertFalse(play.<Boolean>get("mainMenuActive"));
      play.frames(2);
      String[] lines = play.get("pendingText");
      assertEquals(play.screen.painter.texts[pages[page]][0], lines[0]);
      if (page == 0) {
        play.press(Play.DOWN);
        assertEquals("a long page scrolls", 1, play.<int[]>get("infoLayout")[11]);
        play.press(Play.UP);
        assertEquals(0, play.<int[]>get("infoLayout")[11]);
      }
      play.press(Play.SOFT_RIGHT);
      assertTrue(play.<Boolean>get("mainMenuActive"));
    }
  }

  @Test
  public void scoresShowDefaultsThenTheStoredTable() throws Exception {
    Play play = new Play();
    // With no store, the defaults are loaded.
    assertArrayEquals(new int[] { 5000, 4500, 4000, 3500, 3000 }, play.<int[]>get("highScores"));
    for (int i = 0; i < 4; i++)
      play.press(Play.DOWN);
    play.press(Play.FIRE);
    play.frames(2);
    assertArrayEquals(play.screen.painter.texts[4], play.<String[]>get("pendingText"));
    play.set("score", 4200);
    play.press(Play.SOFT_RIGHT);
    play.press(Play.DOWN);
    play.press(Play.DOWN);
    // Row 4 is scores, so two more DOWNs reach row 6, exit; 4200 goes in third place and 3000
    // drops off.
    play.press(Play.FIRE); // exit saves the scores
    Play again = new Play();
    assertArrayEquals(new int[] { 5000, 4500, 4200, 4000, 3500 }, again.<int[]>get("highScores"));
  }

  @Test
  public void soundToggleIsKeptAcrossRestarts() throws Exception {
    Play play = new Play();
    for (int i = 0; i < 5; i++)
      play.press(Play.DOWN);
    play.press(Play.FIRE);
    // The sound row's id changes from 7 to 8 once sound is off.
    assertEquals(8, entry(play));
    assertFalse(play.screen.isSoundEnabled());
    play.midlet.destroyApp(true); // closed by the platform
    assertFalse(GameStore.getFlag(GameStore.loadSettings(), 0, true));
    Play again = new Play();
    assertFalse(again.screen.isSoundEnabled());
    Vector menu = again.get("mainMenu");
    assertEquals(8, ((int[]) menu.elementAt(5))[0]);
    for (int i = 0; i < 5; i++)
      again.press(Play.DOWN);
    again.press(Play.FIRE);
    assertTrue(again.screen.isSoundEnabled());
    assertEquals(7, entry(again));
  }

  @Test
  public void exitSavesAndEndsTheMidlet() throws Exception {
    Play play = new Play();
    // Two UPs wrap from row 0 to row 5, sound.
    play.press(Play.UP);
    play.press(Play.UP);
    play.press(Play.FIRE); // sound off
    play.set("score", 9000);
    play.press(Play.DOWN);
    play.press(Play.FIRE); // exit
    assertTrue((Boolean) Play.read(MIDlet.class, play.midlet, "destroyed"));
    assertFalse((Boolean) Play.read(BaseMidlet.class, null, "running"));
    Play again = new Play();
    assertEquals(9000, again.<int[]>get("highScores")[0]);
    assertFalse(again.screen.isSoundEnabled());
  }
}

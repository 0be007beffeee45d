/*
 * Loads the generated map file with TileMap.loadMap and checks TileMap's static tables after each
 * load: objectTypes from the shared header, regions and objects from the chosen section, and the
 * tile naming the background. A TileMap parses the header on its first load only, so the test
 * clears objectTypes and reads null as a skipped header. Only sections 0 to 3 exist; section 4 or
 * an absent file returns false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import cylalio.game.gmm.direct.TileMap;

/** TileMap.loadMap on the shipped levels, with GameScreen reading its part of the header. */
public class TileMapTest {
  static final String FILE = "/res/176x208.jMef";
  private final Play play = new Play();

  private TileMap map() {
    TileMap map = new TileMap();
    map.init(play.screen, 0, 0, 176, 208, 20, 20, new int[3], new int[3], 0, -1, 0, 0);
    return map;
  }

  // Each section, in any order, gives its own map; the header is parsed once, then skipped.
  @Test
  public void everySectionLoadsItsMap() {
    TileMap map = map();
    int[] order = { 2, 0, 3, 1 };
    for (int k = 0; k < order.length; k++) {
      int n = order[k];
      // Cleared each round so that null after a later load proves the header was skipped rather
      // than left over.
      TileMap.objectTypes = null;
      assertTrue(map.loadMap(FILE, n, 0));
      if (k == 0) {
        assertEquals(12, TileMap.objectTypes.length);
        assertEquals(9, TileMap.objectTypes[0][0]);
        assertEquals(18, TileMap.objectTypes[8][0]);
      } else {
        assertNull("the header is skipped", TileMap.objectTypes);
      }
      assertEquals("level " + n + " background", n + 1, map.getTileValue(0, 0, 2));
      assertArrayEquals(new int[] { 60, 11, 1, 60 }, new int[] { map.mapTileCount[0],
          map.mapTileCount[1], map.layerCount, map.startCol });
      assertEquals(6, TileMap.regions.length);
      assertArrayEquals(new short[] { 26, 0, 34, 0, 0, 0, 26, 0, 34 }, TileMap.regions[2]);
      assertArrayEquals(new short[] { 0, 1, 0, 3, 2, 0, 0, 0, 0 }, TileMap.objects[0]);
      int boss = -1;
      for (short[] o : TileMap.objects)
        if (o[1] == 2) { // group 2, one a level
          assertEquals(-1, boss);
          boss = o[0];
        }
      assertEquals(n + 5, boss);
    }
    assertTrue(map().loadMap(FILE, 3, 0));
    assertEquals("a new map reads the header", 12, TileMap.objectTypes.length);
  }

  // No such section, or no such file: false.
  @Test
  public void missingSectionOrFileFails() {
    TileMap map = map();
    assertFalse(map.loadMap(FILE, 4, 0));
    assertNull(TileMap.objects);
    assertFalse(map.loadMap("/res/none.jMef", 0, 0));
    assertTrue(map.loadMap(FILE, 1, 0));
    assertEquals(2, map.getTileValue(0, 0, 2));
    assertFalse(map.loadMap(FILE, 4, 0));
  }
}

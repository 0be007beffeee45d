/*
 * Loads tile maps from a packed resource stream and works out how many tiles cover the view. init
 * stores the renderer, scroll, view and tile sizes and then derives tile counts. loadMap needs
 * that renderer for its first read. On the first load it parses a shared header with the object
 * types and the renderer's data, and on later loads it skips that header. It then follows length
 * prefixes to the chosen section and map and fills the layers, regions and objects. tileSize and
 * the three object tables are static, so all instances share them.
 */
package cylalio.game.gmm.direct;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import cylalio.mobile.Renderer;

public final class TileMap {
  private Renderer painter;
  public static int[] tileSize = new int[2];
  public int[] viewSize;
  public int[] viewOffset;
  public int[] scrollPos;
  public int[] tileCount;
  private int[] startOffset;
  public int[] mapTileCount;
  public int[] mapPixelSize;
  public int layerCount;
  public int startCol;
  public int startRow;
  public int spareCount;
  public int entryCount;
  private int[] layerFlags;
  private int[] scratch;
  private byte[][][] tiles;
  private byte[] layerKinds;
  private boolean loaded;
  private boolean headerRead;
  public static short[][] objectTypes;
  public static short[][] regions;
  public static short[][] objects;

  public TileMap() {
    scratch = new int[2];
    headerRead = false;
    viewSize = new int[2];
    viewOffset = new int[2];
    scrollPos = new int[2];
    tileCount = new int[2];
    startOffset = new int[2];
    mapTileCount = new int[2];
    mapPixelSize = new int[2];
  }

  public final void init(Renderer painter, int scrollX, int scrollY,
      int viewWidth, int viewHeight, int tileWidth, int tileHeight,
      int[] indexesA, int[] indexesB, int spare, int extra1, int extra2,
      int extra3) {
    this.painter = painter;
    scrollPos[0] = scrollX;
    scrollPos[1] = scrollY;
    viewSize[0] = viewWidth;
    viewSize[1] = viewHeight;
    spareCount = spare;
    tileSize[0] = tileWidth;
    tileSize[1] = tileHeight;
    computeLayout();
  }

  /**
   * mapPixelSize uses mapTileCount, which only loadMap sets, so it is right only when init runs
   * after the map is loaded.
   */
  private void computeLayout() {
    try {
      tileCount[0] = viewSize[0] / tileSize[0];
      tileCount[1] = viewSize[1] / tileSize[1];

      // A view that holds exactly n tiles can touch n+1 of them at an unaligned scroll, and a
      // partial fit of floor n can touch n+2. For example, 176/16 gives 11+1 = 12, and 180/16
      // gives 11+2 = 13.
      if (tileSize[0] * tileCount[0] < viewSize[0])
        tileCount[0] += 2;
      else
        tileCount[0] += 1;
      if (tileSize[1] * tileCount[1] < viewSize[1])
        tileCount[1] += 2;
      else
        tileCount[1] += 1;

      startOffset[0] = 0;
      startOffset[1] = 0;
      scratch[0] = 0;
      scratch[1] = 0;
      mapPixelSize[0] = mapTileCount[0] * tileSize[0];
      mapPixelSize[1] = mapTileCount[1] * tileSize[1];
    } catch (Exception exception) {
      return;
    }
  }

  public final int getTileValue(int layer, int row, int column) {
    // Only layers of kind 4 hold readable tile bytes; other kinds give -1.
    if (layerKinds[layer] != 4 || tiles[layer] == null)
      return -1;
    // The mask gives 0 to 255, so stored bytes above 127 stay positive and never clash with -1.
    // layer must be below layerCount, because spare slots have no entry in layerKinds.
    return tiles[layer][row][column] & 0xff;
  }

  private static short[][] readShortTable(DataInputStream d) throws Exception {
    // Format: a row count, then for each row a length followed by that many shorts.
    short size = d.readShort();

    short[][] table = new short[size][];
    for (int r = 0; r < size; r++) {
      short rowLength = d.readShort();
      table[r] = new short[rowLength];
      for (int n = 0; n < rowLength; n++)
        table[r][n] = d.readShort();
    }

    return table;
  }

  public static String[] readStringArray(DataInputStream d) throws IOException {
    short size = d.readShort();

    String[] strings = new String[size];
    for (int i = 0; i < size; i++)
      strings[i] = d.readUTF();

    return strings;
  }

  public final boolean loadMap(String srcFileName, int mapSection,
      int mapNumber) {
    loaded = false;
    InputStream input = getClass().getResourceAsStream(srcFileName);
    DataInputStream d = new DataInputStream(input);
    try {
      // len is the byte size of the shared header, which is skipped whenever headerRead is already
      // set.
      int len = d.readInt();
      if (!headerRead) {
        objectTypes = null;
        objectTypes = readShortTable(d);
        painter.readData(d);
        // One short after the renderer data is read and discarded, so readData must consume
        // exactly its own part.
        d.readShort();
        headerRead = true;
      } else {
        d.skip(len);
      }

      tiles = null;
      layerKinds = null;
      layerFlags = null;
      regions = null;
      objects = null;
      System.gc();
      entryCount = d.readShort();
      if (mapSection < entryCount) {
        // The last length read is the size of the data to skip
        int i = 0;
        // For mapSection 2 this reads three ints and skips the third's length, which passes
        // sections 0 and 1.
        do {
          i = d.readInt();
        } while (--mapSection >= 0);

        if (i > 0)
          d.skip(i);
        // The test is <=, so mapNumber may equal the count read here.
        if (mapNumber <= d.readShort()) {
          i = 0;
          do {
            i = d.readInt();
          } while (--mapNumber >= 0);

          if (i > 0)
            d.skip(i);
          mapTileCount[0] = d.readShort();
          mapTileCount[1] = d.readShort();
          layerCount = d.readShort();
          startCol = d.readShort();
          startRow = d.readShort();
          // The spareCount slots after the loaded layers stay null.
          tiles = new byte[layerCount + spareCount][][];
          layerKinds = new byte[layerCount];
          layerFlags = new int[layerCount];

          for (int z = 0; z < layerCount; z++) {
            layerKinds[z] = d.readByte();
            layerFlags[z] = d.readByte();
            short columns = d.readShort();
            short rows = d.readShort();

            tiles[z] = new byte[rows][];
            for (int r = 0; r < rows; r++) {
              tiles[z][r] = new byte[columns];
              for (int k = 0; k < columns; k++)
                tiles[z][r][k] = d.readByte();
            }

          }

          // Three tables follow the layers: regions, one that is read and discarded, and objects.
          regions = null;
          regions = readShortTable(d);
          readShortTable(d);
          objects = null;
          objects = readShortTable(d);
          loaded = true;
        }
      }
    } catch (Exception exception) {
      // A missing resource makes getResourceAsStream return null, so the first read fails here and
      // loaded stays false.
      System.out.println("GMM ERROR: " + exception.toString());
    } finally {
      try {
        d.close();
      } catch (Exception exception1) {
        System.out.println("GMM ERROR: " + exception1.toString());
      }
    }
    System.gc();
    // This runs even after a failure, using startCol and startRow from the last values read.
    viewOffset[0] = startCol * tileSize[0];
    viewOffset[1] = startRow * tileSize[1];
    return loaded;
  }
}

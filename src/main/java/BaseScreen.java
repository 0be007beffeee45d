/*
 * Builds a screen's font metrics and lookup tables on top of BaseMidlet, and gives each screen its
 * own TileMap engine. The constructor measures a real font against the fontDefaults metrics and
 * rewrites that array in place. getFontMetrics then returns those metrics. The tables are reached
 * by index through tableSet and limitSet.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.direct.TileMap;
import cylalio.mobile.nokia.n60m2.BaseMidlet;

public abstract class BaseScreen extends BaseMidlet {
  TileMap engine;
  Font font;
  int[] fontInfo;
  static final int[] defaultInfo = { 0, Font.SIZE_LARGE, Font.STYLE_PLAIN, 13,
      2, 1, 20, 16 };
  static final int[] fontDefaults = { 0, Font.SIZE_LARGE, Font.STYLE_PLAIN, 0,
      0, 0, 0, 0 };
  public static byte[] cache = null;
  /**
   * In each row of this table and the tables below, the second entries of the four-int groups add
   * up to 100.
   */
  static final int[][][] pieceTable = { { { 6, 100, 0, 0 } },
      { { 7, 100, 0, 0 } }, { { 8, 100, 0, 0 } },
      { { 2, 40, 0, 0 }, { 9, 60, 0, 0 } } };
  /**
   * Has one limit per row of pieceTable, so both must keep the same length and order.
   */
  static final int[] pieceLimits = { 500, 800, 1000, 1000 };
  /**
   * Like pieceTable, this table and the two bonus tables each have exactly one limit per row in
   * the array that follows them (5, 5 and 6 rows).
   */
  static final int[][][] pieceTableWide = { { { 0, 100, 0, 0 } },
      { { 2, 50, 0, 0 }, { 4, 50, 0, 0 } }, { { 2, 50, 0, 0 }, { 3, 50, 0, 0 } },
      { { 2, 50, 0, 0 }, { 5, 50, 0, 0 } }, { { 1, 100, 0, 0 } } };
  static final int[] pieceLimitsWide = { 500, 800, 800, 1000, 1000 };
  static final int[][][] bonusTable = { { { 10, 100, 0, 0 } },
      { { 2, 50, 0, 0 }, { 13, 50, 0, 0 } },
      { { 2, 50, 0, 0 }, { 12, 50, 0, 0 } },
      { { 2, 50, 0, 0 }, { 11, 50, 0, 0 } }, { { 14, 100, 0, 0 } } };
  static final int[] bonusLimits = { 500, 600, 700, 800, 1000 };
  static final int[][][] bonusTableWide = { { { 10, 100, 0, 0 } },
      { { 2, 50, 0, 0 }, { 13, 50, 0, 0 } },
      { { 2, 50, 0, 0 }, { 12, 50, 0, 0 } },
      { { 2, 50, 0, 0 }, { 11, 50, 0, 0 } },
      { { 2, 50, 0, 0 }, { 5, 50, 0, 0 } }, { { 1, 100, 0, 0 } } };
  static final int[] bonusLimitsWide = { 500, 600, 700, 800, 1000, 1000 };
  /**
   * Has 15 rows, the same count as the first entries 0 to 14 found across the tables above.
   */
  static final int[][] pieceSprites = { { 5, 1, 0 }, { 7, 0, 0 }, { 6, 0, 0 },
      { 6, 2, 0 }, { 6, 1, 1 }, { 6, 3, 0 }, { 5, 0, 0 }, { 7, 1, 0 },
      { 8, 0, 0 }, { 8, 1, 0 }, { 5, 3, 0 }, { 6, 4, 0 }, { 6, 5, 0 },
      { 6, 6, 0 }, { 7, 2, 0 } };
  /**
   * Keep the same order as limitSet: index 0 is the wide piece table, 1 piece, 2 bonus, 3 wide
   * bonus.
   */
  static final int[][][][] tableSet = { pieceTableWide, pieceTable, bonusTable,
      bonusTableWide };
  static final int[][] limitSet = { pieceLimitsWide, pieceLimits, bonusLimits,
      bonusLimitsWide };
  int[][][] layers;
  int[][] grid;
  static final short[] trackingRadius = { 0, 10, 30, 60, 60, 60, 60, 60, 0, 0 };

  public BaseScreen(MIDlet parent) {
    super(parent);
    // createFont writes into the static fontDefaults array itself, so every screen shares the same
    // metrics and the last one built sets them.
    setFont(createFont(fontDefaults), fontDefaults);
    engine = new TileMap();
  }

  // info: face, size, style, height, spacing, extra, expected height, line height
  private static Font createFont(int[] info) {
    Font created;
    // getFont takes face, style and size, hence indexes 0, 2 and 1. If the real height differs
    // from the expected height at index 6, the real height is kept and spacing and extra are
    // cleared. fontDefaults expects 0, so any nonzero height replaces its index 3.
    if ((created = Font.getFont(info[0], info[2], info[1])).getHeight() != info[6]) {
      info[3] = created.getHeight();
      info[5] = 0;
      info[4] = 0;
      System.out.println("Font not default");
    }
    // Line height is height plus extra: a measured height of 22 with extra cleared gives 22.
    info[7] = info[3] + info[5];

    return created;
  }

  private void setFont(Font f, int[] info) {
    font = f;
    fontInfo = info;
  }

  /**
   * The array itself is returned, not a copy, so callers that write to it change the shared
   * metrics.
   */
  public final int[] getFontMetrics() {
    if (fontInfo != null)
      return fontInfo;
    return defaultInfo;
  }

}

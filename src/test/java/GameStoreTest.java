import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import cylalio.mobile.GameStore;

/** GameStore: the settings string, the one-record stores and the score sort. */
public class GameStoreTest {
  @Before
  public void emptyStores() throws Exception {
    new Play();
    Play.clearRecords();
  }

  // "[key]=value" entries: defaults, whole-entry replacement anywhere, no match inside "[13]=".
  @Test
  public void flagsReadAndReplaceWholeEntries() {
    assertTrue(GameStore.getFlag(null, 0, true));
    String p = GameStore.setFlag(null, 0, true);
    p = GameStore.setFlag(p, 13, true);
    p = GameStore.setFlag(p, 2, false);
    assertEquals("[0]=1[13]=1[2]=0", p);
    assertTrue(GameStore.getFlag(p, 3, true));
    assertFalse(GameStore.getFlag(p, 3, false));
    p = GameStore.setFlag(p, 13, false); // middle
    p = GameStore.setFlag(p, 2, true); // end
    assertEquals("[0]=1[13]=0[2]=1", p);
    assertTrue(GameStore.getFlag(p, 0, false));
    assertFalse(GameStore.getFlag(p, 13, true));
    assertTrue(GameStore.getFlag(p, 2, false));
    assertEquals("[1]=1[2]=0", GameStore.setFlag("[1]=10[2]=0", 1, true));
    assertEquals("[13]=1[3]=0", GameStore.setFlag("[13]=1", 3, false));
  }

  // One record a store: a save overwrites it, null data fails, a missing store reads null.
  @Test
  public void recordsKeepOneOverwrittenEntry() throws Exception {
    assertNull(GameStore.readRecord("none"));
    assertTrue(GameStore.writeRecord("s", new byte[] { 1, 2, 3 }));
    assertTrue(GameStore.writeRecord("s", new byte[] { 4 }));
    assertFalse(GameStore.writeRecord("s", null));
    assertArrayEquals(new byte[] { 4 }, GameStore.readRecord("s"));
    RecordStore store = RecordStore.openRecordStore("s", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    assertFalse(GameStore.writeRecord("n", null));
    assertNull(GameStore.readRecord("n"));
  }

  // The score table order: largest first, ties and any start order.
  @Test
  public void sortDescendingOrdersInPlace() {
    int[][] in = { { 3, 7, 5 }, { 1, 2, 3, 4, 5 }, { 5, 4, 3 }, { 2, 9, 2, 0, 9 }, {} };
    int[][] out = { { 7, 5, 3 }, { 5, 4, 3, 2, 1 }, { 5, 4, 3 }, { 9, 9, 2, 2, 0 }, {} };
    for (int i = 0; i < in.length; i++) {
      GameStore.sortDescending(in[i]);
      assertArrayEquals(out[i], in[i]);
    }
  }
}

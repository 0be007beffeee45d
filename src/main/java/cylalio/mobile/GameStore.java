/*
 * Static helpers for random numbers, an in-place descending sort, and single-record storage in
 * RMS. Settings are kept as one string of "[key]=value" entries: getFlag and setFlag read and edit
 * it in memory, and saveSettings writes it to record 1 of "GAMEPROPS".
 */
package cylalio.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameStore {
  private static Random random;

  static {
    random = new Random();
  }

  private GameStore() {
  }

  public static int random(int bound) {
    // The remainder lies between -(bound-1) and bound-1, so abs gives 0 to bound-1: -17 with bound
    // 5 gives 2. A bound of 0 throws.
    return Math.abs(random.nextInt() % bound);
  }

  public static void sortDescending(int[] values) {
    // Insertion sort that stops at the first pair already in order. [3,9,5] becomes [9,3,5] and
    // then [9,5,3]. Equal values are not swapped.
    for (int outer = 0; outer < values.length; outer++) {
      for (int inner = outer; inner > 0; inner--) {
        if (values[inner - 1] < values[inner])
          swap(values, inner, inner - 1);
        else
          break;
      }
    }
  }

  private static void swap(int[] values, int left, int right) {
    int temp = values[left];
    values[left] = values[right];
    values[right] = temp;
  }

  public static boolean writeRecord(String name, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      // Record 1 is assumed to be the only record. An empty store gets it added, and otherwise it
      // is overwritten.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      // Any failure, including null data, falls through to return false.
      return true;
    } catch (Exception ignored) {
    } finally {
      try {
        if (store != null)
          store.closeRecordStore();
      } catch (Exception ignored) {
      }
    }
    return false;
  }

  public static byte[] readRecord(String name) {
    byte[] data = null;
    RecordStore store = null;
    try {
      // Opening with create set to true makes a missing store empty, so getRecord(1) throws and
      // null is returned.
      store = RecordStore.openRecordStore(name, true);
      data = store.getRecord(1);
    } catch (Exception exception) {
    } finally {
      try {
        if (store != null)
          store.closeRecordStore();
      } catch (Exception exception1) {
      }
    }
    return data;
  }

  public static String loadSettings() {
    byte[] data = readRecord("GAMEPROPS");
    if (data != null)
      return new String(data);
    return null;
  }

  public static void saveSettings(String props) {
    if (props != null)
      writeRecord("GAMEPROPS", props.getBytes());
  }

  // Properties are kept in one string as "[key]=value" entries
  private static String getProp(String props, int key, String dflt) {
    String tag = new StringBuffer().append("[").append(key).append("]=")
        .toString();
    int start;
    if (props == null || (start = props.indexOf(tag)) == -1)
      return dflt;

    int end;
    // The value runs to the next "[". With "[1]=0[7]=1", key 1 gives "0" and key 7 gives "1".
    if ((end = props.indexOf("[", start + 1)) == -1)
      return props.substring(start + tag.length());

    return props.substring(start + tag.length(), end);
  }

  private static String setProp(String props, int key, String value) {
    String tag = new StringBuffer().append("[").append(key).append("]=")
        .toString();
    if (props == null)
      props = "";

    int start;
    if ((start = props.indexOf(tag)) == -1)
      return new StringBuffer().append(props).append(tag).append(value)
          .toString();

    int end;
    String newVal;
    // When the tag is last, everything after it is dropped and replaced by the new value.
    if ((end = props.indexOf("[", start + 1)) == -1)
      newVal = new StringBuffer().append(props.substring(0, start)).append(tag)
          .append(value).toString();
    else {
      // Middle entries keep the rest from the next "[": setting key 1 to 1 in "[1]=0[7]=1" gives
      // "[1]=1[7]=1".
      newVal = new StringBuffer().append(tag).append(value)
          .append(props.substring(end)).toString();
      newVal = new StringBuffer().append(props.substring(0, start))
          .append(newVal).toString();
    }
    return newVal;
  }

  public static boolean getFlag(String props, int key, boolean dflt) {
    String value = getProp(props, key, null);
    if (value == null)
      return dflt;
    else if (Integer.parseInt(value) == 0)
      dflt = false;
    else
      dflt = true;
    return dflt;
  }

  public static String setFlag(String props, int key, boolean val) {
    // Only the returned string changes, so it must go to saveSettings to be stored.
    return setProp(props, key, val ? "1" : "0");
  }

}

/*
 * Runs hand-built code through a ScriptEntry read from a byte array and checks stored values,
 * inventory counters and a conditional jump. Results are read back from GameState's shared stored
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

// Script rules, through ScriptEntry built from bytes.
public class ScriptTest {
  /**
   * Strings that the code's operands pick by pool index.
   */
  private static final String[] POOL = {"gold", "abc"};

  // Runs code as slot 0 of a new entry and gives its result.
  private static Object run(int[] code) {
    // The seven header bytes are zero except byte 1, set to 1, and byte 6, the code length, so the
    // code must fit a one byte length; lookup(0, null, null) then runs slot 0.
    byte[] bytes = new byte[code.length + 7];
    bytes[1] = 1;
    bytes[6] = (byte) code.length;
    for (int i = 0; i < code.length; i++) {
      bytes[i + 7] = (byte) code[i];
    }
    return new ScriptEntry(new DataInputStream(new ByteArrayInputStream(bytes)), POOL).lookup(0, null, null);
  }

  @Test
  public void addAndSubtractClampAndZeroRemovesTheValue() {
    run(new int[] {0xCB, 3, 0x06, 1, 0x05, 5, 0x05, 3, 0x02});
    assertEquals(3, ScriptEntry.getInt("gold"));
    run(new int[] {0xCC, 3, 0x06, 1, 0x05, 10, 0x05, 1, 0x02});
    assertEquals(1, ScriptEntry.getInt("gold"));
    run(new int[] {0x4C, 0x06, 1, 0x02});
    assertNull(GameState.readValue("gold"));
  }

  @Test
  public void nonNumericStringCountsAsOne() {
    run(new int[] {0x8A, 0x06, 1, 0x06, 2, 0x4B, 0x06, 1, 0x02});
    assertEquals(2, ScriptEntry.getInt("gold"));
  }

  @Test
  public void inventoryCounterIsRemovedAtZero() {
    run(new int[] {0x95, 0x06, 1, 0x05, 2, 0x6A, 0x06, 1, 0x02});
    // The counter is stored under "inv-" plus its name, so once removed nothing remains under
    // "inv-gold".
    assertEquals(1, ScriptEntry.getCounter("gold"));
    run(new int[] {0x6A, 0x06, 1, 0x02});
    assertNull(GameState.readValue("inv-gold"));
  }

  @Test
  public void conditionalJumpIsTakenOnlyOnZero() {
    // The two programs differ only in the tested value, 0 or 7, so the results 2 and 1 show which
    // branch ran.
    assertEquals(new Integer(2), run(new int[] {0x84, 0x05, 0, 0x05, 3, 0x41, 0x05, 1, 0x41, 0x05, 2}));
    assertEquals(new Integer(1), run(new int[] {0x84, 0x05, 7, 0x05, 3, 0x41, 0x05, 1, 0x41, 0x05, 2}));
  }
}

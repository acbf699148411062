/*
 * Checks that level headers and the resource loader read the bundled data files as the game
 * expects, without starting the emulator.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.resources.ResourceReader;

import org.junit.Test;

public class DataFilesTest {
  @Test
  public void levelTimesAndRequiredScoresComeFromEachLevelsHeader() {
    LevelData levels = new LevelData();
    assertEquals(11, levels.getLevelCount());
    assertEquals(50000, levels.getLevelTime(10));
    // Level index 10, the eleventh level, stores its required score as 0x190, which reads back
    // times 10.
    assertEquals(0x190 * 10, levels.getRequiredScore(10));
    assertEquals(100, levels.getWidth(10));
  }

  @Test
  public void resourceReaderTakesTheLengthAndVersionOne() {
    ResourceReader levels = new ResourceReader("/res/levels.dat");
    assertEquals(0x4d1, levels.data.length);
    assertEquals((byte) 0x90, levels.data[0x4d1 - 100 - 1]);
    // A file with version 2 and a file that does not exist both leave data null instead of
    // throwing.
    assertNull(new ResourceReader("/res/v2.dat").data);
    assertNull(new ResourceReader("/res/missing.dat").data);
  }
}

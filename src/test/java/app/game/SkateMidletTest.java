/*
 * Unit-checks three SkateMidlet helpers: level-name formatting, finding a level by its count among
 * the unlocked ones, and the tone player's handling of tones that fail to build.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class SkateMidletTest {
  @Test
  public void formatLevelNameReplacesTheFirstPlaceholderWithTheTrimmedNumber() {
    // Only the first %d is replaced, with the trimmed text. A name with no %d comes back
    // unchanged.
    assertEquals("Level 10", SkateMidlet.formatLevelName("Level %d", "10    "));
    assertEquals("1-%d", SkateMidlet.formatLevelName("%d-%d", "1 "));
    assertEquals("Level", SkateMidlet.formatLevelName("Level", "3"));
  }

  @Test
  public void findLevelIndexCountsOnlyUnlockedLevels() throws Exception {
    SkateMidlet midlet = Phone.start();
    Phone.menu();
    // -1 marks a locked level. Counting from 0, the unlocked entries are at indices 0 to 4 and 7,
    // so the one numbered 5 is at index 7. There is no sixth, which gives -1.
    midlet.levelUnlocked = new int[] {1, 1, 1, 1, 1, -1, -1, 1, -1, -1, -1, -1, -1};
    Method find = SkateMidlet.class.getDeclaredMethod("findLevelIndex", int.class);
    find.setAccessible(true);
    assertEquals(7, find.invoke(midlet, 5));
    assertEquals(-1, find.invoke(midlet, 6));
  }

  @Test
  public void aToneThatFailsToBuildPlaysNothing() throws Exception {
    // The beep between two tones that cannot be built gets played. The second failing tone leaves
    // the held Sound not playing.
    SkateMidlet.playSound("zz");
    SkateMidlet.playSound(SkateMidlet.SOUND_BEEP_4);
    SkateMidlet.playSound("zz");
    Field sound = SkateMidlet.class.getDeclaredField("sound");
    sound.setAccessible(true);
    assertEquals(false, Phone.get(sound.get(null), "playing"));
  }
}

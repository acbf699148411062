/*
 * Plays levels to their end with chosen scores and checks the banners that follow: rating, unlock
 * notices and the next level. The tests share one midlet and run in name order, so each relies on
 * the unlocks and best scores the previous one left. The end helper waits for each expected label
 * in turn.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
  static int[] req;

  @BeforeClass
  public static void required() throws Exception {
    req = Phone.required();
  }

  /** Plays the level to its end with the given score and waits for each label in turn. */
  static GameCanvas end(String level, int score, String... labels) throws Exception {
    Phone.start();
    Phone.menu();
    Phone.levelList();
    Phone.select(level);
    GameCanvas canvas = Phone.playing();
    ((Bike) Phone.get(canvas, "theBike")).score = score;
    // The target tone shows the canvas has taken in the new score before the clock is reset.
    Phone.waitFor(() -> SkateMidlet.SOUND_TARGET.equals(Phone.sound()));
    // A time of 0 ends the level, which then shows its end labels one after another in
    // labelText[0].
    canvas.resetTimer(true, 0, true);
    for (String label : labels) {
      Phone.waitFor(() -> label.equals(canvas.labelText[0]));
    }
    return canvas;
  }

  @Test
  public void a_gnarlyOnLevel1UnlocksLevel6ThenLevel2Starts() throws Exception {
    // 1500 on Level 1 rates "Gnarly", unlocks Level 6, and goes straight on to Level 2.
    end("Level 1", 1500, "Gnarly", "Level 6 unlocked", "Level 2");
    assertTrue(Phone.midlet.levelScores[0].bestScore >= 1500);
  }

  @Test
  public void b_level11IsAnnouncedOnlyWhenTheLevelListOpensIt() throws Exception {
    Phone.start();
    Phone.key(GameCanvas.KEY_NUM0);
    for (int i = 0; i < 10; i++) {
      // Levels 1 to 5 and 10 sit exactly at their required scores, and Levels 6 to 9 sit one
      // above. Finishing Level 9 then names no unlock, and only passing Level 10 with more than
      // its requirement announces Level 11.
      Phone.midlet.levelScores[i].bestScore = req[i] + (i < 5 || i == 9 ? 0 : 1);
    }
    end("Level 9", req[8] + 1, "Radical", "Level 10");
    Phone.key(GameCanvas.KEY_NUM0);
    end("Level 10", req[9] + 1, "Level 11 unlocked", "Level 11");
  }

  @Test
  public void c_bonusLevelCompleted() throws Exception {
    // Level 11 is still open from test b. Raising Levels 6 to 10 above their requirements lets the
    // bonus level end with the completion message and return to the menu.
    Phone.key(GameCanvas.KEY_NUM0);
    for (int i = 5; i < 10; i++) {
      Phone.midlet.levelScores[i].bestScore = req[i] + 1;
    }
    end("Level 11", req[10] + 1, "You have completed SK8! Awesome!");
    assertEquals("New Game, Instructions, High Scores, Credits", Phone.menu());
  }

  @Test
  public void d_level7PassedWithLevel6LockedIsFollowedByLevel8() throws Exception {
    for (int i = 0; i < 11; i++) {
      // Only Levels 2 and 3 meet their requirements, which leaves Level 6 locked. Passing Level 7
      // exactly at its requirement rates "Radical" and is followed by Level 8.
      Phone.midlet.levelScores[i].bestScore = (i == 1 || i == 2) ? req[i] : 0;
    }
    end("Level 7", req[6], "Radical", "Level 8");
  }
}

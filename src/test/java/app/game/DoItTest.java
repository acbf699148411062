package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DoItTest {
  static void doItShows(String level) throws Exception {
    Phone.command("doItCommand");
    GameCanvas canvas = Phone.canvas();
    // A screenIndex between 1 and 39 means the banner is on show and play has not yet reached 40,
    // so labelText[0] still holds the level name.
    Phone.waitFor(() -> Phone.current() == canvas && GameCanvas.screenIndex > 0 && GameCanvas.screenIndex < 40);
    assertEquals(level, canvas.labelText[0]);
  }

  @Test
  public void a_doItOnAFreshMenuStartsLevel1() throws Exception {
    Phone.start();
    Phone.menu();
    doItShows("Level 1");
  }

  @Test
  public void b_doItAfterLevel1StartsLevel2() throws Exception {
    Phone.start();
    Phone.key(GameCanvas.KEY_NUM0);
    Phone.menu();
    Phone.levelList();
    Phone.select("Level 1");
    // Resetting the timer to 0 ends Level 1 and returns to the main menu, so doIt now moves on to
    // Level 2.
    Phone.playing().resetTimer(true, 0, true);
    assertEquals("New Game, Instructions, High Scores, Credits", Phone.menu());
    doItShows("Level 2");
  }

  @Test
  public void c_doItAfterLevel7WithLevel6LockedStartsLevel8() throws Exception {
    Phone.start();
    Phone.key(GameCanvas.KEY_NUM0);
    int[] req = Phone.required();
    // Only Levels 2 and 3 meet their required scores, so Level 6 stays locked. After Level 7, doIt
    // skips over the locked level to Level 8.
    Phone.midlet.levelScores[1].bestScore = req[1];
    Phone.midlet.levelScores[2].bestScore = req[2];
    Phone.menu();
    Phone.levelList();
    Phone.select("Level 7");
    Phone.playing();
    Phone.key(GameCanvas.KEY_NUM0);
    Phone.menu();
    doItShows("Level 8");
  }
}

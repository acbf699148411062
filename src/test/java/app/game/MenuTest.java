/*
 * Covers the main menu's forms, the New Game level list that best scores unlock, and pausing
 * during play from the soft key or from the host. The tests share one midlet and run in name
 * order, so the best scores set in one test are still present in the next.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.FullCanvas;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  static final String MENU = "New Game, Instructions, High Scores, Credits";

  /**
   * Sets the best scores of the first best.length levels, leaves the rest as they are, and opens
   * the level list.
   */
  static String levelList(int... best) throws Exception {
    for (int i = 0; i < best.length; i++) {
      Phone.midlet.levelScores[i].bestScore = best[i];
    }
    return Phone.levelList();
  }

  @Test
  public void a_formsOpenAndBackReturnsToTheMenu() throws Exception {
    SkateMidlet midlet = Phone.start();
    Phone.menu();
    // The High Scores form lists only levels with a nonzero best, so only Level 3's entry appears.
    midlet.levelScores[2].bestScore = 321;
    for (String entry : new String[] {"Instructions", "High Scores", "Credits"}) {
      Phone.select(entry);
      Phone.waitFor(() -> entry.equals(Phone.current().getTitle()));
      Form form = (Form) Phone.current();
      assertTrue(form.size() > 0);
      if (entry.equals("High Scores")) {
        assertEquals(1, form.size());
        assertEquals("Level 3  321\n", ((StringItem) form.get(0)).getText());
      }
      // After each form, backCommand must return to the same four-entry menu.
      Phone.command("backCommand");
      assertEquals(MENU, Phone.menu());
    }
  }

  @Test
  public void b_levelListOpensLevelsByBestScores() throws Exception {
    int[] req = Phone.required();
    Phone.menu();
    String five = "Level 1, Level 2, Level 3, Level 4, Level 5";
    // Level 2 just under its requirement opens nothing. Level 3 at its requirement adds Level 8
    // after the five open levels.
    assertEquals(five + ", Level 8", levelList(0, req[1] - 1, req[2], 0, 0, 0, 0, 0, 0, 0, 0));
    Phone.command("backCommand");
    Phone.menu();
    String ten = five + ", Level 6, Level 7, Level 8, Level 9, Level 10";
    // Levels 6 to 9 one above their requirements and Level 10 exactly at its requirement open ten
    // levels. Level 11 appears only once Level 10 is one above.
    assertEquals(ten, levelList(req[0], req[1], req[2], req[3], req[4], req[5] + 1, req[6] + 1, req[7] + 1, req[8] + 1, req[9]));
    Phone.command("backCommand");
    Phone.menu();
    assertEquals(ten + ", Level 11", levelList(req[0], req[1], req[2], req[3], req[4], req[5] + 1, req[6] + 1, req[7] + 1, req[8] + 1, req[9] + 1));
    Phone.command("backCommand");
    Phone.menu();
    // Level 8, opened by Level 3 alone, starts from the list and shows its own banner.
    levelList(0, 0, req[2], 0, 0, 0, 0, 0, 0, 0, 0);
    Phone.select("Level 8");
    GameCanvas canvas = Phone.canvas();
    Phone.waitFor(() -> Phone.current() == canvas && GameCanvas.screenIndex > 0);
    assertEquals("Level 8", canvas.labelText[0]);
  }

  @Test
  public void c_pauseBringsTheMenuAndContinueResumesTheClock() throws Exception {
    Phone.start();
    GameCanvas canvas = Phone.playing();
    Thread.sleep(500);
    // The right soft key pauses play, and the menu gains a Continue entry at its top.
    Phone.key(FullCanvas.KEY_SOFTKEY2);
    assertEquals("Continue, " + MENU, Phone.menu());
    // While the menu is on show the clock stays still. After Continue it counts down again, having
    // lost less than 300 ms.
    long stood = canvas.milliseconds;
    Thread.sleep(1000);
    assertEquals(stood, canvas.milliseconds);
    Phone.select("Continue");
    Phone.waitFor(() -> Phone.current() == canvas && canvas.milliseconds != stood);
    assertTrue(stood - canvas.milliseconds < 300);
  }

  @Test
  public void d_hostPauseStopsTheGamesTimer() throws Exception {
    SkateMidlet midlet = Phone.start();
    GameCanvas canvas = Phone.playing();
    MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
    // A host pause drops the canvas's timer and freezes the clock. startApp creates the timer
    // again, and the clock resumes counting down.
    host.pauseApp();
    assertNull(Phone.get(canvas, "timer"));
    long stood = canvas.milliseconds;
    Thread.sleep(300);
    assertEquals(stood, canvas.milliseconds);
    host.startApp();
    assertNotNull(Phone.get(canvas, "timer"));
    Phone.waitFor(() -> Phone.current() == canvas && canvas.milliseconds < stood);
  }
}

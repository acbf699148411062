/*
 * Checks that the splash shows frame 1, then frame 0, then the main menu. It also times the second
 * frame and checks that the menu's exit command is labelled "Back".
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashShowsTwoFramesThenTheMainMenu() throws Exception {
    Phone.start();
    GameCanvas canvas = Phone.canvas();
    Phone.waitFor(() -> Phone.current() == canvas && Phone.get(canvas, "introState").equals(1));
    Phone.waitFor(() -> Phone.get(canvas, "introState").equals(0));
    long second = System.currentTimeMillis();
    assertEquals("New Game, Instructions, High Scores, Credits", Phone.menu());
    long shown = System.currentTimeMillis() - second;
    // The second frame stays up for more than 1.2 s and less than 3 s.
    assertTrue("second frame shown " + shown + " ms", shown > 1200 && shown < 3000);
    assertEquals("Back", Phone.carried("exitCommand").getLabel());
  }
}

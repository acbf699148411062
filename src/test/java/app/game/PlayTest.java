/*
 * Plays Level 2 from the level list through to Game Over with real timing, checking the banner,
 * the clock, the key control, the final countdown tones and the saved best score.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
  @Test
  public void levelPlaysFromTheListToItsEnd() throws Exception {
    SkateMidlet midlet = Phone.start();
    Phone.menu();
    // A fresh midlet opens only the first five levels.
    assertEquals("Level 1, Level 2, Level 3, Level 4, Level 5", Phone.levelList());
    Phone.select("Level 2");
    GameCanvas canvas = Phone.canvas();
    Phone.waitFor(() -> Phone.current() == canvas && GameCanvas.screenIndex > 0);
    assertEquals("Level 2", canvas.labelText[0]);
    assertEquals("1250 Required", canvas.labelText[1]);
    Phone.playing();
    Bike bike = (Bike) Phone.get(canvas, "theBike");
    Thread.sleep(300);
    // About 300 ms into play the clock reads between 40000 and 41000.
    assertTrue(canvas.milliseconds < 41000 && canvas.milliseconds > 40000);
    // Holding key 4 drives the bike backward, and the speed goes below 0 before the key is
    // released.
    Phone.access().keyPressed(Canvas.KEY_NUM4);
    Phone.waitFor(() -> bike.speed < 0);
    Phone.access().keyReleased(Canvas.KEY_NUM4);
    Phone.waitFor(() -> bike.score > 0);
    // Leaving 1500 ms on the clock runs the end countdown. Beep 1 then beep 0 is handed to Sound,
    // followed by Game Over, and the run's score becomes Level 2's best.
    canvas.resetTimer(true, 1500, true);
    Phone.waitFor(() -> SkateMidlet.SOUND_BEEP_1.startsWith(Phone.sound()));
    Phone.waitFor(() -> SkateMidlet.SOUND_BEEP_0.startsWith(Phone.sound()));
    Phone.waitFor(() -> "Game Over".equals(canvas.labelText[0]));
    assertEquals(bike.score, midlet.levelScores[1].bestScore);
    assertEquals("New Game, Instructions, High Scores, Credits", Phone.menu());
  }
}

/*
 * Checks the Bike's jump window, flips, grinds and speed limits by calling its methods directly
 * and stepping update by hand, with no canvas ticking it. Each test builds its own Bike through
 * bike(), which starts the shared emulator first and reads metadata_mono.dat. The kick helper
 * presses one direction 20 times and returns the speed that results, so each limit can be read
 * off.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.resources.ResourceReader;

import org.junit.Test;

public class BikeTest {
  /**
   * Phone.start runs before each Bike is built, so the emulator is up whichever test runs first.
   */
  static Bike bike() {
    Phone.start();
    return new Bike(40, 0, new ResourceReader("/res/metadata_mono.dat"));
  }

  static void update(Bike bike, int ticks) {
    for (int i = 0; i < ticks; i++) {
      bike.update();
    }
  }

  /** Kicks right or left more often than any limit needs, and returns the speed. */
  static int kick(Bike bike, boolean right) {
    for (int i = 0; i < 20; i++) {
      if (right) {
        bike.accelerate();
      }
      else {
        bike.decelerate();
      }
    }
    return bike.speed;
  }

  @Test
  public void secondJumpBoostsOnlyInsideItsWindow() {
    Bike bike = bike();
    bike.jump(9, true);
    update(bike, 3);
    bike.jump(9, true);
    // A second jump 3 updates after the first raises jumpHeight to 13 and leaves the bike
    // coasting. A third jump inside the same flight only resets it.
    assertEquals(13, bike.jumpHeight);
    assertEquals(Bike.STATE_COAST, bike.state);
    bike.jump(9, true);
    assertEquals(Bike.STATE_RESET, bike.state);

    // A second jump after only 2 updates is too early and resets the bike instead of boosting it.
    Bike early = bike();
    early.jump(9, true);
    update(early, 2);
    early.jump(9, true);
    assertEquals(Bike.STATE_RESET, early.state);
  }

  @Test
  public void flipScoresMoreEachTimeAndTurnsTheRiderRound() {
    Bike bike = bike();
    bike.speed = 4;
    bike.startFlip();
    // A flip lasts 25 updates: after 24 it is still running, and the 25th ends it. The rider then
    // faces left and speed 4 becomes -8. The first flip scores 40 and the second scores 80.
    update(bike, 24);
    assertTrue(bike.flipping);
    update(bike, 1);
    assertFalse(bike.flipping);
    assertFalse(bike.facingRight);
    assertEquals(-8, bike.speed);
    assertEquals(40, bike.score);
    bike.speed = -4;
    bike.startFlip();
    update(bike, 25);
    assertTrue(bike.facingRight);
    assertEquals(40 + 80, bike.score);
  }

  @Test
  public void grindStartsOnlyInTheAirAndScoresWhenItEnds() {
    Bike bike = bike();
    // With speed 0, toggleGrind does nothing on the ground. In the air the grind runs for 40
    // updates and scores 400 only on the 41st, when it ends. Two toggles in a row leave no grind.
    bike.speed = 0;
    bike.toggleGrind();
    assertFalse(bike.grinding);
    bike.jumping = true;
    bike.toggleGrind();
    update(bike, 40);
    assertTrue(bike.grinding);
    assertEquals(0, bike.score);
    update(bike, 1);
    assertFalse(bike.grinding);
    assertEquals(400, bike.score);
    bike.toggleGrind();
    bike.toggleGrind();
    assertFalse(bike.grinding);
  }

  @Test
  public void speedLimitsFollowTheFacingAndCoastingSlows() {
    Bike bike = bike();
    // Facing right, the limits are 8 forward and -4 back. Facing left mirrors them to 4 and -8.
    assertEquals(8, kick(bike, true));
    assertEquals(-4, kick(bike, false));
    bike.coast();
    update(bike, 1);
    // One coasting update at speed -4 scores 4 * 10 = 40.
    assertEquals(4 * 10, bike.score);
    bike.facingRight = false;
    assertEquals(4, kick(bike, true));
    assertEquals(-8, kick(bike, false));
    bike.coast();
    // Coasting at -8 holds the speed for 60 updates and drops it to -7 on the 61st. In the air, 21
    // more updates take it to -6.
    update(bike, 60);
    assertEquals(-8, bike.speed);
    update(bike, 1);
    assertEquals(-7, bike.speed);
    bike.jumping = true;
    update(bike, 21);
    assertEquals(-6, bike.speed);
  }
}

/*
 * Plays Level 1 tick by tick with the game's timer stopped, by placing the bike at chosen track
 * positions and speeds and then calling tick directly. Each test restarts the level through
 * rideTo, which first clears any crash left by an earlier test. This checks rail crashes and
 * recovery, grinding on rails and how slopes roll a stopped bike.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.resources.ResourceReader;
import app.tilemap.TileMap;

import org.junit.Test;

/** Drives Level 1's ticks by hand, with the game's timer held. */
public class GameCanvasTest {
  /**
   * World x positions on Level 1's track: the rail, flat ground, and one point on each side of the
   * slope.
   */
  static final int RAIL = 448;
  static final int FLAT = 100;
  static final int SLOPE_UP = 168;
  static final int SLOPE_DOWN = 184;

  GameCanvas canvas;
  Bike bike;

  /** Starts Level 1, holds its timer and sets the bike on the ground at x with the given speed. */
  void rideTo(int x, int speed) throws Exception {
    SkateMidlet midlet = Phone.start();
    canvas = Phone.canvas();
    // The splash must be over, shown by introState -1, before startLevel is called.
    Phone.waitFor(() -> Phone.get(canvas, "introState").equals(-1));
    midlet.startLevel(0);
    // The short sleep gives the stopped timer time to settle before ticks are driven by hand.
    canvas.stopTimer();
    Thread.sleep(100);
    // A crash carried over from an earlier test is ticked out first, so each test starts with the
    // bike riding.
    while (crashing() || (Boolean) Phone.get(canvas, "crashed")) {
      tick(1);
    }
    TileMap track = (TileMap) Phone.get(canvas, "track");
    // scroll takes at most 7 pixels a call, so the track moves in clamped steps until worldX is
    // exactly x. For example, going from 0 to 20 takes steps of 7, 7 and 6.
    while (track.worldX != x) {
      track.scroll(Math.max(-7, Math.min(7, x - track.worldX)));
    }
    bike = (Bike) Phone.get(canvas, "theBike");
    // Puts the bike on the surface: columnPos, the ground height at the current column, offset by
    // the metadata's fifth byte.
    bike.posY = ((ResourceReader) Phone.get(canvas, "metadata")).data[4] + track.columnPos;
    bike.jumping = false;
    bike.speed = speed;
  }

  /** Lands at x grinding, with the given speed, and runs one tick. */
  void landGrinding(int x, int speed) throws Exception {
    rideTo(x, speed);
    // toggleGrind only starts a grind in the air, so jumping is set for the call. It is then
    // cleared so the next tick lands the bike.
    bike.jumping = true;
    bike.toggleGrind();
    bike.jumping = false;
    tick(1);
  }

  void tick(int times) {
    for (int i = 0; i < times; i++) {
      canvas.tick();
    }
  }

  boolean crashing() throws Exception {
    return (Boolean) Phone.get(canvas, "crashing");
  }

  @Test
  public void railCrashShowsThePoseThenResetsAndRecovers() throws Exception {
    rideTo(RAIL, 4);
    // Riding onto the rail at speed 4 without a grind crashes at once and resets the bike. After
    // 22 more ticks it coasts at speed 2, marked crashed. It coasts for 41 further ticks and
    // resets on the 42nd.
    tick(1);
    assertTrue(crashing());
    assertEquals(Bike.STATE_RESET, bike.state);
    tick(22);
    assertEquals(Bike.STATE_COAST, bike.state);
    assertEquals(2, bike.speed);
    assertTrue((Boolean) Phone.get(canvas, "crashed"));
    for (int i = 0; i < 41; i++) {
      tick(1);
      assertEquals(Bike.STATE_COAST, bike.state);
    }
    tick(1);
    assertEquals(Bike.STATE_RESET, bike.state);
  }

  @Test
  public void grindingRidesARailFastEnoughAndNothingElse() throws Exception {
    // A grind landed on the rail at speed 4 rides it and scores at least 2 * 4. At speed 2 the
    // grind crashes, and so does a grind landed on flat ground.
    landGrinding(RAIL, 4);
    assertFalse(crashing());
    assertTrue(bike.score >= 2 * 4);

    landGrinding(RAIL, 2);
    assertTrue(crashing());

    landGrinding(FLAT, 4);
    assertTrue(crashing());
  }

  @Test
  public void slopesRollAStoppedBikeAndSetTheGroundPose() throws Exception {
    // A stopped bike on the rising slope rolls back to speed -1, in pose 5 facing right or 7
    // facing left. On the falling side it rolls to +1 in pose 7. On flat ground it stays at 0, and
    // the ground pose resets to 0.
    rideTo(SLOPE_UP, 0);
    tick(1);
    assertEquals(-1, bike.speed);
    assertEquals(5, bike.animFrame);
    bike.facingRight = false;
    tick(1);
    assertEquals(7, bike.animFrame);

    rideTo(SLOPE_DOWN, 0);
    tick(1);
    assertEquals(1, bike.speed);
    assertEquals(7, bike.animFrame);

    rideTo(FLAT, 0);
    bike.animFrame = 5;
    tick(1);
    assertEquals(0, bike.speed);
    assertEquals(0, bike.animFrame);
    assertFalse(crashing());
  }
}

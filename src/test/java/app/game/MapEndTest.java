/*
 * Checks that riding Level 1 to the right end of its map ends the level, with a "Radical" rating
 * and Level 2 next. The map is scrolled there by hand while the midlet is paused, and then the
 * game is resumed.
 */
package app.game;

import app.tilemap.TileMap;

import org.junit.Test;

public class MapEndTest {
  @Test
  public void levelRiddenToTheMapsRightEndIsFollowedByTheNext() throws Exception {
    SkateMidlet midlet = Phone.start();
    Phone.menu();
    Phone.levelList();
    Phone.select("Level 1");
    GameCanvas canvas = Phone.playing();
    TileMap track = (TileMap) Phone.get(canvas, "track");
    Bike bike = (Bike) Phone.get(canvas, "theBike");
    // rides to the end as tick scrolls, with the game's timer held
    midlet.pauseApp();
    Thread.sleep(100);
    int bikeCenter = bike.posX + bike.getSpriteWidth() / 2;
    // Scrolls in 7-pixel steps until worldX minus the bike's centre, plus 8, reaches visibleWidth
    // minus screenWidth, which is the last view on the map.
    while (track.worldX - bikeCenter + 8 < track.visibleWidth - canvas.screenWidth) {
      track.scroll(7);
    }
    // Exactly the required score is enough for "Radical".
    bike.score = midlet.requiredScores[0];
    canvas.resetTimer(true, 0, true);
    midlet.startApp();
    Phone.waitFor(() -> "Radical".equals(canvas.labelText[0]));
    Phone.waitFor(() -> "Level 2".equals(canvas.labelText[0]));
  }
}

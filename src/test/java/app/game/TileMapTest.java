/*
 * Checks TileMap and RollingStrip against Level 1's real track and against small hand-built maps
 * and sheets. Each test that uses the track first waits for the main menu and then stops the
 * game's timer, so nothing scrolls the track meanwhile.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.tilemap.RollingStrip;
import app.tilemap.TileMap;
import app.tilemap.TileSheet;

import org.junit.Test;

/** Level 1's track: flat ground's surface at y 80, a slope up at x 160, a box at x 320, a rail at x 448. */
public class TileMapTest {
  static TileMap track() throws Exception {
    Phone.start();
    Phone.menu();
    GameCanvas canvas = Phone.canvas();
    canvas.stopTimer();
    return (TileMap) Phone.get(canvas, "track");
  }

  @Test
  public void surfaceHeightFollowsTheTilesLookupRow() throws Exception {
    TileMap track = track();
    // lookupRow gives the surface offset inside a tile for a given set. On the slope, x 160 gives
    // 14 and x 172 gives 2, and set 0 gives 0.
    assertEquals(14, track.lookupRow(160, (byte) 4));
    assertEquals(2, track.lookupRow(172, (byte) 4));
    assertEquals(0, track.lookupRow(172, (byte) 0));
    // After scrolling, columnPos and currentSet follow the column under worldX. Flat ground at x
    // 100 has its surface at 80 in set 1. The slope at x 160 has it at 64 + 14, in set 3.
    track.scroll(100 - track.worldX);
    assertEquals(80, track.columnPos);
    assertEquals(1, track.currentSet);
    track.scroll(160 - track.worldX);
    assertEquals(64 + 14, track.columnPos);
    assertEquals(3, track.currentSet);
  }

  @Test
  public void collisionsSetTheHitBitBelowTheSurface() throws Exception {
    TileMap track = track();
    // Above the surface there is no collision. At the surface the value is the set number. Below
    // it the 0x80 bit is added. On the slope, y 79 is already below the surface.
    assertEquals(0, track.collisionAt(100, 79));
    assertEquals(1, track.collisionAt(100, 80));
    assertEquals((byte) (0x80 | 1), track.collisionAt(100, 81));
    assertEquals((byte) (0x80 | 3), track.collisionAt(160, 79));
  }

  @Test
  public void findSetReportsTheFirstSetHoldingATile() throws Exception {
    TileMap track = track();
    // Both flat ground and the box belong to set 1. A tile found in no set reports 0.
    assertEquals(1, track.findSet(track.tileAtPixel(100, 80)));
    assertEquals(1, track.findSet(track.tileAtPixel(328, 80)));
    assertEquals(0, track.findSet((byte) 0));
    assertEquals(0, track.findSet((byte) 9));
  }

  /** A sheet of 4-pixel square frames, top to bottom, each of one colour. */
  static Image sheet(int... colours) {
    Phone.start();
    Image sheet = Image.createImage(4, 4 * colours.length);
    Graphics g = sheet.getGraphics();
    for (int i = 0; i < colours.length; i++) {
      g.setColor(colours[i]);
      g.fillRect(0, 4 * i, 4, 4);
    }
    return sheet;
  }

  static int colourAt(Image image, int x) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, 0, 1, 1);
    // The mask drops the alpha byte so the colour compares as 0xRRGGBB.
    return pixel[0] & 0xffffff;
  }

  @Test
  public void tilesAndFramesOutOfRangeAreSkipped() throws Exception {
    TileMap track = track();
    // gridCols * 16 is the first x past the map. There a collision reads 0 and the current tile is
    // NO_VALUE.
    int edge = track.gridCols * 16;
    assertEquals(0, track.collisionAt(edge, 90));
    track.scroll(edge - track.worldX);
    assertEquals(TileMap.NO_VALUE, track.currentTile);
    GameCanvas canvas = Phone.canvas();
    // A time of 11 minutes must draw without throwing.
    canvas.milliseconds = 11 * 60 * 1000;
    canvas.drawTime(Image.createImage(40, 10).getGraphics(), 0, 0);
  }

  /** Eight 4-pixel columns, the first blue and the rest red, in an 8-pixel view that loops. */
  @Test
  public void aLoopingMapGoesOnWithItsFirstColumn() throws Exception {
    byte[][] map = {{0, 8, 0, 1}, {2, 1, 1, 1, 1, 1, 1, 1}};
    TileSheet tiles = new TileSheet(sheet(0xff0000, 0x0000ff), 1, 2, false);
    TileMap loop = new TileMap(0, 0, 8, 4, tiles, 4, map, true,
        new byte[] {1, 1, 0}, new byte[] {2, 0, 1, 1, 1, 1, 1, 2, 0}, 0);
    for (int i = 0; i < 21; i++) {
      loop.scroll(1);
    }
    // the view starts at x 21: columns 5 to 7 end at 11, where column 0 follows
    Image shown = Image.createImage(16, 4);
    loop.paint(shown.getGraphics());
    // In the looping view, x 10 is still red from column 7 and x 11 is blue, where column 0
    // follows again.
    assertEquals(0xff0000, colourAt(shown, 10));
    assertEquals(0x0000ff, colourAt(shown, 11));
  }

  /** Three 4-pixel frames, red, green and blue, shifted back by 2. */
  @Test
  public void aStripShiftedBackStillCoversTheView() throws Exception {
    RollingStrip strip = new RollingStrip(sheet(0xff0000, 0x00ff00, 0x0000ff), 3, false);
    // After the shift, the frames run red from x 2, green from x 6 and blue beyond. The blue frame
    // also fills x -2 to 1, so the view's left edge is still covered.
    strip.shift(-2);
    Image shown = Image.createImage(12, 4);
    strip.paint(shown.getGraphics(), 0, 0);
    assertEquals(0x0000ff, colourAt(shown, 1));
    assertEquals(0xff0000, colourAt(shown, 2));
    assertEquals(0x00ff00, colourAt(shown, 6));
  }
}

/*
 * Scrolls a band of equal-width frames, cut as the rows of a one-column sheet, by rotating which
 * frame fills each slot whenever the pixel offset reaches a whole frame width; shift moves the
 * band and paint draws its current state.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RollingStrip {
	private int count;
	private TileSheet tiles;
	private int[] order;
	private int offset;
	private int tileWidth;
	private int direction;

	public RollingStrip(Image cloudSprite, int tilesCount, boolean singleImage) {
		count = tilesCount;
		tiles = new TileSheet(cloudSprite, 1, count, singleImage);
		order = new int[count];

		for (int i = 0; i < count; ++i)
			order[i] = i;
		offset = 0;
		direction = 1;
		tileWidth = tiles.frameWidth;
	}

	public void shift(int shiftVal) {
		offset += shiftVal;

		if (offset < 0)
			direction = -1;
		else
			direction = 1;

		// Example with three frames 16 pixels wide: offset reaching 16 turns order {0,1,2} into
		// {1,2,0} and the offset restarts at 0.
		if (offset <= -tileWidth || offset >= tileWidth) {
			for (int i = 0; i < count; ++i) {
				order[i] += direction;
				if (order[i] < 0) {
					order[i] = count - 1;
				} else if (order[i] >= count) {
					order[i] = 0;
				}
			}

			offset = 0;
		}

	}

	public void paint(Graphics g, int xVal, int yVal) {
		if (count > 1)
			for (int i = 0; i < count; ++i) {
				// Frames run rightward; with a negative offset the last one fills the gap on the left
				int slot = (direction < 0 && i == count - 1) ? -1 : i;
				tiles.drawFrame(order[i], g, xVal - offset + slot * tileWidth, yVal);
			}
		else {
			// A single frame is drawn twice, the copy one frame width toward the side the strip
			// last moved.
			tiles.drawFrame(order[0], g, xVal - offset, yVal);
			tiles.drawFrame(order[0], g, xVal - offset + direction * tileWidth,
					yVal);

		}

	}
}

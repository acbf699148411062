/*
 * Cuts a sheet into equal frames numbered down each column first, and draws a frame by id either
 * from its own copied image or, in single-image mode, by drawing the whole sheet through a clip
 * around the target.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.SkateMidlet;

public class TileSheet {

	private int cols;
	private int rows;
	public int frameWidth;
	public int frameHeight;
	public int frameCount;
	public int sheetWidth;
	public int sheetHeight;
	public Image frames[];
	public Image sheetImage;
	public boolean singleImage;

	public TileSheet(Image pSprite, int pColumns, int pRows,
			boolean pSingleImage) {
		this.singleImage = pSingleImage;

		this.sheetWidth = pSprite.getWidth();
		this.sheetHeight = pSprite.getHeight();
		this.cols = pColumns;
		this.rows = pRows;
		this.frameCount = rows * cols;
		// Integer division: pixels past cols × frameWidth or rows × frameHeight belong to no
		// frame.
		this.frameHeight = sheetHeight / rows;
		this.frameWidth = sheetWidth / cols;

		if (!this.singleImage) {
			frames = new Image[this.frameCount];
			int ind = 0;
			// Frame ind is i × rows + j, matching drawFrame's id math; createImage(width, height)
			// yields a mutable image, so getGraphics may draw into it.
			for (int i = 0; i < this.cols; ++i) {
				for (int j = 0; j < this.rows; ++j) {
					frames[ind] = Image.createImage(this.frameWidth,
							this.frameHeight);

					frames[ind]
							.getGraphics()
							.drawImage(pSprite, -i * this.frameWidth,
									-j * this.frameHeight,
									Graphics.TOP | Graphics.LEFT);
					ind++;
				}
			}
		} else
			this.sheetImage = pSprite;

	}

	public void drawFrame(int pFrameID, Graphics g, int x, int y) {
		// Ids outside 0 to frameCount - 1, negatives included, draw nothing.
		if (pFrameID >= 0 && pFrameID < this.frameCount) {
			if (!singleImage)
				g.drawImage(frames[pFrameID], x, y, Graphics.TOP | Graphics.LEFT);
			else {
				int frameX = x;
				// sheetX and sheetY are the sheet draw position, shifted so the wanted frame lands at
				// x, y; frameX and frameY are the clip's corner.
				int sheetX = x
						- (pFrameID / rows * frameWidth);
				int frameY = y;
				// Example with rows 4 and 16-pixel frames: id 6 is column 1, row 2, so the sheet
				// is drawn at x - 16, y - 32.
				int sheetY = y
						- (frameHeight * (pFrameID % rows));
				// The caller's clip is saved here and restored after drawing, so it is unchanged
				// on return.
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();

				int w = frameWidth;
				int h = frameHeight;

				// clipping with origin left shift
				if (frameX < 0) {
					w = w + frameX;
					frameX = 0;
				}
				if (frameY < 0) {
					h = h + frameY;
					frameY = 0;
				}
				// phones other than the 6310i and 3410 need the clip one pixel larger
				if (SkateMidlet.platformType == SkateMidlet.PLATFORM_OTHER) {
					w++;
					h++;
				}

				g.setClip(frameX, frameY, w, h);
				g.drawImage(sheetImage, sheetX, sheetY,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipW, clipH);
			}
		}
	}
}

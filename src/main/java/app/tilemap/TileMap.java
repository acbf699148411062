/*
 * Builds a tile grid from a map of tile-set numbers, answers surface-height and collision queries
 * on it, and keeps an off-screen ring image a few columns wider than the view that is refilled one
 * map column at a time as the world scrolls. The constructor's order matters: tileSize is set
 * before loadLookup divides by it, tile sets load before buildGrid reads their sizes, and
 * initBuffers needs the finished grid. scroll moves worldX and finds the ground under it, then
 * updateActive applies the move and shiftBuffer refills the ring or undoes the move; paint draws
 * the ring once or twice to hide its wrap point.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	/**
	 * Grid drawn into the ring, indexed [row][col]; 0 is empty, other values are tile numbers, and
	 * values with the high bit set are what refreshDirty clears.
	 */
	private byte[][] tileIndex;

	int gridRows;
	int tileSize;
	int tileUnits;

	private int screenX;
	private int screenY;
	private int bufferWidth;
	private int bufferHeight;

	int lookupListRows;
	byte[][] lookupTable;

	byte[][][] tileSets;
	byte[][] grid;
	int tileSetCount;

	int totalCols;

	int totalRows;

	public int gridCols;

	public int visibleWidth;

	public int maxPos;
	public int columnPos;

	public byte currentTile;
	public byte currentSet;

	public int worldX;
	public static final int START = 0;
	public static final int ORIGIN = 0;
	int startX;
	int attributeCount;
	byte[][] attributes;
	public final static byte FLAG_BIT = -128;
	/**
	 * firstCol is the map column held in ring slot 0; bufColLimit grows by one for each column
	 * refilled on the right and shrinks for each on the left.
	 */
	private int firstCol;
	private int firstRow;
	private int bufColLimit;
	private int bufRowLimit;
	/**
	 * Ring-image x positions in pixels: seamX is the slot refilled next, rightEdge follows the
	 * view's right side, and offset is the ring x drawn at screenX.
	 */
	private int seamX;
	private int rightEdge;
	private int offset;

	public boolean active;

	private int wrapY;
	private Image imgData;
	/**
	 * wrapX is the ring width in pixels, wrapStart its height, and lastColX the x of its last
	 * column.
	 */
	private int wrapX;
	private int wrapStart;
	private int originX;
	private int lastColX;
	private int bufCol;
	private int bufRow;

	public final static int FLAG_MASK = 128;

	public final static byte NO_VALUE = -1;
	private TileSheet spriteSheet;
	private boolean bLoopBoth;

	public TileMap(int xPos, int yPos, int w, int h, TileSheet pSprite,
			int tileSize, byte tileMap[][], boolean bLoop, byte slopeData[],
			byte tileData[], int startX) {

		this.tileSize = tileSize;
		loadLookup(slopeData);
		loadTileSets(tileData);
		buildGrid(tileMap);

		this.startX = startX;
		worldX = startX;
		currentTile = START;
		currentSet = START;

		initBuffers(xPos, yPos, w, h, pSprite, tileSize, grid, gridCols,
				gridRows, bLoop);
	}

	/**
	 * Reads columns per row, row count, then the rows in order; each entry covers tileUnits
	 * pixels, so tileSize 16 with 4 columns gives tileUnits 4.
	 */
	private void loadLookup(byte[] lookupData) {
		int i = ORIGIN;
		int lookupListCols = lookupData[i++];
		tileUnits = tileSize / lookupListCols;
		lookupListRows = lookupData[i++];
		lookupTable = new byte[lookupListRows][lookupListCols];

		for (int row = 0; row < lookupListRows; row++) {
			for (int col = 0; col < lookupListCols; col++) {
				lookupTable[row][col] = lookupData[i++];
			}
		}
	}

	/**
	 * Layout: set count, one more byte, then per set its width and height followed by height rows
	 * of width tile numbers, then the attribute count and three bytes per attribute. Row 0 of each
	 * stored set holds {width, height}, so its tile rows are 1-based.
	 */
	private void loadTileSets(byte[] tileSetData) {
		int i = ORIGIN;
		tileSetCount = tileSetData[i++];

		// header byte that is read but not used
		int d = tileSetData[i++];
		tileSets = new byte[tileSetCount][][];

		for (int k = 0; k < tileSetCount; k++) {
			int col = tileSetData[i++];
			int row = tileSetData[i++];

			tileSets[k] = new byte[row + 1][];
			tileSets[k][0] = new byte[2];

			tileSets[k][0][0] = (byte) col;
			tileSets[k][0][1] = (byte) row;

			for (int m = 1; m <= row; m++) {
				tileSets[k][m] = new byte[col];
				for (int n = 0; n < col; n++) {
					tileSets[k][m][n] = tileSetData[i++];
				}
			}
		}

		attributeCount = tileSetData[i++];

		attributes = new byte[attributeCount][];

		// Each attribute is {set number, lowest x, highest x} inside a tile, read by collisionAt.
		for (int j2 = 0; j2 < attributeCount; ++j2) {
			attributes[j2] = new byte[3];
			attributes[j2][0] = tileSetData[i++];
			attributes[j2][1] = tileSetData[i++];
			attributes[j2][2] = tileSetData[i++];

		}

	}
	
	void buildGrid(byte[][] tileMap) {

		int i = 0;
		int j = 0;

		gridCols = 0;
		gridRows = 0;
		// Row 0 of tileMap is a header of two base-100 sizes: {1, 20, 0, 5} gives 120 map columns
		// and 5 map rows; rows 1 onward hold 1-based set numbers, 0 meaning empty.
		totalCols = tileMap[ORIGIN][0] * 100 + tileMap[ORIGIN][1];
		totalRows = tileMap[ORIGIN][2] * 100 + tileMap[ORIGIN][3];

		// gridRows is the tallest map column's summed set heights and gridCols the widest map
		// row's summed set widths, so every column fits.
		for (i = 0; i < totalCols; i++) {
			int acc = 0;

			for (j = 1; j < totalRows + 1; j++) {
				if (tileMap[j][i] != 0) {
					acc = acc + tileSets[tileMap[j][i] - 1][0][1];
				}
			}
			if (acc > gridRows)
				gridRows = acc;
		}

		for (j = 1; j < totalRows + 1; j++) {
			int acc = 0;

			for (i = 0; i < totalCols; i++) {

				if (tileMap[j][i] != 0) {
					acc = acc + tileSets[tileMap[j][i] - 1][0][0];
				}
			}
			if (acc > gridCols)
				gridCols = acc;
		}

		grid = new byte[gridRows][gridCols];

		for (i = 0; i < gridRows; i++) {
			for (j = 0; j < gridCols; j++) {
				grid[i][j] = 0;
			}
		}

		int curx = 0;
		int cury = 0;
		int ix = 0;
		int jy = 0;
		int setCols = 0;
		int setRows = 0;
		int setHeight = 0;

		byte w = 0;

		// stack the tile sets of each map column from the bottom row upwards
		for (i = 0; i < totalCols; i++) {
			// Sets fill from the grid's bottom row up; ix 0 copies a set's last stored row, so
			// each set keeps its orientation.
			cury = gridRows - 1;
			w = 0;
			for (j = totalRows - 1; j >= 0; j--) {
				if (tileMap[j + 1][i] != 0) {
					setCols = tileSets[tileMap[j + 1][i] - 1][0][0];
					setRows = tileSets[tileMap[j + 1][i] - 1][0][1];
					for (ix = 0; ix < setRows; ix++) {
						setHeight = setRows - ix;
						for (jy = 0; jy < setCols; jy++) {
							grid[cury - ix][curx + jy] = tileSets[tileMap[j + 1][i] - 1][setHeight][jy];
						}
					}
					cury -= setRows;
					w = (byte) setCols;
				}

			}
			// The next map column starts after the width of the topmost set met here, since w
			// keeps only the last set read.
			curx += w;
		}
		maxPos = gridRows * tileSize;

		// visibleWidth ends after the last non-empty tile in the grid's bottom row: last such tile
		// in column 24 with tileSize 16 gives 400.
		int j2 = gridCols - 1;
		while (j2 >= 0 && grid[gridRows - 1][j2] == 0) {
			--j2;
		}

		visibleWidth = (1 + j2) * tileSize;
	}

	/**
	 * Gives NO_VALUE (-1) when either coordinate falls outside the grid.
	 */
	public byte tileAtPixel(int px, int py) {
		return tileOrNone(columnIndex(px), rowIndex(py));
	}
	
	/**
	 * Returns the 1-based number of the first set, in load order, containing value, or 0 for value
	 * 0 or no match.
	 */
	public byte findSet(byte value) {
		byte set = 0;
		if (value != 0) {
			for (byte i = 0; i < tileSetCount; i++) {
				for (int j = 1; j <= tileSets[i][0][1]; j++) {
					for (int k = 0; k < tileSets[i][0][0]; k++) {
						if (tileSets[i][j][k] == value) {
							set = (byte) (i + 1);
							break;
						}
					}
					if (set != 0) {
						break;
					}
				}
				if (set != 0) {
					break;
				}
			}
		}
		return set;
	}

	/**
	 * Returns the surface height inside a tile for pixel column px; row is 1-based into
	 * lookupTable and 0 gives 0.
	 */
	public int lookupRow(int px, byte row) {
		byte height = 0;
		if (row != 0) {
			// E.g. tile value 2 reads lookup row 1; with tileSize 16 and tileUnits 4, px 37 reads
			// column 37 % 16 / 4 = 1.
			height = lookupTable[row - 1][px % tileSize / tileUnits];
		}
		return height;
	}

	/**
	 * Scans down from y 10 in whole tiles at worldX until a non-empty tile, which NO_VALUE also
	 * counts as, or maxPos. On ground, columnPos becomes that tile row's top plus the surface
	 * height and currentSet its set; otherwise columnPos stays where the scan stopped.
	 */
	public void scroll(int dir) {
		worldX += dir;
		columnPos = 10;
		currentTile = tileAtPixel(worldX, columnPos);
		while (currentTile == 0 && columnPos < maxPos) {
			columnPos += tileSize;
			currentTile = tileAtPixel(worldX, columnPos);
		}
		if (currentTile != 0 && currentTile != NO_VALUE) {
			currentSet = findSet(currentTile);
			columnPos = rowIndex(columnPos) * tileSize
					+ lookupRow(worldX, currentTile);
		}
		// updateActive must run first: it applies the move to offset and rightEdge, which
		// shiftBuffer then refills around or undoes at a map end.
		updateActive(0, dir);
		shiftBuffer(0, dir);
	}

	/**
	 * Scans down from the top for the first tile at column px and compares yPos with its surface.
	 * Below the surface is a hit; exactly on it is a hit only when px's offset within the tile is
	 * inside the set's attribute range.
	 */
	public byte collisionAt(int px, int yPos) {
		boolean result = false;
		byte set = 0;
		int curMaxPos = 0;
		byte unit = tileAtPixel(px, curMaxPos);
		while (unit == 0 && curMaxPos < maxPos) {
			curMaxPos += tileSize;
			unit = tileAtPixel(px, curMaxPos);
		}
		if (unit != 0 && unit != NO_VALUE) {
			int surface = rowIndex(curMaxPos) * tileSize
					+ lookupRow(px, unit);
			if (yPos > surface) {
				set = findSet(unit);
				result = true;
			} else if (yPos == surface) {
				set = findSet(unit);
				for (int i = 0; i < attributeCount; i++) {
					if (attributes[i][0] == set) {
						int tileX = px % tileSize;
						if (tileX >= attributes[i][1]
								&& tileX <= attributes[i][2]) {
							result = true;
						}
						// Only the first attribute entry for the set is consulted, whether or not
						// px is in its range.
						break;
					}
				}
			}
		}
		// a hit is reported by setting the high bit of the set number
		if (result) {
			// E.g. set 3 becomes (byte)(3 - 128) = -125, negative with 3 in its low seven bits; a
			// miss above the surface returns 0, and an on-surface miss the plain set number.
			set -= FLAG_MASK;
		}
		return set;
	}

	/**
	 * Rebuilds grid from the already loaded tile sets and redraws the whole ring from it.
	 */
	public void setGrid(byte[][] tiles) {
		buildGrid(tiles);
		applyGrid(grid, gridCols, gridRows);
	}

	private void initBuffers(int x, int y, int width, int height,
			TileSheet tileSprite, int size, byte[][] tileMap, int tileCols,
			int tileRows, boolean loop) {
		bLoopBoth = loop;
		gridCols = tileCols;
		gridRows = tileRows;

		screenX = x;
		screenY = y;
		tileIndex = tileMap;
		tileSize = size;
		bufferWidth = width;
		bufferHeight = height;
		spriteSheet = tileSprite;

		// Two spare columns plus one for a partial column: width 128 with tileSize 16 gives 10,
		// width 130 gives 11. Rows truncate, so a partial bottom row is not buffered.
		bufCol = bufferWidth / tileSize + 2;

		if (bufferWidth % tileSize > 0)
			bufCol++;

		wrapX = bufCol * tileSize;
		bufRow = bufferHeight / tileSize;
		wrapStart = bufRow * tileSize;
		originX = 0;
		lastColX = wrapX - tileSize;

		active = true;
		seamX = wrapX;
		rightEdge = lastColX;
		offset = originX;

		imgData = Image.createImage(wrapX, wrapStart);
		firstCol = 0;
		firstRow = 0;
		bufColLimit = bufCol;
		bufRowLimit = bufRow;
		resetBuffer(0, 0);
	}

	/**
	 * Draws map tile (col, row) at ring position x, y; 0 paints a white square, other values frame
	 * value - 1. A flagged negative value gives a negative id that drawFrame ignores, and any
	 * exception, such as an out-of-range index, is caught, leaving the slot as it was.
	 */
	private void drawTile(int col, int row, int x, int y) {
		try {
			if (tileIndex != null) {
				Graphics _g = imgData.getGraphics();
				switch (tileIndex[row][col]) {
				case 0:
					_g.setColor(0xffffff);
					_g.fillRect(x, y, tileSize, tileSize);
					break;
				default:
					spriteSheet.drawFrame(tileIndex[row][col] - 1, _g, x, y);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills every slot in straight order from firstCol and firstRow, ignoring seamX.
	 */
	private void redrawAll() {
		for (int i = 0; i < bufCol; i++) {
			for (int j = 0; j < bufRow; j++) {
				drawTile(firstCol + i, firstRow + j, (i * tileSize),
						(j * tileSize));
			}
		}
	}

	/**
	 * Clears FLAG_MASK on every flagged tile within the buffer window, redrawing it when draw is
	 * true. Past the ring's wrap point seamX the source column jumps to the columns before the
	 * seam.
	 */
	private void refreshDirty(boolean draw) {
		int colCache = firstCol;
		int rowCache = firstRow;
		for (int u = 0; u < bufCol; u++) {
			if (u * tileSize >= seamX && colCache >= firstCol) {
				colCache = bufColLimit - bufCol;
			}
			for (int v = 0; v < bufRow; v++) {
				if ((tileIndex[rowCache][colCache] & FLAG_MASK) != 0) {
					// Subtracting FLAG_MASK from a byte with the high bit set clears that bit,
					// e.g. -125 becomes 3.
					tileIndex[rowCache][colCache] -= FLAG_MASK;
					if (draw) {
						drawTile(colCache, rowCache, u * tileSize, v * tileSize);
					}
				}
				rowCache++;
			}
			rowCache = firstRow;
			colCache++;
		}
	}

	private void applyGrid(byte[][] tileMap, int tileCols, int tileRows) {
		tileIndex = tileMap;
		gridCols = tileCols;
		gridRows = tileRows;
		refreshDirty(false);
		redrawAll();
	}

	/**
	 * Once offset reaches rightEdge the view runs past the ring's right end, so a copy wrapX
	 * further right fills it: wrapX 160 and offset 150 draw at screenX - 150 and screenX + 10.
	 */
	public void paint(Graphics g) {
		if (offset < this.rightEdge) {
			g.drawImage(imgData, this.screenX - offset, this.screenY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(imgData, this.screenX - offset, this.screenY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(imgData, this.screenX + wrapX - offset,
					this.screenY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private byte tileOrNone(int xIndex, int yIndex) {
		byte value = -1;
		if (xIndex != -1 && yIndex != -1) {
			value = tileIndex[yIndex][xIndex];
		}
		return value;
	}

	/**
	 * Division truncates toward zero, so px from -(tileSize - 1) to -1 gives column 0 rather than
	 * -1.
	 */
	private int columnIndex(int px) {
		int result = px / tileSize;
		if (result < 0 || result >= gridCols) {
			result = -1;
		}
		return result;
	}

	private int rowIndex(int py) {
		int result = py / tileSize;
		if (result < 0 || result >= gridRows) {
			result = -1;
		}
		return result;
	}

	/**
	 * Ring origin becomes startX - offset: startX 0, offset 32 and tileSize 16 give firstCol -2,
	 * clamped to 0.
	 */
	public void setOffset(int offset) {
		worldX = offset;
		currentTile = START;
		currentSet = START;
		resetBuffer(this.startX + -offset, START);
	}

	/**
	 * seamX at wrapX means no slot is pending, so the first right-side refill wraps the seam to
	 * slot 0 and advances firstCol by bufCol.
	 */
	private void resetBuffer(int startT, int startY) {
		
		originX = startT;
		lastColX = wrapX - tileSize;

		active = true;
		seamX = wrapX;
		rightEdge = lastColX;
		offset = originX;

		firstCol = startT / tileSize;

		if (firstCol < 0) {
			firstCol = 0;
		}

		firstRow = startY / tileSize;
		bufColLimit = bufCol;
		bufRowLimit = bufRow;

		redrawAll();
	}

	/**
	 * seamX marks the ring column to refill next. Moving right past it draws the next map
	 * column into that slot; moving left past the slot before it redraws the column leaving on the
	 * left. At a map end active turns false and the move is undone, and with looping the right
	 * side restarts at column 0.
	 */
	private boolean shiftBuffer(int no, int foc) {

		if (rightEdge < 0) {
			rightEdge = rightEdge + wrapX;
		}
		if (rightEdge > seamX && rightEdge <= seamX + tileSize) {
			if (firstCol + seamX / tileSize >= gridCols && bLoopBoth) {
				// one ring back, since the step below adds bufCol to start at column 0
				firstCol = -bufCol;
				bufColLimit = bufCol;
				seamX = wrapX;
			}
			if (firstCol + seamX / tileSize < gridCols) {
				// Trace with bufCol 10 after a reset at column 0: this sets seamX 0 and firstCol
				// 10, draws map column 10 into slot 0, then leaves seamX at tileSize and
				// bufColLimit 11.
				if (seamX >= wrapX) {
					seamX = 0;
					firstCol = firstCol + bufCol;
				}
				if (rightEdge >= wrapX) {
					rightEdge = rightEdge - wrapX;
				}
				int col = seamX;
				seamX = seamX + tileSize;
				bufColLimit = bufColLimit + 1;
				for (int y = 0; y < bufRow; y++) {
					{
						drawTile(firstCol + col / tileSize, firstRow + y, col, y
								* tileSize);
					}
				}
			} else {
				// At the right map end without looping, the move updateActive made is taken back
				// and wrapY records no.
				if (active) {
					active = false;
					wrapY = no;
				}
				offset = offset - foc;
				rightEdge = rightEdge - foc;
				if (rightEdge < 0) {
					rightEdge = rightEdge + wrapX;
				}
			}
		}
		if (offset >= wrapX) {
			offset = offset - wrapX;
		}
		if (offset < 0) {
			offset = offset + wrapX;
		}
		if (offset < seamX && offset >= seamX - tileSize) {
			if (firstCol - (bufCol - seamX / tileSize) <= 0 && bLoopBoth) {
				
			}
			// Continuing the trace, moving back into slot 0 gives 10 - (10 - 1) = 1 > 0, so seamX
			// drops to 0, wraps to wrapX with firstCol back at 0, and bufColLimit 10 redraws map
			// column 0 into slot 0.
			if (firstCol - (bufCol - seamX / tileSize) > 0) {
				seamX = seamX - tileSize;
				int col = seamX;
				bufColLimit = bufColLimit - 1;
				if (seamX <= 0) {
					seamX = wrapX;
					firstCol = firstCol - bufCol;
				}
				for (int y = 0; y < bufRow; y++) {
					drawTile(bufColLimit - bufCol, firstRow + y, col, y
							* tileSize);
				}
			} else {
				if (active) {
					active = false;
					wrapY = no;
				}
				offset = offset - foc;
				rightEdge = rightEdge - foc;
				if (offset >= wrapX) {
					offset = offset - wrapX;
				}
			}
		}
		return active;
	}

	/**
	 * While inactive, active returns only at a map end with no in a five-wide window starting at
	 * wrapY (left end) or ending at it (right end); scroll always passes 0, as stored in wrapY, so
	 * the window test holds there. While active the move is added to offset and rightEdge.
	 */
	private boolean updateActive(int no, int foc) {
		if (!active) {
			if (firstCol - (bufCol - seamX / tileSize) <= 0 && no >= wrapY
					&& no < wrapY + 5) {
				active = true;
			}
			if (firstCol + seamX / tileSize >= gridCols && no <= wrapY
					&& no > wrapY - 5) {
				active = true;
			}
		}
		if (active) {
			offset = offset + foc;
			rightEdge = rightEdge + foc;
		}
		return active;
	}
	
}

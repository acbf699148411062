/*
 * Indexes the levels packed in one level resource and reads each level's header values and tile
 * grid by level index. The constructor finds each level's start offset and then caches a time per
 * level; each getter adds a fixed header offset to that start. Width and height are stored as a
 * hundreds byte and a units byte, and the required score as a big-endian unsigned pair.
 */
package app.game;

import app.resources.ResourceReader;

public class LevelData {

    /**
     * Start offset of each level's header within data, filled by indexLevels.
     */
    private int[] levelOffsets;
    private long[] levelTimes;
    ResourceReader data = new ResourceReader("/res/levels.dat");
    private LevelData spare;

    private static final int OFF_COUNT = 0;
    private static final int OFF_WIDTH = 2;
    private static final int OFF_HEIGHT = 4;
    public static final int OFF_BOOST = 6;
    public static final int OFF_SPEED = 7;
    public static final int OFF_GRAVITY = 8;
    public static final int OFF_LAPS = 9;
    public static final int OFF_TARGET = 10;
    public static final int OFF_TARGET_LOW = 11;
    private static final int OFF_TILES = 12;
    private static final int OFF_HEADER = 1;
    private static final int OFF_RECORD = 10;

    public boolean loaded;

    public LevelData() {
        indexLevels();
        loadTimes();
        loaded = true;
    }

    private void indexLevels() {
        int offset = 0;
        // Byte 0 holds the level count and the first header starts at byte 1. A level of width 120
        // and height 10 spans 12 + 1200 bytes.
        int count = data.data[offset++];
        levelOffsets = new int[count];
        int unsignedWidth = 0;
        int unsignedHeight = 0;
        // Each level is a 12-byte header followed by width * height tile bytes
        for (int i = 0; i < count; i++) {
            levelOffsets[i] = offset;
            offset += OFF_TILES +
                      (data.data[offset + OFF_WIDTH] * 100 +
                       data.data[offset + OFF_WIDTH + 1]) *
                      (data.data[offset + OFF_HEIGHT] * 100 +
                       data.data[offset + OFF_HEIGHT + 1]);
        }
    }

    public int getRequiredScore(int index) {
        int offset = levelOffsets[index];
        // A big-endian unsigned pair scaled by ten: bytes 1 and 44 give (256 + 44) * 10 = 3000.
        return (Bike.toUnsigned(data.data[offset + OFF_TARGET]) * 0x100 +
                Bike.toUnsigned(data.data[offset + OFF_TARGET + 1])) * 10;
    }

    public int getLapCount(int index) {
        int offset = levelOffsets[index];
        return data.data[offset + OFF_LAPS];
    }

    public int getGravity(int index) {
        int offset = levelOffsets[index];
        return data.data[offset + OFF_GRAVITY];
    }

    public int getTargetSpeed(int index) {
        int offset = levelOffsets[index];
        return data.data[offset + OFF_SPEED];
    }

    public int getBoostFrames(int index) {
        int offset = levelOffsets[index];
        return data.data[offset + OFF_BOOST];
    }

    public int getWidth(int index) {
        int offset = levelOffsets[index];
        // The two bytes are read as hundreds and units: 1 and 20 give 120.
        return data.data[offset + OFF_WIDTH] * 100 +
                data.data[offset + OFF_WIDTH + 1];
    }

    public int getHeight(int index) {
        int offset = levelOffsets[index];
        return data.data[offset + OFF_HEIGHT] * 100 +
                data.data[offset + OFF_HEIGHT + 1];
    }

    public int getLevelCount() {
        return data.data[OFF_COUNT];
    }

    public long getLevelTime(int index) {
        return levelTimes[index];
    }

    public long readTime(int index) {
        int offset = levelOffsets[index];
        // Header bytes 0 and 1 are read as minutes and seconds and converted to milliseconds: 2
        // and 30 give 150000.
        return (data.data[offset + 0] * 60 +
                data.data[offset + 1]) * 1000;
    }

    public byte[][] readTiles(int index) {
        int w = getWidth(index);
        int h = getHeight(index);
        // Row 0 holds the ten header bytes after the time (bytes 2 to 11); rows 1 to h hold the
        // tiles one row at a time, so the array has h + 1 rows.
        int offset = levelOffsets[index] + 2;
        byte[][] tiles = new byte[h + 1][];
        tiles[0] = new byte[10];
        for (int j = 0; j < 10; j++) {
            tiles[0][j] = data.data[offset++];
        }
        for (int y = 1; y <= h; y++) {
            tiles[y] = new byte[w];
            for (int x = 0; x < w; x++) {
                tiles[y][x] = data.data[offset++];
            }
        }
        return tiles;
    }

    private void loadTimes() {
        int count = getLevelCount();
        levelTimes = new long[count];
        for (int i = 0; i < count; i++) {
            levelTimes[i] = readTime(i);
        }
    }
}

/*
 * Runs a side-scrolling bike game on a full-screen canvas. A GameTimer calls tick() every 50 ms:
 * tick() advances the intro splash, or else the bike physics, scrolling, collision checks and
 * crash recovery, and then requests a repaint. paint() draws the splash, the running level, or the
 * end-of-run result screens. The static screenIndex frame counter links the two: it counts up to
 * 40 while the level banner shows, then to 160 and beyond through the result screens. Tuning
 * values come from metadata.data by fixed index. gameState must be assigned by the caller before
 * tick() can reach exitMenu().
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resources.ResourceReader;
import app.tilemap.RollingStrip;
import app.tilemap.TileMap;
import app.tilemap.TileSheet;

/**
 * Tag:  GameCanvas
 * Desc: main game canvas, provides game loop  as well as timer
 **/

public class GameCanvas
        extends FullCanvas {

  /**
   * Captured once in the constructor; all layout and scroll limits use these values.
   */
  protected int screenWidth = 0;
  protected int screenHeight = 0;

  private GameTimer timer = null;

  private TileMap track;
  private Bike theBike;
  private RollingStrip background;

  /**
   * When true, the next paint() clears the screen to white once; initialize() sets it again.
   */
  private boolean paintBackground;
  private int gravityTicks;
  private int jumpFrameTicks = 0;
  private int crashTicks = 0;
  /**
   * True during the recovery period after a crash reset; updateCollisions() is skipped while it
   * holds.
   */
  private boolean crashed;
  private int recoveryTicks = 0;
  /**
   * Tick-count thresholds and counters that decide how often, and by how much, the track and
   * background scroll (see tick()).
   */
  private int scrollSpeed;
  private int scrollCount;
  private int bgScrollSpeed;
  private int bgScrollCount;
  private boolean gameOver;
  private TileSheet front;
  private int initPosX;
  private int startPosX;
  private ResourceReader metadata;
  private LevelData levels;
  /**
   * Set by updateCollisions(); while true, tick() counts crash ticks and plays the crash
   * animation.
   */
  private boolean crashing;
  private boolean jumpKey;
  protected int spare;
  private int currentLevel;
  /**
   * Frame counter: below 40 the level banner shows and play keys are ignored; at exactly 40 play
   * runs; after game over it keeps counting through the result screens.
   */
  public static int screenIndex;
  public SkateMidlet gameState;
  private boolean unlocked;
  private TileSheet introFront;
  private int introTimer;
  private Font font;
  private int fontHeight;
  /**
   * Cache of two rendered label images, keyed by slot index, so text is only re-rendered when it
   * changes.
   */
  protected Image[] labels;
  protected String[] labelText;
  /**
   * Points above a level's required score needed for the "Gnarly" result instead of "Radical".
   */
  private int gnarlyMargin = 500;
  private boolean soundPlayed;
  /**
   * Last countdown second that has beeped, so each beep sounds once even though drawTime() runs
   * every frame.
   */
  private int lastBeep;
  private boolean targetSoundPlayed;
  /**
   * 1 shows the first splash frame, 0 shows the second, and -1 means the intro is over and
   * gameplay logic runs.
   */
  private int introState;
  /**
   * True means the clock counts down from mgClockAdjust; false means it counts up from it.
   */
  boolean timeDirection;
  /**
   * When true, drawTime() also draws hundredths.
   */
  boolean stampTrack;
  /**
   * Clock value shown on screen; mgClock is the wall-clock time of the last reset and
   * mgClockAdjust is the starting value.
   */
  public long milliseconds;
  long mgClockAdjust;
  long mgClock;
  TileSheet digits;
  static public final int LEVEL_BONUS = 10;
  static public final int LEVEL_FINAL = LEVEL_BONUS + 1;

  static public final int SCORE_SPACING = 3;
  // States
  static public final byte STATE_NONE = 0;

  /**
   * loadTrack() must run before initialize(), because initialize() resets the bike that
   * loadTrack() creates. If an image fails to load, the exception is swallowed and that field
   * stays null.
   */
  public GameCanvas(ResourceReader data, LevelData level) {
    screenWidth = getWidth();
    screenHeight = getHeight();
    metadata = data;
    levels = level;
    track = null;
    screenIndex = 0;
    try {
      background = new RollingStrip(Image.createImage("/res/bg.png"), metadata.data[1], false);
      front = new TileSheet(Image.createImage("/res/tiles.png"), 1, metadata.data[74], false);
      introFront = new TileSheet(Image.createImage("/res/splash.png"), 1, 2, false);
    }
    catch (Exception e) {
    }
    loadTrack();
    initialize();
    introState = 1;
  }

  /**
   * Resets the per-run state for a new attempt. It allocates fresh label caches so that labels are
   * rendered again, and sets screenIndex to 0 so that the banner shows again.
   */
  private void initialize() {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    labels = new Image[2];
    labelText = new String[2];
    initPosX = metadata.data[7];
    startPosX = metadata.data[7];
    // Reset States
    gravityTicks = 0;
    scrollCount = 0;
    bgScrollCount = 0;
    jumpFrameTicks = 0;
    crashTicks = 0;
    gameOver = false;
    crashed = false;
    recoveryTicks = 0;
    paintBackground = true;
    screenIndex = 0;
    unlocked = false;
    soundPlayed = false;
    targetSoundPlayed = false;
    // Reset bike
    theBike.reset();
  }

  /**
   * Does nothing if a timer is already running, so repeated calls never schedule two tick loops.
   */
  public synchronized void startTimer() {

    if (timer != null) {
      return;
    }
    timer = new GameTimer(this, this);
  }

  public synchronized void stopTimer() {

    if (timer == null) {
      return;
    }
    timer.stop();
    timer = null;
  }


  /**
   * Restores the caller's colour after filling, so later drawing is unaffected.
   */
  protected void clearScreen(Graphics g) {
    int c = g.getColor();
    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(c);
  }

  /**
   * Draws text in a rounded box with 4 px padding on each side. If the boxed text is wider than
   * the screen, the text is split in two at the space nearest the middle.
   */
  protected Image renderLabel(String str) {
    int width = font.stringWidth(str) + 8;
    int height = fontHeight + 8;
    String firstLine = null;
    String secondLine = null;
    boolean singleLine = width <= screenWidth;
    if (!singleLine) {
      // too wide: split at the space nearest the middle
      int length = str.length();
      int splitAt = -1;
      boolean skipSpace = true;
      // Scans outward from the middle, testing pos and its mirror length-pos; at equal distance
      // the right side wins. For "Level 7 unlocked" (length 16), pos 8 and 9 fail, then the mirror
      // index 7 is a space, giving "Level 7" and "unlocked".
      for (int pos = (length + 1) / 2; pos < length; pos++) {
        if (str.charAt(pos) == ' ') {
          splitAt = pos;
          break;
        }
        else if (str.charAt(length - pos) == ' ') {
          splitAt = length - pos;
          break;
        }
      }
      // No space was found, so the string is cut at the midpoint and no character is dropped.
      if (splitAt == -1) {
        splitAt = length / 2;
        skipSpace = false;
      }
      firstLine = str.substring(0, splitAt);
      if (skipSpace) {
        splitAt++;
      }
      secondLine = str.substring(splitAt);
      width = Math.max(font.stringWidth(firstLine) + 8, font.stringWidth(secondLine) + 8);
      // Two lines plus padding; the second line starts at height/2+2.
      height = fontHeight * 2 + 12;
    }
    Image img = Image.createImage(width, height);
    Graphics g = img.getGraphics();

    g.setFont(font);
    g.setColor(0);
    g.drawRoundRect(0, 0, width - 1, height - 1, 4, 4);
    if (singleLine) {
      g.drawString(str, width / 2, height / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }
    else {
      g.drawString(firstLine, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
      g.drawString(secondLine, width / 2, height / 2 + 2, Graphics.TOP | Graphics.HCENTER);
    }
    return img;
  }

  /**
   * On the first call labelText[index] is null, so the label is always rendered once.
   */
  protected Image getLabel(int index, String s) {
    if (!s.equals(labelText[index])) {
      labelText[index] = s;
      labels[index] = renderLabel(s);
    }
    return labels[index];
  }

  private void loadTrack() {
    // Tile data starts at index 73 and includes its two header bytes (73 and 74). So the count is
    // data[73]*data[74] plus 2.
    int tileCount = metadata.data[73] * metadata.data[74] + 2;
    int pos = 73;
    byte[] tileData = new byte[tileCount];
    for (int n = 0; n < tileCount; n++) {
      tileData[n] = metadata.data[pos++];
    }
    byte entryCount = metadata.data[pos];
    // Track length is read from the record itself. For example, entryCount 2 and data[pos+1]=10
    // give 10+4+2=16 bytes; if data[pos+16] is 3, another 3*3+1 is added, for 26 bytes.
    int trackLength = metadata.data[pos + 1] + entryCount * 2 + 2;
    trackLength += metadata.data[pos + trackLength] * 3 + 1;
    byte[] trackData = new byte[trackLength];
    for (int n = 0; n < trackLength; n++) {
      trackData[n] = metadata.data[pos++];
    }
    byte[][] tiles = levels.readTiles(0);
    theBike = new Bike(metadata.data[7], 0, metadata);
    // The track's initial offset is the bike's horizontal centre, so the camera starts on the
    // bike.
    track = new TileMap(0, metadata.data[4], screenWidth, metadata.data[3], front, metadata.data[5], tiles, false, tileData, trackData, theBike.posX + theBike.getSpriteWidth() / 2);
    theBike.setTuning(tiles);
    // Starts the clock counting up from zero, without hundredths, until a level is selected.
    initDigits(false, 0, false);
  }


  public void tick() {
    jumpKey = false;
    if (introState != -1) {
      if (introFront == null) {
        exitMenu();
      }
      else if (introTimer > 30) {
        switch (introState) {
          case 0:
            exitMenu();
            break;
          case 1:
            introState = 0;
            repaint();
            break;
          default:
            break;
        }
        introTimer = 0;
      }
      else {
        introTimer++;
      }
      // Returning here keeps all game logic from running while the intro is showing.
      return;
    }
    // The clock only advances once the 40-frame level banner has finished.
    if (screenIndex >= 40) {
      updateTime();
    }
    theBike.update();
    // The target-reached sound plays once per run; only initialize() clears targetSoundPlayed.
    if (theBike.score >= gameState.requiredScores[currentLevel] && !targetSoundPlayed) {
      targetSoundPlayed = true;
      SkateMidlet.playSound(SkateMidlet.SOUND_TARGET);
    }
    // A crash that updateCollisions() sets lasts data[66]+2 ticks, then the ride resets and a
    // recovery period of data[67]+2 ticks starts, during which collisions are not checked.
    if (crashing) {
      if (crashTicks > metadata.data[66]) {
        crashTicks = 0;
        crashing = false;
        theBike.resetRide();
        crashed = true;
        recoveryTicks = 0;
      }
      else {
        crashTicks++;
      }
    }
    else {
      if (crashed) {
        if (recoveryTicks > metadata.data[67]) {
          crashed = false;
        }
        else {
          recoveryTicks++;
        }
      }
      int bikeCenter = (theBike.posX + theBike.getSpriteWidth() / 2);
      // Predicts the camera offset after this tick's movement. If it would leave the range 0 to
      // visibleWidth-screenWidth, the bike is stopped at the track edge.
      int offset = (track.worldX - bikeCenter);
      offset += theBike.speed;
      if (offset < 0 || offset >= track.visibleWidth - screenWidth) {
        theBike.speed = 0;
      }
      if (theBike.speed != 0) {
        // A faster bike lowers the threshold, so scrolling happens more often and in bigger steps.
        // With data[68]=4 and speed 4 the threshold is 4-8/4=2, giving a 1 px scroll every third
        // tick. With speed 12 it is -2, giving a 3 px scroll every tick.
        scrollSpeed = metadata.data[68] - 2 * Math.abs(theBike.speed) / metadata.data[68];
        bgScrollSpeed = metadata.data[69] - 2 * Math.abs(theBike.speed) / metadata.data[69];
        if (scrollCount > scrollSpeed) {

          if (theBike.speed > 0) {
            track.scroll(scrollCount - scrollSpeed);
          }
          else {
            track.scroll(-(scrollCount - scrollSpeed));
          }
          scrollCount = 0;
        }
        scrollCount++;
        if (bgScrollCount > bgScrollSpeed) {
          if (theBike.speed > 0) {
            background.shift(bgScrollCount - bgScrollSpeed);
          }
          else {
            background.shift(-(bgScrollCount - bgScrollSpeed));
          }
          bgScrollCount = 0;
        }
        bgScrollCount++;
      }

      // The run ends when the track's current set is 99, or when a timed level's countdown reaches
      // zero.
      if (track.currentSet == 99 || (levels.loaded && milliseconds <= 0)) {
        if (!gameOver) {
          gameOver = true;
          theBike.speed = 0;
        }
      }
      else if (!gameOver) {
        {
          if (!gameOver && !crashing && !crashed) {
            updateCollisions();
          }
          if (jumpKey && !theBike.jumping) {
            theBike.jump(0, false);
          }
          if (theBike.jumping) {
            // Trick frames advance every data[65]+1 ticks, and stop at frame 20.
            int trickDelay = metadata.data[65];
            if (jumpFrameTicks > trickDelay) {
              if (theBike.jumpFrame < 20) {
                theBike.jumpFrame++;
              }
              jumpFrameTicks = 0;
            }
            // Gravity is applied every data[64]+1 ticks. jumpHeight shrinks by data[8] each step,
            // so the bike rises while it is positive and falls once it turns negative. Landing
            // clamps posY to the ground, but the jump only ends if the bike is not flipping.
            if (gravityTicks > metadata.data[64]) {
              theBike.jumpHeight -= metadata.data[8];
              theBike.posY -= theBike.jumpHeight;
              int ground = metadata.data[4] + track.columnPos;
              if (theBike.posY >= ground) {
                theBike.posY = ground;
                if (!theBike.flipping) {
                  theBike.jumping = false;
                }
              }
              gravityTicks = 0;
            }
            ++gravityTicks;
            ++jumpFrameTicks;
          }
          else {
            int ground = metadata.data[4] + track.columnPos;
            int distance = theBike.posY - ground;
            // On the ground, a gap larger than data[5] between the bike and the track surface
            // starts a fall with zero upward speed.
            if (Math.abs(distance) > metadata.data[5]) {
              theBike.jumping = true;
              theBike.jumpHeight = 0;
            }
            else {
              theBike.posY = ground;
              theBike.resetJumpCount();
              // Picks the riding frame from the tile set under the bike. The default case falls
              // through to frame 0. Sets 3/15 and 5/16 mirror each other depending on which way
              // the bike faces.
              switch (track.currentSet) {
                default:

                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 11: {
                  theBike.animFrame = 0;
                }
                break;
                case 3:
                case 15: {
                  if (theBike.facingRight) {
                    theBike.animFrame = 5;
                  }
                  else {
                    theBike.animFrame = 7;
                  }
                }
                break;
                case 5:
                case 16: {
                  if (!theBike.facingRight) {
                    theBike.animFrame = 5;
                  }
                  else {
                    theBike.animFrame = 7;
                  }
                }
                break;
              }
            }
          }
          // crashing may have just been set by updateCollisions() in this tick; the crash
          // animation starts right away.
          if (crashing) {
            theBike.crash();
          }
        }
      }
    }
    repaint();
  }

  private void exitMenu() {
    if (introState != -1) {
      introState = -1;
      introFront = null;
    }
    gameState.showMainMenu();
  }

  /**
   * Runs on every paint while the game is over. screenIndex, left at 40 from play, shows the
   * result for frames 40–99. Frames 100–159 show the unlock notice, which is skipped if nothing
   * was unlocked. From frame 160 the game advances to the next level. Each call zeroes the clock
   * and turns on the hundredths display.
   */
  private void drawGameOver(Graphics g) {
    resetTimer(true, 0, true);
    drawTime(g, 0, 0);
    if (screenIndex < 100) {
      String message = "Game Over";
      // The best score is updated before the thresholds are checked. So on levels 5 to 9 the bonus
      // check below already counts this run.
      if (theBike.score > gameState.levelScores[currentLevel].bestScore) {
        gameState.levelScores[currentLevel].bestScore = theBike.score;
      }
      if (theBike.score >= gameState.requiredScores[currentLevel]) {
        gameState.levelSelectEnabled = true;
      }
      else {
        gameState.levelSelectEnabled = false;
        gameState.canContinue = false;
      }

      // Levels 0–4 unlock level index+5 when the required score is reached.
      if (currentLevel < 5) {
        if (theBike.score >= gameState.requiredScores[currentLevel] + gnarlyMargin) {
          message = "Gnarly";
          if (gameState.levelUnlocked[currentLevel + 5] != 1) {
            unlocked = true;
          }
        }
        else if (theBike.score >= gameState.requiredScores[currentLevel]) {
          message = "Radical";
          if (gameState.levelUnlocked[currentLevel + 5] != 1) {
            unlocked = true;
          }
        }
        if (!soundPlayed) {
          soundPlayed = true;
          if (unlocked) {
            SkateMidlet.playSound(SkateMidlet.SOUND_SUCCESS);
          }
          else if (gameState.levelUnlocked[currentLevel + 5] != 1) {
            SkateMidlet.playSound(SkateMidlet.SOUND_FAILURE);
          }
        }
      }
      else if (currentLevel == LEVEL_BONUS) {
        if (theBike.score >= gameState.requiredScores[LEVEL_BONUS]) {
          message = "You have completed SK8! Awesome!";
        }
        gameState.canContinue = false;
      }
      else {
        // Covers every level other than 0–4 and the bonus level. soundPlayed limits the result
        // sound to one play across frames.
        boolean allCompleted = true;
        // The bonus level is announced once, when every level from 5 to 9 has its best score above
        // the requirement, as the level list asks, and the bonus is not yet unlocked.
        if (gameState.levelUnlocked[LEVEL_BONUS] != 1) {
          for (int level = 5; level < 10; level++) {
            if (gameState.levelScores[level].bestScore <= gameState.requiredScores[level]) {
              allCompleted = false;
            }
          }
        }
        else {
          allCompleted = false;
        }
        if (allCompleted) {
          message = SkateMidlet.formatLevelName("Level %d unlocked", SkateMidlet.levelLabels[LEVEL_BONUS]);
          if (!soundPlayed) {
            SkateMidlet.playSound(SkateMidlet.SOUND_SUCCESS);
          }
        }
        else if (theBike.score >= gameState.requiredScores[currentLevel]) {
          if (theBike.score >= gameState.requiredScores[currentLevel] + gnarlyMargin) {
            message = "Gnarly";
          }
          else {
            message = "Radical";
          }
          if (!soundPlayed) {
            SkateMidlet.playSound(SkateMidlet.SOUND_SUCCESS);
          }
        }
        else {
          if (!soundPlayed) {
            SkateMidlet.playSound(SkateMidlet.SOUND_FAILURE);
          }
        }
        soundPlayed = true;
      }
      g.drawImage(getLabel(0, message), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    else if (screenIndex < 160) {
      // soundPlayed is already true from the result screen when the result branch played a sound,
      // so this sound normally does not repeat.
      if (unlocked) {
        if (currentLevel < 5) {
          String label = SkateMidlet.formatLevelName("Level %d unlocked", SkateMidlet.levelLabels[currentLevel + 5]);
          g.drawImage(getLabel(0, label), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // sound
        if (!soundPlayed) {
          SkateMidlet.playSound(SkateMidlet.SOUND_SUCCESS);
        }
        soundPlayed = true;
      }
      else {
        screenIndex = 160;
      }
    }
    else {
      gameState.advanceLevel();
    }
    ++screenIndex;
  }

  /**
   * During the intro, the current splash frame is drawn vertically centred on black. During play,
   * the layers are drawn in order: background, a filled band from data[2] to data[4], track, bike,
   * clock and score.
   */
  protected void paint(Graphics g) {
    String label;
    if (introState != -1) {
      if (introFront != null) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        introFront.drawFrame(introState, g, 0, screenHeight / 2 - introFront.frameHeight / 2);
      }
      return;
    }
    if (paintBackground) {
      clearScreen(g);
      paintBackground = false;
    }
    if (gameOver) {
      drawGameOver(g);
      return;
    }

    g.setColor(0);
    background.paint(g, 0, 0);
    g.fillRect(0, metadata.data[2], screenWidth, metadata.data[4] - metadata.data[2]);
    track.paint(g);
    theBike.draw(g);
    drawTime(g, 0, 0);
    // x=90 is where the rightmost score digit is drawn.
    drawNumber(g, theBike.score, 90, 0);


    // The banner counts frames in paint() rather than ticks. When it ends, the level timer starts
    // as a countdown from the level time if level data loaded, or counts up from zero if not.
    if (screenIndex < 40) {
      label = SkateMidlet.formatLevelName("Level %d", SkateMidlet.levelLabels[currentLevel]);
      g.drawImage(getLabel(0, label), screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
      label = SkateMidlet.formatLevelName("%d Required", String.valueOf(gameState.requiredScores[currentLevel]));
      g.drawImage(getLabel(1, label), screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
      screenIndex++;
      if (screenIndex == 40) {
        resetTimer(levels.loaded, levels.loaded ? levels.getLevelTime(currentLevel) : 0, true);
      }
    }
  }

  private void moveRight() {
    if (!theBike.jumping) {
      theBike.accelerate();
    }
  }

  private void moveLeft() {
    if (!theBike.jumping) {
      theBike.decelerate();
    }
  }

  private void actionKey() {
    theBike.startFlip();
  }

  /**
   * Soft key 2 or key 0 always leaves for the menu and allows a continue, even during the intro or
   * game over. The other keys work only during play, once screenIndex is exactly 40, and not while
   * the bike is resetting.
   */
  protected void keyPressed(int keyCode) {
    if (keyCode == KEY_SOFTKEY2 || keyCode == KEY_NUM0) {
      gameState.canContinue = true;
      exitMenu();
      return;
    }
    if (gameOver) {
      return;
    }
    if (theBike.state == Bike.STATE_RESET) {
      return;
    }
    if (screenIndex == 40) {
      switch (keyCode) {
        case KEY_NUM4: {
          moveLeft();
        }
        break;
        case KEY_NUM6: {
          moveRight();
        }
        break;
        case KEY_NUM2: {
          theBike.jump(metadata.data[9], true);
          jumpFrameTicks = 0;
        }
        break;
        case KEY_NUM5: {
          actionKey();
        }
        break;

        case KEY_NUM7: {
          theBike.toggleGrind();
        }
        break;
      }
    }
  }

  /**
   * Every key release calls coast, whichever key it was.
   */
  protected void keyReleased(int keyCode) {
    theBike.coast();
  }


  protected void keyRepeated(int keyCode) {
  }

  protected void onPause() {
  }

  /**
   * Tile sets 6, 15 and 16 count as hazards: grinding over them scores distance, and riding them
   * without a fast enough grind crashes.
   */
  public boolean isHazardTile(int tileIndex) {
    return (tileIndex == 6 || tileIndex == 15 || tileIndex == 16);
  }

  /**
   * Samples three collision cells: front and back half a sprite width either side of worldX, and
   * the centre at worldX. Each height is offset from ground level by the bike's frame values. Only
   * the centre cell's high bit can cause a crash, and later rules may overwrite crashing.
   */
  private void updateCollisions() {
    int baseY = theBike.posY - metadata.data[4];
    int frontFrame = theBike.getFrame(0);
    // the high bit of a collision cell marks a crash tile; strip it to get the cell type
    byte frontCell = track.collisionAt((track.worldX + theBike.getSpriteWidth() / 2), baseY - frontFrame);
    if ((frontCell & ~0x7f) != 0) {
      frontCell &= 0x7f;
    }
    int backFrame = theBike.getFrame(1);
    byte backCell = track.collisionAt((track.worldX - theBike.getSpriteWidth() / 2), baseY - backFrame);
    if ((backCell & ~0x7f) != 0) {
      backCell &= 0x7f;
    }
    int midOffset = Math.abs(frontFrame - backFrame) / 2;
    byte centerCell = track.collisionAt(track.worldX, baseY - midOffset);
    boolean crashTile = (centerCell & ~0x7f) != 0;
    if (crashTile) {
      centerCell &= 0x7f;
    }
    // On the ground, centre cell 2 or 4 crashes only when it carries the crash bit; otherwise
    // checking carries on.
    if (!theBike.jumping && (centerCell == 2 || centerCell == 4)) {
      crashing = crashTile;
      if (crashing) {
        return;
      }
    }
    // Cells 3 and 5 push a stopped bike one step left or right respectively.
    if (centerCell == 3 && theBike.speed == 0) {
      theBike.speed--;
    }
    else if (centerCell == 5 && theBike.speed == 0) {
      theBike.speed++;
    }
    if (!theBike.jumping) {
      boolean hazard = isHazardTile(track.findSet(track.tileAtPixel(track.worldX, track.columnPos)));
      if (theBike.grinding && hazard) {
        theBike.addDistance();
      }
      // On the ground, a crash happens on a hazard when the bike is not grinding or is grinding
      // slower than jumpSpeed, or when grinding over a non-hazard, non-empty cell.
      crashing = ((hazard
              && (!theBike.grinding || Math.abs(theBike.speed) < theBike.jumpSpeed))
              || (!hazard && centerCell != 0 && theBike.grinding));
    }
    // Cell 7 always crashes. In the air while flipping, any non-empty sample crashes and ends the
    // flip.
    if (centerCell == 7) {
      crashing = true;
    }
    else if (theBike.jumping && theBike.flipping) {
      if (centerCell != 0 || backCell != 0 || frontCell != 0) {
        crashing = true;
        theBike.flipping = false;
      }
    }
  }


  /**
   * Switches to level index: it loads the tiles, puts the bike back at its start with zero speed
   * and re-centres the track. The timer set here is replaced when the banner ends at screenIndex
   * 40.
   */
  void selectLevel(int index) {
    byte[][] tiles = levels.readTiles(index);
    theBike.posX = metadata.data[7];
    theBike.speed = 0;
    if (track != null) {
      track.setGrid(tiles);
      track.setOffset(theBike.posX + theBike.getSpriteWidth() / 2);
    }
    resetTimer(levels.loaded, levels.loaded ? levels.getLevelTime(index) : 0, true);
    currentLevel = index;
    initialize();
  }

  /**
   * The digit sheet has 11 frames: digits 0–9, and frame 10, which drawTime() uses as a separator.
   */
  private void initDigits(boolean time, long milliseconds, boolean flag) {
    try {
      digits = new TileSheet(Image.createImage("/res/3x5.png"), 1, 11, false);
    }
    catch (Exception e) {
    }
    resetTimer(time, milliseconds, flag);
  }

  /**
   * Counting down, the value is the start minus elapsed time; for example, 60000 minus 1500 gives
   * 58500.
   */
  public void updateTime() {
    long elapsed = System.currentTimeMillis() - mgClock;
    if (timeDirection && milliseconds > 0) {
      milliseconds = mgClockAdjust - elapsed;
    }
    else {
      milliseconds = mgClockAdjust + elapsed;
    }
  }

  public void resetTimer(boolean backward, long adjust, boolean flag) {
    mgClockAdjust = adjust;
    milliseconds = mgClockAdjust;
    mgClock = System.currentTimeMillis();
    timeDirection = backward;
    stampTrack = flag;
  }

  /**
   * Always draws six digits, including leading zeros, right to left from x at 4 px spacing. So
   * 1234 shows as 001234, and values above 999999 show only their last six digits.
   */
  public void drawNumber(Graphics g, int value, int x, int y) {
    int remaining = 5;
    int spacing = 4;
    int pos = 0;
    // draws digits right to left, six in total
    do {
      int digit = value % 10;
      digits.drawFrame(digit, g, x - spacing * pos, y);
      value /= 10;
      pos++;
    }
    while (remaining-- > 0);
  }

  public void drawTime(Graphics g, int x, int y) {
    // Draws m:ss, plus :hh when stampTrack is set, at 3 px spacing. For example, 83450 ms gives
    // minutes 1, seconds 23 and hundredths 45.
    int seconds = (int) (milliseconds / 1000) % 60;
    int minutes = (int) (milliseconds / 1000) / 60;
    int spacing = 3;
    digits.drawFrame(minutes, g, x, y);
    digits.drawFrame(10, g, x + spacing, y);
    digits.drawFrame(seconds / 10, g, x + spacing * 2, y);
    digits.drawFrame(seconds % 10, g, x + spacing * 3, y);
    if (stampTrack) {
      int hundredths = (int) (milliseconds / 10) % 100;
      digits.drawFrame(10, g, x + spacing * 4, y);
      digits.drawFrame(hundredths / 10, g, x + spacing * 5, y);
      digits.drawFrame(hundredths % 10, g, x + spacing * 6, y);
    }
    // A beep sounds once per second during a countdown's last five seconds. lastBeep stops repeats
    // across the many frames within the same second.
    if (minutes == 0 && timeDirection) {
      if (seconds == 4 && lastBeep != 4) {
        lastBeep = 4;
        SkateMidlet.playSound(SkateMidlet.SOUND_BEEP_4);
      }
      else if (seconds == 3 && lastBeep != 3) {
        lastBeep = 3;
        SkateMidlet.playSound(SkateMidlet.SOUND_BEEP_3);
      }
      else if (seconds == 2 && lastBeep != 2) {
        lastBeep = 2;
        SkateMidlet.playSound(SkateMidlet.SOUND_BEEP_2);
      }
      else if (seconds == 1 && lastBeep != 1) {
        lastBeep = 1;
        SkateMidlet.playSound(SkateMidlet.SOUND_BEEP_1);
      }
      else if (seconds == 0 && lastBeep != 0) {
        lastBeep = 0;
        SkateMidlet.playSound(SkateMidlet.SOUND_BEEP_0);
      }
    }
  }
  // Inner Class

  protected static class GameTimer extends TimerTask {
    /**
     * The canvas whose tick() is called on each timer firing.
     */
    GameCanvas canvas;
    Timer timer;
    private final GameCanvas owner;

    /**
     * Scheduling starts immediately on a new Timer thread with a 50 ms period, about 20 ticks per
     * second. So tick() runs outside the paint callback.
     */
    public GameTimer(GameCanvas owner, GameCanvas canvas) {
      this.owner = owner;
      this.canvas = canvas;
      timer = new Timer();
      timer.schedule(this, 0, 50);
    }

    public void run() {
      canvas.tick();
    }

    /**
     * Cancels both the task and its Timer; later calls do nothing.
     */
    void stop() {
      if (timer == null) {
        return;
      }
      this.cancel();
      timer.cancel();
      timer = null;
    }
  }
}

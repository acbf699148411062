/*
 * Models one rider: its speed, facing, jump, grind and flip state, and its score. update()
 * advances it one tick at a time and draw() renders it from a sprite sheet. The constructor reads
 * speed and timing limits from fixed indices of a ResourceReader byte array, and setTuning later
 * overrides four scoring rates. The input methods (accelerate, coast, decelerate, jump, startFlip,
 * toggleGrind) only set flags, speed and state; update() then runs the flip and grind timers, the
 * speed ramps and the crash recovery. crash() parks the bike in STATE_RESET, where input is
 * ignored, and resetRide() restores a coasting ride whose direction comes from the speed saved at
 * the crash.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resources.ResourceReader;
import app.tilemap.TileSheet;

public class Bike {
    public static final int RAMP_TICKS = 20;
    public static final int IDLE_TICKS = 60;
    public static final int ACCEL_STEP = 10;
    public static final int AIR_TICKS = 60;
    public static final int BRAKE_STEP = 3;
    public static final int JUMP_TICKS = 20;

    public static final int STEER_LEFT = 0;
    public static final int STEER_NONE = 0;
    public static final int STEER_RIGHT = 1;
    public static final int STEER_HOLD = 2;
    public static final int STATE_RESET = 5;
    public static final int STATE_DEAD = 7;

    public static final int FRAME_STAND = 0;
    public static final int FRAME_LEAN = 5;
    public static final int FRAME_JUMP = 6;

    public static final int STATE_COAST = 0;
    public static final int STATE_ACCEL = 1;
    public static final int STATE_BRAKE = 2;
    public static final int STATE_JUMP = 3;
    public static final int STATE_GRIND = 4;
    public static final int STATE_FLIP = 5;
    public static final int STATE_LAND = 6;

    public static final int SCORE_NONE = 0;
    public static final int SCORE_STEP = 10;

    public static final int FLIP_NONE = 0;
    public static final int GRIND_NONE = 0;
    public static final int GRIND_ONE = 1;

    /**
     * Holds one of the STATE_ constants; the switch in update acts on COAST, ACCEL, BRAKE and
     * RESET.
     */
    public int state;

    /**
     * Ticks since the last speed step or input; each input method zeroes it, so a ramp starts its
     * count over.
     */
    private int tickCount;
    /**
     * Finished flips since resetJumpCount; each flip increments it first and then uses it as a
     * score multiplier.
     */
    private int jumpCount;
    /**
     * Tick counter shared by the flip and grind timers; starting either one zeroes it.
     */
    private int actionTimer;
    private int flipStep;
    public boolean facingRight = true;
    public boolean flipping;
    public boolean grinding;

    private TileSheet sprite;
    public int posX;
    public int posY;
    public int animFrame;
    public int maxReverseSpeed;
    public int maxSpeed;
    public int reverseSpeed;
    public int minSpeed;
    public int frameIndex;
    public int score;
    public int speed;
    public int brakeTimer;
    public int jumpHeight;
    public boolean jumping;
    public int jumpFrame;
    public int airTime;

    private int flipThreshold = 10;
    private int flipPoints = 10;
    private int grindThreshold = 10;
    private int speedPoints = 10;
    private int forwardAccel = 10;
    private int pointsPerTick = 10;
    public int jumpSpeed = 2;
    private int jumpMinTicks = 3;
    private int jumpStep = 4;
    private int jumpBoost = 2;
    /**
     * Signed speed saved by crash so resetRide restarts in the same direction; zero means the
     * facing decides instead.
     */
    public int pendingSpeed = 0;

    private int[] frameJump = {5};
    private int[] frameGrind = {6};
    private int[] frameFlip = {0, 1, 2, 3, 0};
    private int[] frameCrash = {8};

    /**
     * Two rows of 21 bytes filled by loadFrames; getFrame indexes a row by animFrame or jumpFrame.
     */
    public byte[][] frames;
    private int originX;
    private int originY;
    private int flipCounter;
    private int grindPoints;
    private int spareC;
    public int spareA;
    public int spareB;

    public Bike(int startX, int startY, ResourceReader data) {
        originX = startX;
        originY = startY;
        try {
            sprite = new TileSheet(Image.createImage("/res/bikes.png"), 3, 6, true);
        }
        catch (Exception ex) {}
        // Index 11 is the top speed in the facing direction and index 10 the top speed against it;
        // each is mirrored as a negative bound.
        maxSpeed = data.data[11];
        maxReverseSpeed = -maxSpeed;
        reverseSpeed = data.data[10];
        minSpeed = -reverseSpeed;
        flipThreshold = data.data[14];
        grindThreshold = data.data[12];
        jumpSpeed = data.data[13];
        jumpMinTicks = data.data[15];
        jumpStep = data.data[16];
        jumpBoost = data.data[17];

        // reset must run after maxSpeed is set, since it starts the ride at a quarter of it.
        loadFrames(data);
        reset();
    }

    /**
     * Reads a signed Java byte as 0 to 255; for example -1 gives 256 - 1 = 255.
     */
    public static int toUnsigned(byte b) {
        return (b < 0) ? 0x100 + b : b;
    }

    public void reset() {
        facingRight = true;
        posY = originY;
        posX = originX;
        score = 0;
        resetRide();
        // resetRide already chose a signed quarter speed; this overrides it with the positive
        // quarter, e.g. maxSpeed 9 gives 9 / 4 = 2.
        speed = maxSpeed / 4;
    }

    public void setTuning(byte[][] tuning) {
        // Reads four scoring rates from bytes 4 to 7 of the first row as unsigned values; a row
        // shorter than eight bytes throws.
        flipPoints = toUnsigned(tuning[0][7]);
        forwardAccel = toUnsigned(tuning[0][4]);
        pointsPerTick = toUnsigned(tuning[0][6]);
        speedPoints = toUnsigned(tuning[0][5]);
    }

    public void accelerate() {
        if (state != STATE_RESET) {
            // A press gives one immediate unit up to forwardSpeed, and update keeps ramping while
            // the state stays STATE_ACCEL.
            if (speed < forwardSpeed()) {
                speed = speed + 1;
            }
            state = STATE_ACCEL;
            tickCount = 0;
        }
    }

    public void coast() {
        if (state != STATE_RESET) {
            state = STATE_COAST;
            tickCount = 0;
        }
    }

    public void decelerate() {
        if (state != STATE_RESET) {
            if (speed > reverseSpeedLimit()) {
                speed = speed - 1;
            }
            state = STATE_BRAKE;
            tickCount = 0;
        }
    }

    private void turnAround() {
        facingRight = !facingRight;
        // After turning, speed is set to the negative limit for the new facing: -maxSpeed when now
        // facing left, -reverseSpeed when now facing right.
        speed = reverseSpeedLimit();
    }

    public void crash() {
        // The signed speed is kept for resetRide. update then runs once with speed zero, leaving
        // tickCount at 1 in STATE_RESET.
        pendingSpeed = speed;
        state = STATE_RESET;
        grinding = false;
        jumpHeight = 0;
        speed = 0;
        tickCount = 0;
        update();
        SkateMidlet.playSound(SkateMidlet.SOUND_CRASH);
    }

    public void addDistance() {
        score = score + (pointsPerTick * Math.abs(speed));
    }

    public void toggleGrind() {
        // A press while grinding in the air cancels the grind; otherwise a grind starts only while
        // jumping.
        if (grinding && jumping) {
            grinding = false;
        }
        else if (state != STATE_RESET) {
            if (jumping) {
                actionTimer = 0;
                grindPoints = SCORE_NONE;
                grinding = true;
            }
        }
    }

    public void startFlip() {
        if (state != STATE_RESET && !flipping) {
            actionTimer = 0;
            flipCounter = SCORE_NONE;
            flipStep = SCORE_NONE;
            flipping = true;
        }
    }

    private void updateGrind() {
        // Each tick adds pointsPerTick to a pending total. Once actionTimer passes grindThreshold,
        // the total is banked and the grind ends, so a grind cancelled or reset before then scores
        // nothing.
        if (actionTimer > grindThreshold) {
            actionTimer = 0;
            state = STATE_COAST;
            score += grindPoints;
            grinding = false;
        }
        else {
            grindPoints += pointsPerTick;
        }
    }

    public void resetJumpCount() {
        jumpCount = SCORE_NONE;
    }

    private void updateFlip() {
        // A flip has five steps, each lasting until actionTimer passes flipThreshold. On the
        // fifth, it scores flipPoints * |speed| * the new jumpCount: with flipPoints 10 and speed
        // 3, the first flip gives 30 and a second one before resetJumpCount gives 60. The bike
        // then turns around.
        if (actionTimer > flipThreshold) {
            actionTimer = 0;
            flipStep = flipStep + 1;
            if (flipStep == 5) {
                state = STATE_COAST;
                score += flipPoints * Math.abs(speed) * (++jumpCount);
                flipping = false;
                turnAround();
            }
        }
    }

    private void addAirScore() {
        // Air points count only while the canvas's static screenIndex is at least 40.
        if ( (GameCanvas.screenIndex >= 40) && state != STATE_RESET) {
            score = score + forwardAccel * Math.abs(speed);
        }
    }

    /**
     * Top speed in the facing direction: maxSpeed when facing right, reverseSpeed when facing
     * left.
     */
    int forwardSpeed() {
        return (facingRight) ? maxSpeed : reverseSpeed;
    }

    /**
     * Lowest signed speed allowed: -reverseSpeed when facing right, -maxSpeed when facing left.
     * With maxSpeed 8 and reverseSpeed 4, a bike facing right ranges from -4 to 8.
     */
    int reverseSpeedLimit() {
        return (!facingRight) ? maxReverseSpeed : minSpeed;
    }

    public void update() {
        // The ramps below step this local copy, which is written back to this.speed as the last
        // step; each call also advances tickCount, airTime and actionTimer by one.
        int speed = this.speed;
        tickCount += 1;
        airTime += 1;

        // Riding against the facing direction scores per tick
        if (state != STATE_RESET && ( (facingRight && this.speed < 0) || (!facingRight && this.speed > 0))) {
            score += Math.abs(this.speed) * speedPoints;
        }

        actionTimer += 1;

        if (flipping && state != STATE_RESET) {
            updateFlip();
            // A finished flip sets this.speed, which the local copy must take up
            speed = this.speed;
        }

        if (grinding && state != STATE_RESET) {
            updateGrind();
        }

        if (jumping) {
            addAirScore();
        }

        switch (state) {
            default:
                break;
            case STATE_COAST: {
                // Because tickCount must exceed the limit, coasting loses one unit toward zero
                // every 21 ticks in the air or every 61 on the ground.
                int limit;
                if (jumping) {
                    limit = RAMP_TICKS;
                }
                else {
                    limit = IDLE_TICKS;
                }
                if (tickCount > limit) {
                    if (speed != 0) {
                        if (speed > 0) {
                            speed = speed - 1;
                        }
                        else {
                            speed = speed + 1;
                        }
                    }
                    tickCount = 0;
                }
                break;
            }
            case STATE_ACCEL: {
                // Held acceleration adds one unit every 21 ticks, capped at forwardSpeed.
                if (tickCount > RAMP_TICKS) {
                    if (speed < forwardSpeed()) {
                        speed = speed + 1;
                    }
                    tickCount = 0;
                }
                break;
            }
            case STATE_BRAKE: {
                // Braking steps faster, one unit every 4 ticks, and stops at reverseSpeedLimit.
                if (tickCount > BRAKE_STEP) {
                    if (speed > reverseSpeedLimit()) {
                        speed = speed - 1;
                    }
                    tickCount = 0;
                }
                break;
            }
            case STATE_RESET: {
                // Crash recovery lasts 41 ticks, after which the bike coasts from a standstill.
                if (tickCount > 40) {
                    state = STATE_COAST;
                    speed = 0;
                    tickCount = 0;
                }
                break;
            }
        }

        this.speed = speed;
    }

    public void draw(Graphics c) {
        int frame;
        // Crash, flip, grind and jump frames take priority in that order over the ground animation
        // frame.
        if (state == STATE_RESET) {
            frame = frameCrash[FRAME_STAND];
        }
        else if (flipping) {
            // flipStep runs from 0 to 4 during a flip, picking one of the five flip frames.
            frame = frameFlip[flipStep % 5];
        }
        else if (grinding) {
            frame = frameGrind[FRAME_STAND];
        }
        else if (jumping) {
            frame = frameJump[FRAME_STAND];
        }
        else {
            frame = animFrame;
        }
        // posY is the bike's bottom edge, so the frame is drawn one frame height above it.
        int yPos = posY - sprite.frameHeight;
        // Frames facing left follow the nine frames facing right
        if (!facingRight) {
            sprite.drawFrame(frame + 9, c, posX, yPos);
        }
        else {
            sprite.drawFrame(frame, c, posX, yPos);
        }
    }

    public int getSpriteWidth() {
        return sprite.frameWidth;
    }

    public int getSpriteHeight() {
        return sprite.frameHeight;
    }

    public void jump(int speed, boolean light) {
        // The first press starts a jump with the passed height and fixes the takeoff frame.
        if (!jumping) {
            if (grinding) {
                grinding = false;
            }
            jumpHeight = speed;
            jumping = true;
            airTime = 0;
            jumpFrame = animFrame + frameIndex;
        }
        else if (airTime > jumpStep) {
            crash();
        }
        else {
            if (airTime < jumpMinTicks) {
                crash();
                airTime += jumpStep * 2;
            }
            else {
                jumpHeight += jumpBoost;
                airTime += jumpStep * 2;
            }
        }
    }

    public void resetRide() {
        // A nonzero speed saved by crash sets the sign of the restart speed; otherwise the facing
        // does. In both cases the size is a quarter of maxSpeed.
        if (pendingSpeed != 0) {
            if (pendingSpeed > 0) {
                speed = maxSpeed / 4;
            }
            else {
                speed = -maxSpeed / 4;
            }
        }
        else {
            if (facingRight) {
                speed = maxSpeed / 4;
            }
            else {
                speed = -maxSpeed / 4;
            }
        }
        pendingSpeed = 0;
        brakeTimer = 0;
        state = STATE_COAST;
        tickCount = 0;
        animFrame = 0;
        frameIndex = 3;
        jumpHeight = 0;
        jumping = false;
        grinding = false;
        flipping = false;
    }

    public int getFrame(int idx) {
        // jumpFrame was fixed at takeoff as animFrame plus frameIndex, so the airborne column
        // stays the same for the whole jump.
        return (jumping) ? frames[idx][jumpFrame] : frames[idx][animFrame];
    }

    private void loadFrames(ResourceReader data) {
        // Row 0 copies data bytes 22 to 42 and row 1 copies bytes 43 to 63.
        int frameCount = 21;
        frames = new byte[2][frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[0][i] = data.data[22 + i];
            frames[1][i] = data.data[43 + i];
        }
    }
}

/*
 * Runs a boss fight. Before the fight, step walks the player toward the boss; once the player is
 * close, it opens a message box that shows itself, fixes the camera and starts fighting. From then
 * on, each step blends the pose between keyframes, advances a phase state machine driven by four
 * clock stamps, and hurts the player on contact. onHit lowers hitPoints only while sequenceIndex
 * is 1, and reaching zero switches to a sinking phase that ends by setting the game state to 3.
 * draw paints the body, its segments and then the game overlay.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A body plus three segment sprites, all placed from keyframes relative to startX and startY.
 */
public class Boss extends GameObject {
    public static final int SHOT_SPEED = 64;
    /**
     * Six poses, indexed by the pattern arrays; each pose holds four (x, y) offsets, entry 0 for
     * the body and entries 1 to 3 for segments 0 to 2.
     */
    public static short[][][] keyframes = {{{0, -45}, {22, -40}, {32, -36}, {42, -24}}, {{0, -33}, {22, -30}, {32, -20}, {42, -13}}, {{0, 0}, {24, 0}, {36, 0}, {48, 0}}, {{5, 5}, {28, 0}, {39, 1}, {54, 0}}, {{0, 26}, {22, 30}, {32, 20}, {42, 13}}, {{0, 38}, {22, 40}, {32, 36}, {42, 24}}};
    /**
     * Each value picks a pose from keyframes; pose 3 appears only in PATTERN_WINDUP, so the boss
     * takes that pose only before a sweep.
     */
    public static final byte[] PATTERN_MOVE = {2, 1, 0, 0, 1, 2, 4, 5, 5, 4};
    public static final byte[] PATTERN_SWEEP = {0, 5};
    public static final byte[] PATTERN_WINDUP = {2, 3};
    /**
     * Null freezes the pose where it stands; phase 1 and the sinking phases use that.
     */
    public byte[] pattern = PATTERN_MOVE;
    public byte phase;
    /**
     * Counts steps from 0 to 5 while blending from the current pose to the next one.
     */
    public short frameTimer = 0;
    public short hitPoints;
    public byte spawnCount;
    /**
     * currentIndex and nextIndex index pattern, not keyframes; nextIndex wraps to 0 after the last
     * entry.
     */
    private byte currentIndex;
    private byte nextIndex;
    /**
     * Set by onHit; while true, step toggles visibility each tick until 500 ms after
     * lastPhaseTime.
     */
    private boolean blinking = false;
    /**
     * Times only the 1000 ms wait of phase 4.
     */
    private long lastMoveTime;
    /**
     * Times the 1350 ms movement stint of phase 0, the 800 ms aim of phase 1 and the 800 ms gaps
     * between sweep shots.
     */
    private long lastAttackTime;
    /**
     * Stamped when phase 2 starts and again when it ends; the 500 ms windup, the 6 s phase-2 limit
     * and the 10 s wait before the next phase 2 all read it.
     */
    private long lastShotTime;
    /**
     * Stamp of the last counted hit, which starts the blink.
     */
    private long lastPhaseTime;
    public boolean fighting = false;
    public AnimatedSprite[] segments = new AnimatedSprite[3];

    public Boss(int startX, int startY, int initialPoints) {
        super((byte)25, 0, 5, startX, startY);
        this.hitPoints = (short)initialPoints;
        this.phase = 0;
        this.currentIndex = 0;
        this.nextIndex = 1;
        this.spawnCount = 1;
        for (int i = 0; i < this.segments.length; ++i) {
            // All segments share sprite type 26 and start at the offsets of pose 2, the first
            // entry of PATTERN_MOVE, whose body offset is (0, 0).
            this.segments[i] = new AnimatedSprite(GameObject.game.getSprite((byte)26), (short)0);
            this.segments[i].setPosition(startX + keyframes[this.pattern[this.currentIndex]][i + 1][0], startY + keyframes[this.pattern[this.currentIndex]][i + 1][1]);
        }
        this.lastMoveTime = GameObject.game.clock;
        this.lastAttackTime = GameObject.game.clock;
        this.lastShotTime = GameObject.game.clock;
        this.lastPhaseTime = GameObject.game.clock;
        this.active = true;
        this.ready = false;
    }

    public void step(int delta) {
        if (!this.fighting) {
            // The difference is signed, so the approach starts once the boss is at most 128 px
            // right of the player, and also whenever the player is level with or past it; beyond
            // 32 px the player gets command 8 each step, and within 32 px the fight begins.
            if (this.posX - GameObject.game.player.posX <= 128) {
                if (this.posX - GameObject.game.player.posX <= 32) {
                    // autoShow true opens the box at once with text 5; its own step claims
                    // game.overlay, while the boss starts fighting in the same tick.
                    new MessageBox((byte)25, this.posX, this.posY, 5, true);
                    GameObject.game.cameraFixed = true;
                    this.fighting = true;
                    GameObject.game.player.clearCommand();
                } else {
                    GameObject.game.player.setCommand(8);
                }
            }
        } else {
            if (this.blinking) {
                // A hit while blinking restamps lastPhaseTime, so the 500 ms start again.
                if (GameObject.game.clock - this.lastPhaseTime >= 500L) {
                    this.blinking = false;
                    this.visible = true;
                } else {
                    this.visible = !this.visible;
                }
            }
            // Interpolate body and segments between keyframes over 5 ticks
            if (this.pattern != null) {
                ++this.frameTimer;
                // On the fifth step the indexes move on and the pose snaps exactly to the new
                // current keyframe, so rounding from the blend never builds up.
                if (this.frameTimer >= 5) {
                    this.currentIndex = this.nextIndex;
                    ++this.nextIndex;
                    if (this.nextIndex >= this.pattern.length) {
                        this.nextIndex = 0;
                    }
                    this.frameTimer = 0;
                    this.posX = (short)(keyframes[this.pattern[this.currentIndex]][0][0] + this.startX);
                    this.posY = (short)(keyframes[this.pattern[this.currentIndex]][0][1] + this.startY);
                    for (int i = 0; i < this.segments.length; ++i) {
                        this.segments[i].setPosition(keyframes[this.pattern[this.currentIndex]][i + 1][0] + this.startX, keyframes[this.pattern[this.currentIndex]][i + 1][1] + this.startY);
                    }
                } else {
                    // Linear blend with integer division truncating toward zero. Example: segment
                    // 0 going from pose 2 (x 24) to pose 1 (x 22) at frameTimer 3 gives (22 - 24)
                    // * 3 / 5 = -1, so x = startX + 23.
                    this.posX = (short)((keyframes[this.pattern[this.nextIndex]][0][0] - keyframes[this.pattern[this.currentIndex]][0][0]) * this.frameTimer / 5 + keyframes[this.pattern[this.currentIndex]][0][0] + this.startX);
                    this.posY = (short)((keyframes[this.pattern[this.nextIndex]][0][1] - keyframes[this.pattern[this.currentIndex]][0][1]) * this.frameTimer / 5 + keyframes[this.pattern[this.currentIndex]][0][1] + this.startY);
                    for (int i = 0; i < this.segments.length; ++i) {
                        this.segments[i].setPosition((keyframes[this.pattern[this.nextIndex]][i + 1][0] - keyframes[this.pattern[this.currentIndex]][i + 1][0]) * this.frameTimer / 5 + keyframes[this.pattern[this.currentIndex]][i + 1][0] + this.startX, (keyframes[this.pattern[this.nextIndex]][i + 1][1] - keyframes[this.pattern[this.currentIndex]][i + 1][1]) * this.frameTimer / 5 + keyframes[this.pattern[this.currentIndex]][i + 1][1] + this.startY);
                    }
                }
            }
            // Phase 0 moves along PATTERN_MOVE, and every 1350 ms it stops and opens (frame 1). Phase
            // 1 fires once after 800 ms, then resumes. Phase 2 runs PATTERN_WINDUP, then PATTERN_SWEEP,
            // firing every 800 ms for 6 s. Phase 3 sinks; phase 4 ends the level.
            switch (this.phase) {
                case 0: {
                    if (GameObject.game.clock - this.lastAttackTime >= 1350L) {
                        // currentIndex, nextIndex and frameTimer are kept, so phase 1 later
                        // resumes PATTERN_MOVE from the same spot.
                        this.pattern = null;
                        this.phase = 1;
                        this.setFrame(1);
                        this.lastAttackTime = GameObject.game.clock;
                    }
                    // Phase 2 starts only when the current pose equals PATTERN_WINDUP's first pose (2),
                    // and only if at least 10 s have passed since it last started.
                    if (PATTERN_MOVE[this.currentIndex] == PATTERN_WINDUP[0] && GameObject.game.clock - this.lastShotTime >= 10000L) {
                        // This test also runs in the tick where phase 1 was just chosen above, and
                        // then replaces it; PATTERN_MOVE gives pose 2 at index 0 or 5.
                        this.phase = 2;
                        // Frame 1 is what lets onHit count hits for the whole of phase 2.
                        this.setFrame(1);
                        this.setPattern(PATTERN_WINDUP);
                        this.lastShotTime = GameObject.game.clock;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (GameObject.game.clock - this.lastAttackTime >= 800L) {
                        // Missile type 31 appears 4 px below the body origin and is launched at
                        // -SHOT_SPEED, toward smaller x.
                        GameObject missile = GameObject.spawnAttached((byte)31, this, this.posX, this.posY + 4);
                        missile.launch(-SHOT_SPEED, false);
                        this.phase = 0;
                        // The pattern is restored without setPattern, so movement continues from
                        // the frozen indexes and frameTimer.
                        this.pattern = PATTERN_MOVE;
                        this.setFrame(0);
                        this.lastAttackTime = GameObject.game.clock;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.pattern == PATTERN_WINDUP) {
                        if (GameObject.game.clock - this.lastShotTime >= 500L) {
                            this.setPattern(PATTERN_SWEEP);
                            // Backdating lastAttackTime by a random 0 to 799 ms shortens the wait
                            // for the first sweep shot; with an offset of 300, the first shot
                            // comes 500 ms after the sweep starts.
                            this.lastAttackTime = GameObject.game.clock - Math.abs(GameObject.game.random.nextInt()) % 800;
                        }
                        break;
                    }
                    if (GameObject.game.clock - this.lastAttackTime >= 800L) {
                        GameObject missile = GameObject.spawnAttached((byte)31, this, this.posX, this.posY + 4);
                        missile.launch(-SHOT_SPEED, false);
                        this.lastAttackTime = GameObject.game.clock;
                    }
                    // Measured from the windup start, so the 6 s include the 500 ms windup.
                    if (GameObject.game.clock - this.lastShotTime >= 6000L) {
                        this.phase = 0;
                        this.setFrame(0);
                        // Direct assignment keeps currentIndex from PATTERN_SWEEP (0 or 1), so
                        // phase 0 resumes at PATTERN_MOVE index 0 or 1.
                        this.pattern = PATTERN_MOVE;
                        // Restamping here makes the 10 s wait count from the end of the sweep.
                        this.lastShotTime = GameObject.game.clock;
                        this.lastAttackTime = GameObject.game.clock;
                    }
                    break;
                }
                case 3: {
                    // With pattern null no blending runs, so only this moves the boss: 2 px down
                    // per step, with the segments alongside.
                    this.posY += 2;
                    for (int i = 0; i < this.segments.length; ++i) {
                        this.segments[i].setPosition(this.segments[i].x, this.segments[i].y + 2);
                    }
                    // mapRows * 16 is the map height in pixels for 16 px tiles; reaching it hands
                    // over to phase 4.
                    if (this.posY >= GameObject.game.mapRows * 16) {
                        this.phase = 4;
                        this.lastMoveTime = GameObject.game.clock;
                    }
                    break;
                }
                case 4: {
                    if (GameObject.game.clock - this.lastMoveTime >= 1000L) {
                        GameObject.game.state = 3;
                    }
                    break;
                }
            }
            // Contact damage applies in every phase once fighting has begun, including while
            // sinking.
            if (this.overlaps(GameObject.game.player)) {
                GameObject.game.player.onHit(this.posX, this.posY);
            }
        }
    }

    /**
     * Restarts a pattern from its first entry; a one-entry pattern gets nextIndex 0, so it blends
     * into itself and stays put.
     */
    private void setPattern(byte[] newPattern) {
        this.frameTimer = 0;
        this.pattern = newPattern;
        this.currentIndex = 0;
        this.nextIndex = 1;
        if (this.nextIndex >= newPattern.length) {
            this.nextIndex = 0;
        }
    }

    public void draw(Graphics graphics, int drawX, int drawY) {
        super.draw(graphics, drawX, drawY);
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i].draw(graphics, drawX, drawY);
        }
        // The game's overlay, such as an open MessageBox, is drawn after the body and segments so
        // it sits on top of them.
        if (GameObject.game.overlay != null) {
            GameObject.game.overlay.draw(graphics, drawX, drawY);
        }
    }

    public void onHit(int attackerX, int attackerY) {
        // Phases 1 and 2 call setFrame(1) and the returns to phase 0 call setFrame(0), so hits
        // count only while the boss is open.
        if (this.sequenceIndex == 1) {
            --this.hitPoints;
            if (this.hitPoints <= 0) {
                // At zero, phase 3 takes over from whatever phase was running, and the null
                // pattern stops the blending.
                this.phase = 3;
                this.pattern = null;
            }
            this.blinking = true;
            this.lastPhaseTime = GameObject.game.clock;
        }
    }
}

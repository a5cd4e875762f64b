/**
 * Implements four enemy behaviours in one class. Each factory sets one of chasing, patrolling,
 * vertical or jumping, and step and respawn dispatch on the first flag that is true, to a move
 * method and an enter method respectively. Every factory calls respawn, so the matching enter
 * method sets that behaviour's timers and refills counter, the hits left, from initialCount. The
 * field state means something different in each behaviour. onHit serves all four: it lowers
 * counter and starts a blink, and at zero hides the ghost and spawns an effect plus up to three
 * missiles once. Each step also passes contact with the player to the player's onHit.
 */
public class Ghost extends GameObject {
    /**
     * Walk cycles for chasers, advanced one frame per 300 ms.
     */
    private static final byte[] leftFrames = {0, 1, 0, 2};
    private static final byte[] rightFrames = {3, 4, 3, 5};
    private byte[] currentFrames;
    public int homeDirection;
    public int direction;
    public byte initialCount;
    /**
     * Hits left before defeat; each enter method reloads it from initialCount.
     */
    public byte counter = 1;
    /**
     * Blink length in ms for chase and patrol; vertical and jumper ghosts use fixed 400 ms and 200
     * ms instead.
     */
    public short blinkTime = 400;
    /**
     * Chase: 0 walking, 1 blinking, 2 defeated. Patrol: 0 watching, 1 blinking, 2 throwing.
     * Jumper: 0 waiting on the ground, 1 airborne.
     */
    public byte state = 0;
    /**
     * 16 sub-units per step, which is 1 px since positions carry 4 fractional bits.
     */
    public short chaseSpeed = 16;
    public long stateTime;
    /**
     * Keeps the missile burst to once per ghost; no enter method clears it.
     */
    public boolean spawned = false;
    public boolean chasing = false;
    private static final byte[] idleLeftFrames = {0};
    /**
     * Same values as idleLeftFrames but a separate array, so the reference check in patrol still
     * sees a change of facing.
     */
    private static final byte[] idleRightFrames = {0};
    private static final byte[] throwLeftFrames = {1, 1, 2};
    private static final byte[] throwRightFrames = {1, 1, 2};
    /**
     * In ms: patrolDelay between attacks and patrolPause per throw frame; attackSpeed is the
     * thrown missile's speed.
     */
    private short patrolDelay = 2000;
    private short patrolPause = 200;
    private short attackSpeed = 80;
    /**
     * patrolTimer starts the attack delay, attackTimer paces the throw frames, and idleTimer times
     * the patrol blink.
     */
    private long patrolTimer;
    private long attackTimer;
    private long idleTimer;
    public boolean patrolling;
    /**
     * Frames for clinging to a wall, chosen by vertical direction and the side the wall is on.
     */
    private static final byte[] downWallRightFrames = {0, 1};
    private static final byte[] downWallLeftFrames = {2, 3};
    private static final byte[] upWallRightFrames = {4, 5};
    private static final byte[] upWallLeftFrames = {6, 7};
    public static final short VERTICAL_SPEED = 16;
    public int verticalDirection;
    public boolean blinking;
    /**
     * Times the jumper's wait and blink, and the vertical ghost's blink and animation.
     */
    public long jumpTimer;
    public boolean vertical;
    /**
     * The row is picked by typeId - 15 in createJumper.
     */
    public static final byte[][] JUMP_FRAMES = {{0, 1}, {2, 3}, {4, 5}};
    /**
     * 160 sub-units, which is 10 px per tick at takeoff.
     */
    public static final short JUMP_SPEED = 160;
    public static final int GRAVITY = 16;
    public boolean jumping;

    private Ghost(byte typeId, int x, int y) {
        super(typeId, 1, 2, x, y);
        this.vertical = false;
        this.patrolling = false;
        this.jumping = false;
    }

    public void step(int delta) {
        if (this.chasing) {
            this.moveChase(delta);
        } else if (this.patrolling) {
            this.patrol(delta);
        } else if (this.vertical) {
            this.moveVertical(delta);
        } else if (this.jumping) {
            this.moveJump(delta);
        }
        if (this.overlaps(GameObject.game.player)) {
            GameObject.game.player.onHit(this.posX, this.posY);
        }
    }

    public void respawn() {
        super.respawn();
        // The enter methods run after super.respawn.
        if (this.chasing) {
            this.enterChase();
        } else if (this.patrolling) {
            this.enterPatrol();
        } else if (this.vertical) {
            this.enterVertical();
        } else if (this.jumping) {
            this.enterJumper();
        }
    }

    public static Ghost createChaser(byte typeId, int x, int y, int homeDirection, int count) {
        Ghost ghost = new Ghost(typeId, x, y);
        ghost.chasing = true;
        ghost.initialCount = (byte)count;
        // Chasers start with homeDirection 4, which enterChase copies into direction on every
        // respawn.
        ghost.homeDirection = 4;
        ghost.active = true;
        ghost.ready = false;
        ghost.respawn();
        return ghost;
    }

    public void enterChase() {
        this.stateTime = GameObject.game.clock;
        this.state = 0;
        this.direction = this.homeDirection;
        this.counter = this.initialCount;
    }

    /**
     * State 2 is defeated: the ghost no longer moves. State 1 blinks, toggling visibility each
     * tick, until blinkTime ms have passed since the hit, then returns to state 0. State 0 walks
     * and turns at ledges.
     */
    public void moveChase(int delta) {
        if (this.state == 2) {
            return;
        }
        if (this.state == 1) {
            if (GameObject.game.clock - this.stateTime >= this.blinkTime) {
                this.visible = true;
                this.state = 0;
            } else {
                this.visible = !this.visible;
            }
            return;
        }
        // Turn around at ledges, checked only when aligned to a tile
        if (this.posX % 16 == 0) {
            // Checking only at multiples of 16 is enough, since at 1 px per step posX passes every
            // multiple. Example: posX 48 and posY 32 walking right checks tile (4, 4), two rows
            // below; if that tile is not solid, the ghost turns to direction 4.
            int tileX = this.posX / 16;
            int lookAhead = this.posY / 16 + 2;
            if (this.direction == 8) {
                if (!GameObject.game.isSolid((byte)0, tileX + 1, lookAhead)) {
                    this.direction = 4;
                }
            } else if (this.direction == 4) {
                if (!GameObject.game.isSolid((byte)0, tileX - 1, lookAhead)) {
                    this.direction = 8;
                }
            } else {
                // Any other direction becomes 0, which keeps the ghost standing.
                this.direction = 0;
            }
        }
        // Chasers never fall; vertical speed is held at zero.
        this.speedY = 0;
        switch (this.direction) {
            case 4: {
                this.speedX = (short)(-this.chaseSpeed);
                this.direction = 4;
                break;
            }
            case 8: {
                this.speedX = this.chaseSpeed;
                this.direction = 8;
                break;
            }
            default: {
                this.speedX = 0;
            }
        }
        // Sub-positions carry 4 fractional bits
        this.subX += this.speedX;
        this.subY += this.speedY;
        this.posX = (short)(this.subX >> 4);
        this.posY = (short)(this.subY >> 4);
        // For direction 0 newFrames stays currentFrames, so the current cycle keeps stepping every
        // 300 ms.
        byte[] newFrames = this.currentFrames;
        if (this.direction == 4) {
            newFrames = leftFrames;
        } else if (this.direction == 8) {
            newFrames = rightFrames;
        }
        // A turn restarts the new cycle at frame 0 and resets the 300 ms timer.
        if (this.currentFrames != newFrames) {
            this.setSequence(newFrames);
            this.currentFrames = newFrames;
            this.setFrame(0);
            this.stateTime = GameObject.game.clock;
        } else if (GameObject.game.clock - this.stateTime >= 300L) {
            this.nextFrame();
            this.stateTime = GameObject.game.clock;
        }
    }

    public void onHit(int attackerX, int attackerY) {
        // Jumpers take damage only in state 1, in the air; the other behaviours count every hit,
        // even while already blinking.
        boolean hitCounts = !this.jumping || this.state == 1;
        if (hitCounts) {
            --this.counter;
        }
        if (this.counter <= 0) {
            this.visible = false;
            this.alive = false;
            if (this.chasing) {
                // For chasers, state 2 makes moveChase return at once.
                this.state = 2;
            }
            GameObject.spawnTimed((byte)29, this.posX, this.posY, 150);
            if (!this.spawned) {
                // The burst is min(initialCount, 3) missiles.
                byte creationCount = this.initialCount < 3 ? this.initialCount : (byte)3;
                for (int i = 0; i < creationCount; ++i) {
                    // Java's % keeps the sign of nextInt, so the x offset spans -(width-1) to
                    // width-1; for a width of 16 it lies from -15 to 15.
                    Missile.spawnRandom(this.posX + GameObject.game.random.nextInt() % this.getWidth(), this.posY);
                }
                this.spawned = true;
            }
        } else if (hitCounts) {
            // onHit does not know which behaviour is active, so it arms every blink at once. Chase
            // and patrol blink on state 1 with stateTime and idleTimer. Vertical and jumper blink
            // on the blinking flag with jumpTimer. A jumper's ignored hit on the ground arms nothing.
            this.blinking = true;
            this.state = 1;
            this.jumpTimer = GameObject.game.clock;
            this.stateTime = GameObject.game.clock;
            this.idleTimer = GameObject.game.clock;
        }
    }

    public static Ghost createPatrol(byte typeId, int x, int y, int count) {
        Ghost ghost = new Ghost(typeId, x, y);
        ghost.patrolling = true;
        ghost.initialCount = (byte)count;
        ghost.active = true;
        ghost.ready = false;
        ghost.respawn();
        return ghost;
    }

    public void enterPatrol() {
        this.state = 0;
        this.currentFrames = idleLeftFrames;
        this.setSequence(this.currentFrames);
        this.setFrame(0);
        this.counter = this.initialCount;
        this.direction = 4;
        this.patrolTimer = GameObject.game.clock;
        this.attackTimer = GameObject.game.clock;
    }

    /**
     * State 0 faces the player and starts an attack after patrolDelay ms. State 1 blinks for
     * blinkTime ms. State 2 plays the throw frames one per patrolPause ms.
     */
    public void patrol(int delta) {
        switch (this.state) {
            case 0: {
                byte[] newFrames = this.currentFrames;
                // throwLeftFrames and throwRightFrames hold equal values but are separate arrays. The
                // reference check below can therefore still tell them apart.
                if (GameObject.game.clock - this.patrolTimer >= this.patrolDelay) {
                    if (this.direction == 4) {
                        newFrames = throwLeftFrames;
                    } else if (this.direction == 8) {
                        newFrames = throwRightFrames;
                    }
                    // Entering state 2 swaps in the throw frames in this same tick; patrolTimer
                    // and attackTimer both restart.
                    this.state = 2;
                    this.patrolTimer = GameObject.game.clock;
                    this.attackTimer = GameObject.game.clock;
                } else if (GameObject.game.player.x < this.posX) {
                    this.direction = 4;
                    newFrames = idleLeftFrames;
                } else if (GameObject.game.player.x > this.posX) {
                    this.direction = 8;
                    newFrames = idleRightFrames;
                }
                // Runs in every branch, so entering state 2 also restarts the sequence at frame 0.
                if (this.currentFrames != newFrames) {
                    this.setSequence(newFrames);
                    this.setFrame(0);
                    this.currentFrames = newFrames;
                }
                break;
            }
            case 1: {
                if (GameObject.game.clock - this.idleTimer >= this.blinkTime) {
                    this.visible = true;
                    this.state = 0;
                    // Restamping patrolTimer after a blink means a hit postpones the next attack
                    // by a full patrolDelay.
                    this.patrolTimer = GameObject.game.clock;
                    this.attackTimer = GameObject.game.clock;
                    break;
                }
                this.visible = !this.visible;
                break;
            }
            case 2: {
                // Trace for {1, 1, 2} with a 200 ms pause: index 1 after 200 ms, index 2 after 400
                // ms with the missile thrown, and back to index 0 and state 0 after 600 ms.
                if (GameObject.game.clock - this.attackTimer >= this.patrolPause) {
                    this.nextFrame();
                    if (this.sequenceIndex == 0) {
                        // patrolTimer is not restamped here, so with the defaults the next throw
                        // starts 2000 ms after this one began, about 1400 ms later.
                        this.state = 0;
                    } else if (this.sequenceIndex == this.currentFrames.length - 1) {
                        // Missile type 30 is launched toward the side the ghost faces.
                        GameObject missile = GameObject.spawnAttached((byte)30, this, this.posX, this.posY);
                        if (this.direction == 4) {
                            missile.launch(-this.attackSpeed, true);
                        } else if (this.direction == 8) {
                            missile.launch(this.attackSpeed, true);
                        }
                    }
                    this.attackTimer = GameObject.game.clock;
                }
                break;
            }
        }
    }

    public static Ghost createVertical(byte typeId, int x, int y, int direction, int count) {
        Ghost ghost = new Ghost(typeId, x, y);
        ghost.vertical = true;
        // Direction 1 climbs and 2 descends, as moveVertical reads them.
        ghost.homeDirection = direction;
        ghost.initialCount = (byte)count;
        ghost.active = true;
        ghost.ready = false;
        ghost.respawn();
        return ghost;
    }

    /**
     * Looks for a wall (isSolid type 4) in the same tile row, first on the right, then on the
     * left. verticalDirection becomes 4 for a wall on the right and 8 for one on the left. If
     * neither side is solid, currentFrames and verticalDirection keep their earlier values.
     */
    public void enterVertical() {
        this.jumpTimer = GameObject.game.clock;
        this.counter = this.initialCount;
        this.direction = this.homeDirection;
        int tileX = this.posX / 16;
        int tileY = this.posY / 16;
        if (GameObject.game.isSolid((byte)4, tileX + 1, tileY)) {
            if (this.direction == 1) {
                this.currentFrames = upWallRightFrames;
            } else if (this.direction == 2) {
                this.currentFrames = downWallRightFrames;
            }
            this.verticalDirection = 4;
            this.setSequence(this.currentFrames);
        } else if (GameObject.game.isSolid((byte)4, tileX - 1, tileY)) {
            if (this.direction == 1) {
                this.currentFrames = upWallLeftFrames;
            } else if (this.direction == 2) {
                this.currentFrames = downWallLeftFrames;
            }
            this.verticalDirection = 8;
            this.setSequence(this.currentFrames);
        }
    }

    public void moveVertical(int delta) {
        if (this.blinking) {
            // Fixed 400 ms blink; the ghost does not move while blinking.
            if (GameObject.game.clock - this.jumpTimer >= 400L) {
                this.visible = true;
                this.blinking = false;
            } else {
                this.visible = !this.visible;
            }
            return;
        }
        int tileX = this.posX / 16;
        int tileY = this.posY / 16;
        // Checked only when tile-aligned, which at 1 px per tick happens at every multiple of 16;
        // tileY <= 0 turns the ghost back at the top row even without a solid tile. Example: going
        // down at posY 64 checks tile row 5, and if it is solid the ghost turns up, so posY
        // becomes 63 on the next tick.
        if (this.posY % 16 == 0) {
            if (this.direction == 2) {
                if (GameObject.game.isSolid((byte)0, tileX, tileY + 1)) {
                    this.direction = 1;
                }
            } else if (this.direction == 1 && (tileY <= 0 || GameObject.game.isSolid((byte)0, tileX, tileY - 1))) {
                this.direction = 2;
            }
            // When the wall beside it ends, the ghost switches to the other side without first
            // checking for a wall there.
            if (this.verticalDirection == 4) {
                if (!GameObject.game.isSolid((byte)4, tileX + 1, tileY)) {
                    this.verticalDirection = 8;
                }
            } else if (this.verticalDirection == 8) {
                if (!GameObject.game.isSolid((byte)4, tileX - 1, tileY)) {
                    this.verticalDirection = 4;
                }
            }
        }
        // Stays null when neither side or direction matches; speedY then keeps its old value.
        byte[] newFrames = null;
        if (this.verticalDirection == 4) {
            if (this.direction == 1) {
                this.speedY = (short)(-VERTICAL_SPEED);
                newFrames = upWallRightFrames;
            } else if (this.direction == 2) {
                this.speedY = VERTICAL_SPEED;
                newFrames = downWallRightFrames;
            }
        } else if (this.verticalDirection == 8) {
            if (this.direction == 1) {
                this.speedY = (short)(-VERTICAL_SPEED);
                newFrames = upWallLeftFrames;
            } else if (this.direction == 2) {
                this.speedY = VERTICAL_SPEED;
                newFrames = downWallLeftFrames;
            }
        }
        // Frames advance every 200 ms; a change of direction or side restarts at frame 0.
        if (this.currentFrames != newFrames) {
            this.setSequence(newFrames);
            this.currentFrames = newFrames;
            this.setFrame(0);
            this.jumpTimer = GameObject.game.clock;
        } else if (GameObject.game.clock - this.jumpTimer >= 200L) {
            this.nextFrame();
            this.jumpTimer = GameObject.game.clock;
        }
        // This behaviour never sets speedX, so it is added unchanged.
        this.subX += this.speedX;
        this.subY += this.speedY;
        this.posX = (short)(this.subX >> 4);
        this.posY = (short)(this.subY >> 4);
    }

    public static Ghost createJumper(byte typeId, int x, int y, int count) {
        Ghost ghost = new Ghost(typeId, x, y);
        ghost.jumping = true;
        // typeId must be 15, 16 or 17, otherwise the lookup throws ArrayIndexOutOfBoundsException.
        ghost.setSequence(JUMP_FRAMES[typeId - 15]);
        ghost.initialCount = (byte)count;
        ghost.active = true;
        ghost.ready = false;
        ghost.respawn();
        return ghost;
    }

    public void enterJumper() {
        this.state = 0;
        this.blinking = false;
        this.counter = this.initialCount;
        this.jumpTimer = GameObject.game.clock;
    }

    public void moveJump(int delta) {
        switch (this.state) {
            case 0: {
                if (GameObject.game.clock - this.jumpTimer >= 1000L) {
                    // Trace: speedY goes -160, then -144 after the first gravity step, and reaches
                    // 0 after 10 steps; the rise covers 144 + 128 + … + 16 = 720 sub-units, which
                    // is 45 px.
                    this.speedY = (short)(-JUMP_SPEED);
                    this.state = 1;
                    this.jumpTimer = GameObject.game.clock;
                }
                break;
            }
            case 1: {
                if (this.blinking) {
                    // The blink is measured from the hit, since onHit restamps jumpTimer.
                    if (GameObject.game.clock - this.jumpTimer >= 200L) {
                        this.blinking = false;
                        this.visible = true;
                    } else {
                        this.visible = !this.visible;
                    }
                }
                this.speedY = (short)(this.speedY + GRAVITY);
                this.subY += this.speedY;
                this.posY = (short)(this.subY >> 4);
                // Landed back on the starting height
                if (this.posY >= this.startY) {
                    // Snapping posY and subY to startY drops any overshoot from the last falling
                    // step.
                    this.posY = this.startY;
                    this.subY = (short)(this.posY << 4);
                    this.state = 0;
                    this.jumpTimer = GameObject.game.clock;
                    // Landing ends any blink, so the ghost waits on the ground visible.
                    this.blinking = false;
                    this.visible = true;
                }
                // Frame 0 while rising or at the apex, frame 1 while falling; the landing tick
                // still has a positive speedY and so sets frame 1.
                if (this.speedY <= 0) {
                    this.setFrame(0);
                    break;
                }
                this.setFrame(1);
            }
        }
    }
}

/*
 * Runs the player character once per game step: it reads either a stored command or the live key
 * bits, applies throw and jump input, moves the player according to its state, and resolves
 * collisions against moving bouncers and map tiles before turning the result into an animation
 * pose. Positions are fixed point, with 16 sub-units per pixel (posX is subX >> 4) and 256
 * sub-units per 16-pixel tile. The player always tries to hold one carried object that follows the
 * current pose; throwing launches it, and step spawns a replacement once the axe level's interval
 * has passed. State is shared with GameObject.game for the clock, map and bouncer list, and with
 * GameLevel for axeLevel, armour and maxJumps.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends GameObject {
	/**
	 * Indexed by frame number 0..18, this gives the carried object's offset for that frame, and
	 * carriedFrames gives its frame. Both tables need one entry per frame.
	 */
	public static byte[][] frameOffsets = { { 14, 1 }, { 14, 0 }, { 13, 0 },
			{ 12, 1 }, { 14, 1 }, { 13, -4 }, { 13, -4 }, { -10, -1 },
			{ 2, 5 }, { -10, 0 }, { -10, 1 }, { -10, 0 }, { -10, 0 },
			{ -9, 1 }, { -11, 1 }, { -9, -4 }, { -9, -4 }, { 14, -1 },
			{ 1, 5 } };
	/**
	 * Frames 0..8 and 18 select carried frame 1, and frames 9..17 select frame 0, so left-facing
	 * poses and both climb frames use 1 while right-facing poses and the hurt frame use 0.
	 */
	public static final byte[] carriedFrames = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 1 };
	/**
	 * Each pose has its own array because step detects a pose change by comparing array
	 * references, not contents.
	 */
	private static final byte[] standLeftFrames = { 0, 1 };
	private static final byte[] standRightFrames = { 10, 11 };
	private static final byte[] walkLeftFrames = { 2, 3, 2, 4 };
	private static final byte[] walkRightFrames = { 12, 13, 12, 14 };
	private static final byte[] jumpLeftFrame = { 5 };
	private static final byte[] jumpRightFrame = { 15 };
	private static final byte[] fallLeftFrame = { 6 };
	private static final byte[] fallRightFrame = { 16 };
	private static final byte[] throwLeftFrame = { 7 };
	private static final byte[] throwRightFrame = { 17 };
	private static final byte[] climbFrames = { 8, 18 };
	private static final byte[] hurtFrames = { 9 };
	private byte[] currentFrames;
	/**
	 * Milliseconds between shells, indexed by axeLevel 0..2 like kickSpeeds.
	 */
	public static final short[] spawnIntervals = { 900, 600, 300 };
	/**
	 * Speeds are in sub-units per step (112 is 7 pixels), and are negated when facing left.
	 */
	public static final short[] kickSpeeds = { 64, 80, 112 };
	/**
	 * 256 sub-units equal one 16-pixel tile; every tile index below is a sub-unit coordinate
	 * divided by these values.
	 */
	public short tileWidth = 256;
	public short tileHeight = 256;
	/**
	 * Despite the names, these are sub-units measured to the last unit inside the body, so edge
	 * tiles are computed inclusively: a width of 16 pixels gives 255, and at subX 0 the right edge
	 * stays in tile 0.
	 */
	public short widthPixels;
	public short heightPixels;
	public short halfHeightPixels;
	/**
	 * The full body height in sub-units, used for bouncer contact and landing offsets.
	 */
	public short bumpHeight;
	/**
	 * 48 sub-units is 3 pixels per step; accelRate limits steering while airborne.
	 */
	public short maxSpeed = 48;
	public short accelRate = 16;
	/**
	 * Refilled to GameLevel.maxJumps while standing or climbing, and reduced by each jump or by
	 * walking off an edge.
	 */
	public byte jumpsLeft;
	/**
	 * 4 means left and 8 means right, matching the left and right command bits.
	 */
	public byte facing;
	/**
	 * 0 standing, 1 airborne, 2 riding a bouncer, 3 climbing, 4 recovering from a throw, 5 knocked
	 * out.
	 */
	public byte state;
	public boolean hurting = false;
	public static final short jumpSpeed = 128;
	public static int playerGravity = 14;
	/**
	 * While hasCommand is set, step reads command instead of the keys and skips the right map edge
	 * clamp.
	 */
	public boolean hasCommand = false;
	public int command = -1;
	public int frameInterval = 150;
	public int recoverInterval = 200;
	public long lastFrameTime;
	public long hitTime;
	public long lastSpawnTime;
	public long recoverStartTime;
	public GameObject carried = null;

	public Player(int spawnX, int spawnY) {
		super((byte) 0, 4, 1, spawnX, spawnY);
		// axeLevel indexes variantOffsets, spawnIntervals and kickSpeeds, so it must stay within
		// all three.
		byte variant = GameLevel.variantOffsets[GameLevel.axeLevel];
		// This runs before setSequence, so the carried object is placed using the raw
		// sequenceIndex as the frame number.
		this.carried = GameObject.spawnAttached(variant, this, spawnX + Player.frameOffsets[this.sequenceIndex][0], spawnY + Player.frameOffsets[this.sequenceIndex][1]);
		this.carried.followingOwner = true;
		this.speedX = 0;
		this.speedY = 0;
		// For example, a 16 by 32 pixel body gives widthPixels 255, heightPixels 511,
		// halfHeightPixels 255 and bumpHeight 512.
		this.widthPixels = (short) ((this.getWidth() << 4) - 1);
		this.heightPixels = (short) ((this.getHeight() << 4) - 1);
		this.halfHeightPixels = (short) ((this.getHeight() / 2 << 4) - 1);
		this.bumpHeight = (short) (this.getHeight() << 4);
		this.state = 0;
		this.currentFrames = Player.standRightFrames;
		this.setSequence(Player.standRightFrames);
		this.setFrame(0);
		this.facing = 8;
		this.active = false;
		this.ready = true;
		this.lastFrameTime = GameObject.game.clock;
	}

	/**
	 * The command stays stored after clearCommand; only the flag decides which source step reads.
	 */
	public void setCommand(int command) {
		this.command = command;
		this.hasCommand = true;
	}

	public void clearCommand() {
		this.hasCommand = false;
	}

	/**
	 * The order is fixed: input, state movement, gravity, bouncers, climb and edge checks,
	 * vertical tile checks, integration, animation and then the carried object. Each stage adjusts
	 * speedX or speedY before the single position update.
	 */
	public void step(int dt) {
		int cmd;
		if (this.hasCommand) {
			cmd = this.command;
		} else {
			cmd = GameState.game.keys;
		}

		// Once the player is below the last map row in pixels, nothing runs, so a fallen player
		// stays frozen.
		if (this.posY >= GameObject.game.mapRows * 16) {
			return;
		}

		// A knocked-out player only falls, capped at jumpSpeed, with no tile collision, until the
		// check above stops it.
		if (this.state == 5) {
			this.speedY += playerGravity;
			if (this.speedY > jumpSpeed) {
				this.speedY = jumpSpeed;
			}

			this.subY += this.speedY;
			this.posY = (short) (this.subY >> 4);
			return;
		}

		// Visibility toggles every step for 3000 ms after a hit, which makes the player blink.
		if (this.hurting) {
			if (GameObject.game.clock - this.hitTime >= 3000L) {
				this.visible = true;
				this.hurting = false;
			} else {
				this.visible = !this.visible;
			}
		}

		// For example, subX 300 with widthPixels 255 gives leftTile 1 and rightTile 2 (555 / 256).
		int rightTile = (this.subX + this.widthPixels) / this.tileWidth;
		int leftTile = this.subX / this.tileWidth;
		int topTile = this.subY / this.tileHeight;
		int midTile = (this.subY + this.halfHeightPixels) / this.tileHeight;
		int bottomTile = (this.subY + this.heightPixels) / this.tileHeight;
		// The "next" tiles default to the current ones, so the vertical checks stay valid when the
		// sideways block is skipped in states 3 and 4.
		int nextRightTile = rightTile;
		int nextLeftTile = leftTile;
		int footTile = bottomTile;
		// The carried object is moved 8 pixels forward and down, then launched at the axe level's
		// kick speed. State 4 holds the player for recoverInterval ms, and the next shell is timed
		// from now.
		if ((cmd & 32) != 0 && this.carried != null) {
			if (this.facing == 4) {
				this.carried.setPosition(this.carried.posX - 8, this.carried.posY + 8);
				this.carried.launch(-Player.kickSpeeds[GameLevel.axeLevel], true);
			} else if (this.facing == 8) {
				this.carried.setPosition(this.carried.posX + 8, this.carried.posY + 8);
				this.carried.launch(Player.kickSpeeds[GameLevel.axeLevel], true);
			}

			GameCanvas.playSound(0, 1);
			this.state = 4;
			this.carried = null;
			this.speedX = 0;
			this.recoverStartTime = GameObject.game.clock;
			this.lastSpawnTime = GameObject.game.clock;
		}

		// Jump has priority over jump-left, which has priority over jump-right. Each branch spends
		// one jump, can start from any state handled here including recovery, and passes its own
		// bit to releaseKeys.
		if ((cmd & 16) != 0) {
			if (this.jumpsLeft > 0) {
				this.state = 1;
				if ((cmd & 4) != 0) {
					this.speedX = (short) (-this.maxSpeed);
				} else if ((cmd & 8) != 0) {
					this.speedX = this.maxSpeed;
				}

				this.speedY = (short) (-jumpSpeed);
				--this.jumpsLeft;
				GameState.game.releaseKeys(16);
			}
		} else if ((cmd & 64) != 0) {
			if (this.jumpsLeft > 0) {
				this.facing = 4;
				this.state = 1;
				this.speedX = (short) (-this.maxSpeed);
				this.speedY = (short) (-jumpSpeed);
				--this.jumpsLeft;
				GameState.game.releaseKeys(64);
			}
		} else if ((cmd & 128) != 0) {
			if (this.jumpsLeft > 0) {
				this.facing = 8;
				this.state = 1;
				this.speedX = this.maxSpeed;
				this.speedY = (short) (-jumpSpeed);
				--this.jumpsLeft;
				GameState.game.releaseKeys(128);
			}
		}

		// Movement for each state
		switch (this.state) {
		// Adding maxSpeed and clamping reaches full speed in one step from rest, while reversing
		// from +48 only gets to 0 on the first step.
		case 0: // standing
		case 2: // standing on a moving bouncer
			this.jumpsLeft = GameLevel.maxJumps;
			if ((cmd & 4) != 0) {
				this.facing = 4;
				this.speedX = (short) (this.speedX - this.maxSpeed);
				if (this.speedX < -this.maxSpeed) {
					this.speedX = (short) (-this.maxSpeed);
				}
			} else if ((cmd & 8) != 0) {
				this.facing = 8;
				this.speedX = (short) (this.speedX + this.maxSpeed);
				if (this.speedX > this.maxSpeed) {
					this.speedX = this.maxSpeed;
				}
			} else {
				this.speedX = 0;
			}
			
			// When the player is not aligned to a column, up slides toward a climbable tile at
			// head height on the left column first, then the right. Down does the same for the row
			// below the feet.
			if ((cmd & 1) != 0) { // up
				if (this.subX % this.tileWidth != 0) {
					if (GameObject.game.isSolid((byte) 1, leftTile, topTile)) {
						this.speedX = (short) (-this.maxSpeed);
						this.facing = 4;
						this.speedY = 0;
						this.state = 0;
					} else if (GameObject.game.isSolid((byte) 1, rightTile, topTile)) {
						this.speedX = this.maxSpeed;
						this.facing = 8;
						this.speedY = 0;
						this.state = 0;
					}
				}
			} else if ((cmd & 2) != 0) { // down
				if (this.subX % this.tileWidth != 0) {
					if (GameObject.game.isSolid((byte) 1, leftTile, footTile + 1)) {
						this.speedX = (short) (-this.maxSpeed);
						this.facing = 4;
						this.speedY = 0;
						this.state = 0;
					} else if (GameObject.game.isSolid((byte) 1, rightTile, footTile + 1)) {
						this.speedX = this.maxSpeed;
						this.facing = 8;
						this.speedY = 0;
						this.state = 0;
					}
				}
			}
			break;
		// Steering clamps speed to ±accelRate unless the player is already at maxSpeed that way:
		// jumping right at 48 and holding left gives 32, 16, 0 and then stays at -16.
		case 1: // jumping
			if ((cmd & 4) != 0 || (cmd & 64) != 0) {
				if (this.speedX > -this.maxSpeed) {
					this.facing = 4;
					this.speedX = (short) (this.speedX - this.accelRate);
					if (this.speedX < -this.accelRate) {
						this.speedX = (short) (-this.accelRate);
					}
				}
				break;
			}
			if ((cmd & 8) == 0 && (cmd & 128) == 0 || this.speedX >= this.maxSpeed) {
				break;
			}
			this.facing = 8;
			this.speedX = (short) (this.speedX + this.accelRate);
			if (this.speedX > this.accelRate) {
				this.speedX = this.accelRate;
			}
			break;
		// Up and down give ±maxSpeed; left and right only turn the player around.
		case 3: // climbing
			this.jumpsLeft = GameLevel.maxJumps;
			this.speedX = 0;
			if ((cmd & 4) != 0) {
				this.facing = 4;
			} else if ((cmd & 8) != 0) {
				this.facing = 8;
			}
			if ((cmd & 1) != 0) {
				this.speedY = (short) (-this.maxSpeed);
			} else if ((cmd & 2) != 0) {
				this.speedY = this.maxSpeed;
			} else {
				this.speedY = 0;
			}
			break;
		// No input moves the player here; state 0 returns after recoverInterval ms.
		case 4: // recovering after a throw
			if (GameObject.game.clock - this.recoverStartTime >= this.recoverInterval) {
				this.state = 0;
				this.recoverStartTime = GameObject.game.clock;
			}
			break;
		}

		// From a jump at -128, 14 per step makes speedY positive after 10 steps (+12), and it is
		// capped at +128 while falling.
		if (this.state != 3) {
			this.speedY += playerGravity;
			if (this.speedY > jumpSpeed) {
				this.speedY = jumpSpeed;
			}
		}

		// Horizontal movement carried by a bouncer
		int platformSpeed = 0;
		// Riding is re-established each step, so leaving the bouncer drops the player to airborne.
		if (this.state == 2) {
			this.state = 1;
		}

		// Every entityCache entry is cast to Bouncer, so any other type there throws
		// ClassCastException.
		for (int index = 0; index < GameObject.game.entityCache.size(); ++index) {
			Bouncer bouncer = (Bouncer) GameObject.game.entityCache.elementAt(index);
			int nextSubY = this.subY + this.speedY;
			// Landing from above places the player's top at bouncer.subY + 128 - bumpHeight, then
			// adds the bouncer's speed to the player's own. platformSpeed keeps that added part
			// apart for the animation test.
			if (this.posY < bouncer.y) {
				if (this.collidesWith(bouncer, this.subX + bouncer.speedX, nextSubY)) {
					nextSubY = bouncer.subY + 128 - this.bumpHeight;
					this.speedY = (short) (nextSubY - this.subY);
					this.speedX += bouncer.speedX;
					platformSpeed += bouncer.speedX;
					this.state = 2;
				}
			} else if (this.posY > bouncer.y && this.collidesWith(bouncer, this.subX + bouncer.speedX, nextSubY)) {
				nextSubY = bouncer.subY + this.bumpHeight;
				this.speedY = (short) (nextSubY - this.subY);
			}

			// A sideways overlap trims speedX so the player's edge meets the bouncer's near edge
			// exactly.
			if (this.collidesWith(bouncer, this.subX + this.speedX, nextSubY)) {
				if (this.posX < bouncer.x) {
					this.speedX = (short) (bouncer.subX - (this.getWidth() << 4) - this.subX);
				} else if (this.posX > bouncer.x) {
					this.speedX = (short) (bouncer.subX + (bouncer.getWidth() << 4) - this.subX);
				}
			}
		}

		// Moving sideways checks whether a climb starts
        if (this.state != 3 && this.state != 4) {
            int nextSubX = this.subX + this.speedX;
            nextRightTile = (nextSubX + this.widthPixels) / this.tileWidth;
            nextLeftTile = nextSubX / this.tileWidth;
            // Holding up or down while entering a new column snaps subX to that column and starts
            // a climb. This happens if a climbable tile is at head height, or if the feet lie
            // exactly on a tile boundary with one below.
            if (this.speedX > 0) {
				// moving right
                if ((cmd & 2) != 0 || (cmd & 1) != 0) {
                    if (leftTile != nextLeftTile) {
                        if (GameObject.game.isSolid((byte) 1, nextLeftTile, topTile) || (this.subY + (this.getHeight() << 4)) % this.tileHeight == 0 && GameObject.game.isSolid((byte) 1, nextLeftTile, footTile + 1)) {
                            this.speedX = 0;
                            this.speedY = 0;
                            nextRightTile = nextLeftTile;
                            this.subX = nextLeftTile * this.tileWidth;
                            this.state = 3;
                        }
                    }
                }

                // For example, with mapCols 20 an attempt to reach tile 20 is pulled back so subX
                // lands at 19 * 256.
                if (nextRightTile >= GameObject.game.mapCols && !this.hasCommand) {
                    --nextRightTile;
                    nextLeftTile = nextRightTile;
                    this.speedX = (short) ((short) (nextRightTile * this.tileWidth) - this.subX);
                }
            } else if (this.speedX < 0) {
                if ((cmd & 2) != 0 || (cmd & 1) != 0) {
                    if (rightTile != nextRightTile) {
                        if (GameObject.game.isSolid((byte) 1, nextRightTile, topTile) || (this.subY + (this.getHeight() << 4)) % this.tileHeight == 0 && GameObject.game.isSolid((byte) 1, nextRightTile, footTile + 1)) {
                            this.speedX = 0;
                            this.speedY = 0;
                            nextLeftTile = nextRightTile;
                            this.subX = nextRightTile * this.tileWidth;
                            this.state = 3;
                        }
                    }
                }

                // -scrollX << 4 is the left screen edge in sub-units, because unary minus binds
                // before the shift.
                if (nextSubX <= -GameObject.game.scrollX << 4) {
                    this.subX = -GameObject.game.scrollX << 4;
                    nextRightTile = nextLeftTile = leftTile;
                    this.speedX = 0;
                }
            } else if ((cmd & 1) != 0) {
				// climbing up
                if (this.subX % this.tileWidth == 0 && GameObject.game.isSolid((byte) 1, nextLeftTile, topTile)) {
                    this.speedY = 0;
                    this.speedX = 0;
                    this.state = 3;
                }
            } else if ((cmd & 2) != 0 && this.subX % this.tileWidth == 0 && (this.subY + (this.getHeight() << 4)) % this.tileHeight == 0 && GameObject.game.isSolid((byte) 1, nextLeftTile, footTile + 1)) {
                this.speedY = 0;
                this.speedX = 0;
                this.state = 3;
            }
        }

		// A standing player with no layer-0 tile under either next column becomes airborne and
		// spends a jump.
		if (this.speedY > 0) {
			int nextSubY = this.subY + this.speedY;
			int nextTopTile = nextSubY / this.tileHeight;
			bottomTile = (nextSubY + this.heightPixels) / this.tileHeight;
			if (this.state == 0) {
				if (!GameObject.game.isSolid((byte) 0, nextLeftTile, bottomTile) && !GameObject.game.isSolid((byte) 0, nextRightTile, bottomTile)) {
					this.state = 1;
					--this.jumpsLeft;
				} else if (this.speedX < 0 && !GameObject.game.isSolid((byte) 0, leftTile, bottomTile) && GameObject.game.isSolid((byte) 0, nextLeftTile, bottomTile)) {
					footTile = bottomTile;
					this.state = 1;
					--this.jumpsLeft;
				} else if (this.speedX > 0 && !GameObject.game.isSolid((byte) 0, rightTile, bottomTile) && GameObject.game.isSolid((byte) 0, nextRightTile, bottomTile)) {
					footTile = bottomTile;
					this.state = 1;
					--this.jumpsLeft;
				}
			}

			// Climbing ends as a fall when neither the top nor the bottom row holds a climbable
			// tile. It ends as a stand when there is ground below and no ladder.
			if (this.state == 3) {
				boolean ladderBelow = GameObject.game.isSolid((byte) 1, nextLeftTile, bottomTile);
				if (!GameObject.game.isSolid((byte) 1, nextLeftTile, nextTopTile) && !ladderBelow) {
					this.speedY = 0;
					this.state = 1;
					--this.jumpsLeft;
				} else if (GameObject.game.isSolid((byte) 0, nextLeftTile, bottomTile) && !ladderBelow) {
					// The shift binds after the subtraction: bottomTile 10 and height 32 give (160
					// - 32) << 4 = 2048, the top for feet resting on row 10.
					this.subY = (bottomTile << 4) - this.getHeight() << 4;
					this.speedY = 0;
					this.state = 0;
				}
			} else if (footTile != bottomTile && (GameObject.game.isSolid((byte) 0, nextLeftTile, bottomTile) || GameObject.game.isSolid((byte) 0, nextRightTile, bottomTile) || nextRightTile >= GameObject.game.mapCols && bottomTile >= GameObject.game.mapRows - 1)) {
				if (this.state != 4) {
					this.state = 0;
				}

				this.subY = (bottomTile << 4) - this.getHeight() << 4;
				this.speedY = 0;
			}
		} else if (this.speedY < 0) {
			int nextSubY = this.subY + this.speedY;
			int nextTopTile = nextSubY / this.tileHeight;
			bottomTile = (nextSubY + this.heightPixels) / this.tileHeight;
			// Climbing upward past the last climbable tile turns into an airborne state and spends
			// a jump.
			if (this.state == 3 && !GameObject.game.isSolid((byte) 1, nextLeftTile, nextTopTile) && !GameObject.game.isSolid((byte) 1, nextLeftTile, bottomTile)) {
				this.state = 1;
				--this.jumpsLeft;
			}
		}

		// Every change above only set speeds; this is the single place where the position moves.
		this.subX += this.speedX;
		this.subY += this.speedY;
		this.posX = (short) (this.subX >> 4);
		this.posY = (short) (this.subY >> 4);
		byte[] nextFrames = this.currentFrames;
		boolean animate = true;
		switch (this.state) {
		case 0:
		case 2:
			// Subtracting the bouncer's share means a player riding without input still shows the
			// standing pose.
			if (this.speedX - platformSpeed == 0) {
				if (this.facing == 8) {
					nextFrames = standRightFrames;
				} else {
					nextFrames = standLeftFrames;
				}
			} else if (this.facing == 8) {
				nextFrames = walkRightFrames;
			} else {
				nextFrames = walkLeftFrames;
			}
			break;
		case 1:
			if (this.facing == 4) {
				if (this.speedY <= 0) {
					nextFrames = jumpLeftFrame;
				} else {
					nextFrames = fallLeftFrame;
				}
			} else if (this.facing == 8) {
				if (this.speedY <= 0) {
					nextFrames = jumpRightFrame;
				} else {
					nextFrames = fallRightFrame;
				}
			}
			break;
		case 3:
			nextFrames = climbFrames;
			// A climber who is not moving vertically holds the current climb frame.
			if (this.speedY == 0) {
				animate = false;
			}
			break;
		case 4:
			if (this.facing == 4) {
				nextFrames = throwLeftFrame;
			} else if (this.facing == 8) {
				nextFrames = throwRightFrame;
			}
		}

		// A new pose restarts at frame 0 and resets the frame timer; otherwise frames advance
		// every frameInterval ms.
		if (this.currentFrames != nextFrames) {
			this.setSequence(nextFrames);
			this.currentFrames = nextFrames;
			this.setFrame(0);
			this.lastFrameTime = GameObject.game.clock;
		} else if (animate && this.getFrameCount() > 1) {
			long elapsed = GameObject.game.clock - this.lastFrameTime;
			if (elapsed >= this.frameInterval) {
				this.nextFrame();
				this.lastFrameTime = GameObject.game.clock;
			}
		}

		// Because lastSpawnTime is set at the throw, at axeLevel 2 a new object appears 300 ms
		// after the carried one was thrown.
		if (this.carried == null) {
			long sinceSpawn = GameObject.game.clock - this.lastSpawnTime;
			if (sinceSpawn >= Player.spawnIntervals[GameLevel.axeLevel]) {
				this.spawnShell();
				this.lastSpawnTime = GameObject.game.clock;
			}
		} else {
			// The carried object's offset and frame come from the actual frame number shown, not
			// the position in the sequence.
			byte frameIndex = this.currentFrames[this.sequenceIndex];
			this.carried.offsetX = Player.frameOffsets[frameIndex][0];
			this.carried.offsetY = Player.frameOffsets[frameIndex][1];
			this.carried.setFrame(Player.carriedFrames[frameIndex]);
		}

	}

	/**
	 * Takes the throw pose and lets go of the carried object; spawnShell() hands over a new one of
	 * the current axe level after the usual interval.
	 */
	public void startThrow() {
		if (this.carried != null) {
			this.carried.remove();
			this.carried = null;
		}
		this.state = 4;
		this.speedX = 0;
		this.recoverStartTime = GameObject.game.clock;
		this.lastSpawnTime = GameObject.game.clock;
	}

	/**
	 * Any current object is removed first, so the player holds at most one attached object.
	 * Offsets are added to pixel positions here.
	 */
	public void spawnShell() {
		if (this.carried != null) {
			this.carried.remove();
		}

		byte frameIndex = this.currentFrames[this.sequenceIndex];
		byte variant = GameLevel.variantOffsets[GameLevel.axeLevel];
		this.carried = GameObject.spawnAttached(variant, this, this.posX + Player.frameOffsets[frameIndex][0], this.posY + Player.frameOffsets[frameIndex][1]);
		this.carried.followingOwner = true;
	}

	/**
	 * This is an overlap test in sub-units that takes the player as tileWidth wide and bumpHeight
	 * tall, and counts the bouncer's top 128 sub-units (8 pixels) lower than its subY.
	 */
	public boolean collidesWith(Bouncer bouncer, int x, int y) {
		return x < bouncer.subX + (bouncer.getWidth() << 4) && y < bouncer.subY + (bouncer.getHeight() << 4) && x + this.tileWidth > bouncer.subX && y + this.bumpHeight > bouncer.subY + 128;
	}

	/**
	 * During a throw the sprite is drawn 6 pixels toward the facing side.
	 */
	public void draw(Graphics g, int x, int y) {
		if (this.state == 4) {
			if (this.facing == 4) {
				super.draw(g, x - 6, y);
			} else if (this.facing == 8) {
				super.draw(g, x + 6, y);
			}
		} else {
			super.draw(g, x, y);
		}
	}

	public void onHit(int hitX, int hitY) {
		// Hits are ignored while blinking or already knocked out, so one hit cannot cost two
		// armour.
		if (!this.hurting && this.state != 5) {
			GameCanvas.vibrate(200);
			// Each hit spends one of GameLevel.armour and throws a Missile away from the hit side.
			// With none left the player enters state 5 and bounces up at jumpSpeed.
			if (GameLevel.armour > 0) {
				--GameLevel.armour;
				this.hurting = true;
				GameObject missile = new Missile((byte) 6, this.posX, this.posY, true, true);
				// When hitX equals posX, the missile keeps whatever speedX its constructor set.
				if (hitX < this.posX) {
					missile.speedX = Missile.SPEED_STEP;
				} else if (hitX > this.posX) {
					missile.speedX = (short) (-Missile.SPEED_STEP);
				}

				this.hitTime = GameObject.game.clock;
				GameCanvas.playSound(2, 1);
				GameObject.game.needsRedraw = true;
			} else {
				this.state = 5;
				this.setSequence(Player.hurtFrames);
				this.currentFrames = Player.hurtFrames;
				this.setFrame(0);
				// The carried object is matched to the hurt pose here, because step returns early
				// in state 5 and never updates it again.
				byte frameIndex = this.currentFrames[this.sequenceIndex];
				if (this.carried != null) {
					this.carried.setFrame(Player.carriedFrames[frameIndex]);
					this.carried.offsetX = Player.frameOffsets[frameIndex][0];
					this.carried.offsetY = Player.frameOffsets[frameIndex][1];
				}

				this.speedY = (short) (-jumpSpeed);
				GameCanvas.playSound(6, 1);
			}

		}
	}
}

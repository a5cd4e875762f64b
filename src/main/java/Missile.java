/**
 * Pickup sprite that can fall, bob, blink and be thrown by the player.
 */
public class Missile extends GameObject {

  /**
   * Units are sixteenths of a pixel, the same as subX/subY. Starting at SPEED_START (-80) and
   * adding 14 per step, a moving pickup rises for five steps (-66 down to -10) and then starts to
   * fall.
   */
  public static final int GRAVITY = 14;
  public static final short SPEED_START = -80;
  public static final short SPEED_STEP = 32;
  /**
   * These are static, so all missiles share them. Every constructor resets lastBlink and
   * lastMoveTime to game.clock, so the 3000-unit limit for thrown missiles counts from the most
   * recently created missile.
   */
  public static short blinkPhase = 0;
  public static long lastBlink = 0;
  public static long lastMoveTime;
  public byte type;
  public boolean moving = false;
  public boolean thrown = false;

  /**
   * constructor for missile
   *
   * @param type
   * @param x
   * @param y
   * @param moving
   * @param thrown
   */
  public Missile(byte type, int x, int y, boolean moving, boolean thrown) {
    super(type, 1, 6, x, y);
    this.type = type;
    this.moving = moving;
    this.thrown = thrown;
    if (moving) {
      speedY = SPEED_START;
    }
    // Types 8, 9 and 32 use frame 0. Any other type uses frame type-1, so type 3 shows frame 2.
    if (type == 8 || type == 9 || type == 32) {
      setFrame(0);
    } else {
      setFrame(type - 1);
    }
    active = false;
    ready = false;
    lastBlink = game.clock;
    lastMoveTime = game.clock;
  }

  public static void spawnRandom(int x, int y) {
    // Picks a type from 1 to 5 and starts it moving upward as a falling pickup, not a thrown one.
    new Missile((byte) (Math.abs(game.random.nextInt()) % 5 + 1), x, y, true, false);
  }

  public void step(int delta) {
    if (thrown) {
      if (game.clock - lastMoveTime >= 3 * 1000) {
        remove();
        return;
      }
      // Toggling visibility on every step makes a thrown missile blink.
      visible = !visible;
    } else {
      // Collection needs an overlap with the player while the player's state is not 5.
      if ((game.player.state != 5) && overlaps(game.player)) {
        game.needsRedraw = true;
        switch (type) {
          case 6:
            GameLevel.armour++;
            GameCanvas.playSound(4, 1);
            break;
          case 7:
            GameLevel.weaponLevel++;
            GameCanvas.playSound(4, 1);
            break;
          case 8:
            // Throws a timed missile of the current axe level, leftward when the player
            // faces direction 8, then sets the axe level for the next throw.
            Missile m1 = new Missile(GameLevel.variantOffsets[GameLevel.axeLevel], game.player.posX, game.player.posY, true, true);
            if (game.player.facing == 8) {
              m1.speedX = (short) -SPEED_STEP;
            } else {
              m1.speedX = SPEED_STEP;
            }
            GameLevel.axeLevel = 1;
            game.player.startThrow();
            GameCanvas.playSound(4, 1);
            break;
          case 9:
            Missile m2 = new Missile(GameLevel.variantOffsets[GameLevel.axeLevel], game.player.posX, game.player.posY, true, true);
            if (game.player.facing == 8) {
              m2.speedX = (short) -SPEED_STEP;
            } else {
              m2.speedX = SPEED_STEP;
            }
            GameLevel.axeLevel = 2;
            game.player.startThrow();
            GameCanvas.playSound(4, 1);
            break;
          default:
            GameLevel.score++;
            // Every hundredth point also grants a life and plays sound 7 instead of sound 3; for
            // example, going from score 99 to 100 gives one life.
            if (GameLevel.score % 100 == 0) {
              GameCanvas.playSound(7, 1);
              GameLevel.lives++;
            } else {
              GameCanvas.playSound(3, 1);
            }
            break;
        }
        // The collected pickup is replaced by timed sprite 28 with a 100-unit frame delay.
        remove();
        spawnTimed((byte) 28, posX, posY, 100);
      }
    }
    if (moving) {
      speedY += GRAVITY;
      subY += speedY;
      subX += speedX;
      posY = (short) (subY >> 4);
      posX = (short) (subX >> 4);
      if (posX >= game.mapPixelWidth || posX + 16 < 0 || posY >= game.mapPixelHeight) {
        remove();
        return;
      }
      if (!thrown) {
        // Checks the tile row under the bottom pixel at both the left and right edges, using
        // 16-pixel tiles. On a solid tile the pickup settles one tile above that row: a bottom
        // pixel at y=40 gives row 2 and startY 16.
        short row = (short) ((posY + getHeight() - 1) / 16);
        short col1 = (short) (posX / 16);
        short col2 = (short) ((posX + getWidth() - 1) / 16);
        if (game.isSolid((byte) 0, col1, row) || game.isSolid((byte) 0, col2, row)) {
          startY = (short) ((row - 1) * 16);
          posY = startY;
          moving = false;
        }
      } else {
        // A thrown missile is removed once its screen position (map position plus scroll) leaves
        // the 128 by 112 area.
        if (posX + game.scrollX >= 128 || posX + game.scrollX < 0 || posY + game.scrollY >= 112 || posY + game.scrollY < 0) {
          remove();
          return;
        }
      }
    } else {
      // bob by the current blink phase
      posY = (short) (startY + blinkPhase);
    }
  }

  /**
   * Flips blinkPhase at most once every 600 clock units. The caller decides how often this is
   * checked.
   */
  public static void toggleBlink() {
    if (game.clock - lastBlink >= 600) {
      if (blinkPhase == 0) {
        blinkPhase = 1;
      } else {
        blinkPhase = 0;
      }
      lastBlink = game.clock;
    }
  }
}

import java.util.Vector;

/**
 * Game objects that are created via the game level
 */
public class GameObject extends AnimatedSprite {

  /**
   * A reference to the Game that created this Sprite.
   */
  public static GameLevel game;
  public boolean active = false;
  public boolean ready = false;
  public boolean alive = true;
  public short posX;
  public short posY;
  public short startX;
  public short startY;
  public int subX;
  public int subY;
  public short speedX;
  public short speedY;
  public byte size;
  public Vector container = null;
  private long spawnTime;
  private short lifetime;
  public boolean timed = false;
  public static final short maxSpeedY = 160;
  public static final short hitWidth = 48;
  public static final short launchSpeed = 96;
  public static final int gravity = 16;
  public GameObject owner;
  public short offsetX = 0;
  public short offsetY = 0;
  public boolean affectedByGravity;
  public boolean followingOwner = false;
  private boolean stuck = false;
  private long stuckTime;
  public boolean attached = false;

  /**
   * creates a game object at the given position and registers it with the level
   *
   * @param resId id of the sprite graphics
   * @param drawPriority the sprite's drawing priority
   * @param updateOrder value stored in size, which orders the active list
   * @param x start x position
   * @param y start y position
   */
  public GameObject(byte resId, int drawPriority, int updateOrder, int x, int y) {
    // game must be set before any object is built. Every new object is also added to the level
    // grid.
    super(game.getSprite(resId), (short) drawPriority);
    startX = (short) x;
    startY = (short) y;
    setPosition(startX, startY);
    size = (byte) updateOrder;
    game.addToGrid(this);
  }

  /**
   * sets the position of the sprite and its fixed-point sub-position.
   *
   * @param x x position of sprite
   * @param y y position of sprite
   */
  public void setPosition(int x, int y) {
    // Sub-positions are 16 times the pixel position, e.g. x 10 gives subX 160. Both must change
    // together or the next motion step snaps back.
    posX = (short) x;
    posY = (short) y;
    subX = x << 4;
    subY = y << 4;
    super.setPosition(x, y);
  }

  /**
   * updates the sprite and respawns it once both it and its start position
   * are out of view.
   */
  public void updateAndCull() {
    if (alive) {
      step(0);
      super.setPosition(posX, posY);
    }
    // Respawn happens only when both the current and the start position are outside the view, so
    // an object never reappears in sight.
    if ((posX > game.viewRight || posY > game.viewBottom || posX + getWidth() < game.viewLeft || posY + getHeight() < game.viewTop)
            && (startX > game.viewRight || startY > game.viewBottom || startX + getWidth() < game.viewLeft
            || startY + getHeight() < game.viewTop)) {
      respawn();
      // An object in the active list goes back to the grid and is queued for removal from the
      // active list.
      if (container == game.activeList) {
        game.addToGrid(this);
        game.removeList.addElement(this);
      }
    }
  }

  /**
   * removes the sprite from the game
   */
  public void remove() {
    // Removal is only queued; alive = false makes the update loops skip the object until then.
    container = null;
    visible = false;
    alive = false;
    game.removeList.addElement(this);
  }

  /**
   * reset position of sprite for animated sprites that can respawn
   */
  public void respawn() {
    // Timed and attached objects are removed instead of reset.
    if (timed) {
      expireTimed();
    } else if (attached) {
      expireAttached();
    } else {
      setPosition(startX, startY);
      visible = true;
      alive = true;
    }
  }

  /**
   * called when the sprite is hit by a projectile
   *
   * @param x x position of the projectile
   * @param y y position of the projectile
   */
  public void onHit(int x, int y) {
  }

  /**
   * updates timed and attached sprites
   *
   * @param delta not used here
   */
  public void step(int delta) {
    if (timed) {
      updateTimed();
    } else if (attached) {
      updateMotion();
    }
  }

  /**
   * creates a timed sprite that self destructs after a certain amount of time
   *
   * @param id unique id of sprite to be drawn
   * @param x x position
   * @param y y position
   * @param lifetime time between frames; the sprite is removed after its last frame
   * @return sprite added to the game
   */
  public static GameObject spawnTimed(byte id, int x, int y, int lifetime) {
    GameObject sprite = new GameObject(id, 1, 5, x, y);
    sprite.timed = true;
    sprite.lifetime = (short) lifetime;
    sprite.spawnTime = game.clock;
    sprite.active = false;
    sprite.ready = false;
    return sprite;
  }

  /**
   * stop updating the sprite
   */
  public void expireTimed() {
    remove();
  }

  /**
   * updates timed sprites and stop updating once the timer is finished. post
   * increments frames.
   */
  public void updateTimed() {
    // lifetime is the time per frame. The sprite is removed once nextFrame brings sequenceIndex
    // back to 0, e.g. 100 ms with 4 frames lasts about 400 ms.
    if (game.clock - spawnTime >= lifetime) {
      nextFrame();
      if (sequenceIndex == 0) {
        remove();
      }
      spawnTime = game.clock;
    }
  }

  /**
   * creates a sprite that can be attached to another game object and changes
   * with the parent.
   *
   * @param id unique id of sprite to be drawn
   * @param owner specifies the sprite that this one is attached to.
   * @param x x position
   * @param y y position
   * @return sprite added to the game
   */
  public static GameObject spawnAttached(byte id, GameObject owner, int x, int y) {
    // active and ready are false so other projectiles never hit this one.
    GameObject sprite = new GameObject(id, 6, 3, x, y);
    sprite.attached = true;
    sprite.owner = owner;
    sprite.active = false;
    sprite.ready = false;
    sprite.stuckTime = game.clock;
    return sprite;
  }

  /**
   * expires an object linked to another object
   */
  public void expireAttached() {
    remove();
  }

  /**
   * causes a sprite to be moved using physics simulation
   *
   * @param speed horizontal speed
   * @param withGravity true if the object starts upward and falls under gravity
   */
  public void launch(int speed, boolean withGravity) {
    followingOwner = false;
    speedX = (short) speed;
    affectedByGravity = withGravity;
    if (withGravity) {
      speedY = (short) -launchSpeed;
    } else {
      speedY = 0;
    }
  }

  /**
   * A stuck projectile is removed after 2000 ms. Otherwise it follows its owner while
   * followingOwner is set, or checks hits, applies gravity and stops on the first solid tile row it
   * falls into.
   */
  public void updateMotion() {
    if (stuck) {
      if (game.clock - stuckTime >= 2 * 1000) {
        remove();
      }
      return;
    }
    if (!followingOwner) {
      for (int i = 0; i < game.activeList.size(); i++) {
        GameObject s = (GameObject) game.activeList.elementAt(i);
        if (s != this && s.alive) {
          // The player's shots hit objects marked active; other shots hit objects marked ready.
          if (owner == game.player) {
            if (s.active && s.overlaps(this)) {
              remove();
              s.onHit(posX, posY);
              // The hit effect 27 is centred on the shot, e.g. a 16 px shot and an 8 px effect
              // give an offset of 4.
              int startx = (getWidth() - game.getSprite((byte) 27).getWidth()) / 2;
              int starty = (getHeight() - game.getSprite((byte) 27).getHeight()) / 2;
              spawnTimed((byte) 27, posX + startx, posY + starty, 100);
              // Sound 1 plays if the target survived the hit, sound 8 if it died.
              if (s.alive) {
                GameCanvas.playSound(1, 1);
              } else {
                GameCanvas.playSound(8, 1);
              }
              return;
            }
          } else {
            if (s.ready && s.overlaps(this)) {
              remove();
              s.onHit(posX, posY);
              int startx = (getWidth() - game.getSprite((byte) 27).getWidth()) / 2;
              int starty = (getHeight() - game.getSprite((byte) 27).getHeight()) / 2;
              spawnTimed((byte) 27, posX + startx, posY + starty, 100);
              return;
            }
          }
        }
      }
      if (affectedByGravity) {
        speedY += gravity;
        if (speedY > maxSpeedY) {
          speedY = maxSpeedY;
        }
      }
      if (posX >= game.mapPixelWidth || posX + 16 < 0 || posY >= game.mapPixelHeight) {
        remove();
        return;
      }
      // Tiles are tested only while falling, and only when the bottom edge enters a new 256-unit
      // (16 px) row, using the position after this step.
      if (speedY > 0) {
        // tile size in fixed-point units
        int cellHeight = 256;
        int cellWidth = 256;
        // Size in sub-units minus one keeps the far edge inside the object: 8 px gives 127.
        short farX = (short) ((getWidth() << 4) - 1);
        short farY = (short) ((getHeight() << 4) - 1);
        int nextSubY = subY + speedY;
        short oldRow = (short) ((subY + farY) / cellHeight);
        short newRow = (short) ((nextSubY + farY) / cellHeight);
        int nextSubX = subX + speedX;
        short leftCol = (short) (nextSubX / cellWidth);
        short rightCol = (short) ((nextSubX + farX) / cellWidth);
        if (oldRow != newRow && (game.isSolid((byte) 0, leftCol, newRow) || game.isSolid((byte) 0, rightCol, newRow))) {
          stuck = true;
          int startx = (getWidth() - game.getSprite((byte) 27).getWidth()) / 2;
          int starty = (getHeight() - game.getSprite((byte) 27).getHeight()) / 2;
          spawnTimed((byte) 27, (nextSubX >> 4) + startx, (nextSubY >> 4) + starty, 100);
          stuckTime = game.clock;
          // Only the player's shot stays stuck on the tile; others vanish at once.
          if (owner != game.player) {
            remove();
            return;
          }
        }
      }
      nextFrame();
      subX += speedX;
      subY += speedY;
      posX = (short) (subX >> 4);
      posY = (short) (subY >> 4);
    } else {
      // While following, the object rides at a fixed offset from its owner, with sub-positions
      // resynced.
      posX = (short) (owner.x + offsetX);
      posY = (short) (owner.y + offsetY);
      subX = posX << 4;
      subY = posY << 4;
    }
  }
}

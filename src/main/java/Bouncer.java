/**
 * Velocity on each axis changes by speedX2 or speedY2 every tick. That step flips sign once
 * |speed| reaches rangeX, so the motion swings back and forth. Both axes are tested against
 * rangeX.
 */
public class Bouncer extends GameObject {
    public int rangeX;
    public int speedX2;
    public int speedY2;
    public int baseSpeedX;
    public int baseSpeedY;
    public int baseRangeX;

    public Bouncer(int amplitude, int offsetY, int speedX, int speedY, int rangeAdjust) {
        // amplitude and offsetY are passed on as the x and y position.
        super((byte)24, 5, 0, amplitude, offsetY);
        // The range is shifted by 4 and the speeds by 2 before use.
        this.baseRangeX = rangeAdjust << 4;
        this.baseSpeedX = (short)(speedX << 2);
        this.baseSpeedY = (short)(speedY << 2);
        GameObject.game.entityCache.addElement(this);
        this.active = true;
        this.ready = true;
        this.respawn();
    }

    public void respawn() {
        super.respawn();
        this.rangeX = this.baseRangeX;
        this.speedX2 = this.baseSpeedX;
        this.speedY2 = this.baseSpeedY;
        this.speedX = 0;
        this.speedY = 0;
    }

    public void step(int delta) {
        // As spawnMarker it carries right at speed 16 until a solid tile is ahead at its top or
        // bottom row. It then releases the player into a jump to the right, which uses up one of
        // the player's jumps. The current position becomes the new start.
        if (this == GameObject.game.spawnMarker) {
            int tileY0 = this.posY / 16;
            int tileX = (this.posX + this.getWidth()) / 16;
            int tileY1 = (this.posY + this.getHeight()) / 16;
            if (GameObject.game.isSolid((byte)0, tileX + 1, tileY1) || GameObject.game.isSolid((byte)0, tileX + 1, tileY0)) {
                GameObject.game.spawnMarker = null;
                GameObject.game.player.clearCommand();
                GameObject.game.player.facing = 8;
                GameObject.game.player.state = 1;
                GameObject.game.player.speedX = GameObject.game.player.maxSpeed;
                GameObject.game.player.speedY = (short)(-Player.jumpSpeed);
                GameObject.game.player.jumpsLeft--;
                this.startX = this.posX;
                this.startY = this.posY;
                this.speedX = 0;
            } else {
                this.speedX = 16;
            }
        } else if (this == GameObject.game.exitMarker) {
            // As exitMarker, touching it moves it right, sets the player's command to 0 and shows
            // string 41.
            if (this.overlaps(GameObject.game.player)) {
                this.speedX = 16;
                GameObject.game.player.setCommand(0);
                GameObject.game.showMessage(Strings.get(41));
            }
        }
        // The speedX set above is overwritten each tick, and this step is added on top of it.
        this.speedX += this.speedX2;
        this.speedY += this.speedY2;
        if (Math.abs(this.speedX) >= this.rangeX) {
            this.speedX2 = -this.speedX2;
        }
        if (Math.abs(this.speedY) >= this.rangeX) {
            this.speedY2 = -this.speedY2;
        }
        this.subX += this.speedX;
        this.subY += this.speedY;
        this.posX = (short)(this.subX >> 4);
        this.posY = (short)(this.subY >> 4);
    }
}

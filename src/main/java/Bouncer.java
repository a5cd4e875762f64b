/**
 * Velocity on each axis changes by stepX or stepY every tick. That step flips sign once
 * |speed| reaches range, so the motion swings back and forth.
 */
public class Bouncer extends GameObject {
    public int range;
    public int stepX;
    public int stepY;
    public int baseStepX;
    public int baseStepY;
    public int baseRange;

    public Bouncer(int x, int y, int stepX, int stepY, int range) {
        super((byte)24, 5, 0, x, y);
        // The range is shifted by 4 and the steps by 2 before use.
        this.baseRange = range << 4;
        // Example: range 2 and stepX 1 become 32 and 4, so speedX climbs from 0 to 32 in 8 ticks
        // before the step turns negative.
        this.baseStepX = (short)(stepX << 2);
        this.baseStepY = (short)(stepY << 2);
        GameObject.game.entityCache.addElement(this);
        this.active = true;
        this.ready = true;
        // respawn loads the working range and steps from the base copies and starts at rest.
        this.respawn();
    }

    public void respawn() {
        super.respawn();
        this.range = this.baseRange;
        this.stepX = this.baseStepX;
        this.stepY = this.baseStepY;
        this.speedX = 0;
        this.speedY = 0;
    }

    public void step(int delta) {
        // Until a solid tile lies just right of its right edge, at its top or bottom row, speedX
        // is reset to 16 each tick before the oscillation step is added. On reaching such a tile
        // it stops being the spawn marker, launches the player into a jump to the right that uses
        // up one jump, and re-anchors its start at its current position.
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
            // This repeats every tick while the two overlap, showing string 41 each time.
            if (this.overlaps(GameObject.game.player)) {
                this.speedX = 16;
                GameObject.game.player.setCommand(0);
                GameObject.game.showMessage(Strings.get(41));
            }
        }
        this.speedX += this.stepX;
        this.speedY += this.stepY;
        // The flip happens once the bound is reached, so with range 32 and step 4 the speed runs
        // 4, 8 … 32, then back down to -32.
        if (Math.abs(this.speedX) >= this.range) {
            this.stepX = -this.stepX;
        }
        if (Math.abs(this.speedY) >= this.range) {
            this.stepY = -this.stepY;
        }
        // Sub-positions carry 4 fractional bits, so a speed of 16 moves 1 px per tick.
        this.subX += this.speedX;
        this.subY += this.speedY;
        this.posX = (short)(this.subX >> 4);
        this.posY = (short)(this.subY >> 4);
    }
}

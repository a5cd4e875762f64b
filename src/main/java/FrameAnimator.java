/**
 * Cycles the frames of an animated tile.
 */
public class FrameAnimator {

  /**
   * Frame 0 is held for the delay given to the constructor, and every later frame lasts 200 clock
   * units. The modulo wraps back to frame 0, so the long delay applies again on each cycle; with
   * three frames the order is 0, 1, 2, 0.
   */
  private GameLevel game;
  public PixelImage[] frames;
  private long clock;
  private byte slot;
  private byte frameNum = 0;
  private int delay;

  public FrameAnimator(GameLevel game, PixelImage[] frames, byte slot, int delay) {
    this.frames = frames;
    this.game = game;
    this.slot = slot;
    this.delay = delay;
    clock = game.clock;
  }

  public void advance() {
    if (frameNum == 0) {
      if (game.clock - clock >= delay) {
        frameNum++;
        game.tileImages[slot] = frames[frameNum];
        clock = game.clock;
      }
    } else {
      if (game.clock - clock >= 200) {
        frameNum = (byte) ((frameNum + 1) % frames.length);
        game.tileImages[slot] = frames[frameNum];
        clock = game.clock;
      }
    }
  }
}

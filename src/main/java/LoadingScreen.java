/*
 * Shows an animated dragon loading screen while a background thread builds a GameLevel, then makes
 * that level the game state. The constructor releases and reloads the resource pack, loads the
 * images and starts the thread. update runs a counted clock and every 500 ms moves the sprite to
 * the next of three positions, forcing a repaint. Once the loader sets the loaded flag, update
 * releases the screen and installs nextScreen.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends GameState implements Runnable {
   /**
    * Positions the sprite cycles through, indexed by frameIndex.
    */
   private static final short[][] positions = {{30, 75}, {40, 60}, {25, 40}};
   private PixelImage dragonImage;
   private AnimatedSprite dragonSprite;
   private int skyHeight;
   private long elapsed = 0L;
   private long lastFrameTime = 0L;
   public GameState nextScreen;
   private boolean backgroundDrawn = false;
   /**
    * Volatile so the loader thread's write is seen by update; nextScreen is assigned before it, so
    * it is visible once this reads true.
    */
   private volatile boolean loaded = false;
   private byte frameIndex = 0;

   public LoadingScreen() throws Exception {
      GameCanvas.release();
      GameCanvas.loadPak("/res0.pak");
      this.dragonImage = new PixelImage("sleepdragon.png");
      this.dragonSprite = new AnimatedSprite("z");
      // sequenceIndex is 0 after construction, so this places the sprite at the first position.
      this.dragonSprite.setPosition(positions[this.dragonSprite.sequenceIndex][0], positions[this.dragonSprite.sequenceIndex][1]);
      // Height of the band above the image that render clears on each paint.
      this.skyHeight = GameState.game.height - this.dragonImage.height;
      // The next level is built on a background thread while this screen animates.
      (new Thread(this)).start();
   }

   public void update() {
      // Each call counts as 50 ms, so a frame step happens every 10 calls.
      this.elapsed += 50L;
      if(!this.loaded) {
         if(this.elapsed - this.lastFrameTime >= 500L) {
            // Cycles 0, 1, 2, 0 while the sprite's own sequence advances in step.
            this.frameIndex = (byte)((this.frameIndex + 1) % positions.length);
            this.dragonSprite.nextFrame();
            this.dragonSprite.setPosition(positions[this.frameIndex][0], positions[this.frameIndex][1]);
            // serviceRepaints makes the paint finish before update returns.
            GameState.game.repaint();
            GameState.game.serviceRepaints();
            this.lastFrameTime = this.elapsed;
         }

      } else {
         this.release();
         GameState.game.state = this.nextScreen;
      }
   }

   public void render(Graphics g) {
      g.setColor(0);
      // The dragon background is drawn only once, then its image is dropped.
      if(!this.backgroundDrawn) {
         g.fillRect(0, 0, GameState.game.width, GameState.game.height);
         int x = GameState.game.width - this.dragonImage.width;
         int y = GameState.game.height - this.dragonImage.height;
         this.dragonImage.draw(g, x, y);
         this.dragonImage = null;
         this.backgroundDrawn = true;
      }

      // Only the sky band is cleared after the first paint, so the once-drawn image below it stays
      // on screen.
      g.fillRect(0, 0, GameState.game.width, this.skyHeight);
      g.setColor(16777215);
      g.drawString(Strings.get(42), GameState.game.width / 2, 10, Graphics.HCENTER | Graphics.TOP);
      this.dragonSprite.draw(g, 0, 0);
   }

   public void release() {
      this.dragonSprite = null;
      this.dragonImage = null;
   }

   public void run() {
      try {
         this.nextScreen = new GameLevel();
         this.loaded = true;
      } catch (Exception e) {
         // On failure loaded stays false, so update never leaves this screen.
         GameState.game.showFatalError(e.toString());
      }

   }
}

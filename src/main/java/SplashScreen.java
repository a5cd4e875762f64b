/*
 * Runs the start-up screens: an optional logo on white for 1.5 s, then a centred splash image on
 * black with a prompt that blinks every 500 ms. state 0 shows the logo and state 1 the splash.
 * ready gates key input, so a key press only opens MainMenu once the splash is showing. update
 * counts 50 ms per call and forces repaints only when the picture changes.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends GameState {
   public byte state;
   public boolean ready = false;
   public int elapsed;
   public PixelImage logoImage;
   public PixelImage splashImage;
   public PixelImage anyKeyImage;
   public boolean blinkOn = true;
   public int lastBlinkTime;

   /**
    * Without the logo the screen starts in state 1, ready, with music already playing.
    */
   public SplashScreen(boolean showLogo) throws Exception {
      this.anyKeyImage = new PixelImage("anykey.png");
      if(showLogo) {
         this.state = 0;
         this.logoImage = new PixelImage("ms_logo.png");
      } else {
         this.state = 1;
         this.ready = true;
         GameCanvas.playMusic(0, 0);
      }

      this.splashImage = new PixelImage("splash.png");
   }

   public void update() throws Exception {
      this.elapsed += 50;
      // Keys are ignored until ready, so presses during the logo do nothing.
      if(GameState.game.keys != 0 && this.ready) {
         this.release();
         GameState.game.state = new MainMenu(null, null);
      } else {
         switch(this.state) {
         case 0:
            // Reached after 30 updates; the logo is dropped and the splash painted before music
            // starts.
            if(this.elapsed >= 1500) {
               this.logoImage = null;
               this.state = 1;
               this.ready = true;
               GameState.game.repaint();
               GameState.game.serviceRepaints();
               GameCanvas.playMusic(0, 0);
               // Restarting the blink clock here puts the first toggle 500 ms after the splash
               // appears.
               this.lastBlinkTime = this.elapsed;
            }
            break;
         case 1:
            if(this.elapsed - this.lastBlinkTime >= 500) {
               this.blinkOn = !this.blinkOn;
               GameState.game.repaint();
               GameState.game.serviceRepaints();
               this.lastBlinkTime = this.elapsed;
            }
         }

      }
   }

   public void render(Graphics g) {
      switch(this.state) {
      case 0:
         g.setColor(16777215);
         g.fillRect(0, 0, GameState.game.width, GameState.game.height);
         this.logoImage.draw(g, (GameState.game.width - this.logoImage.width) / 2, (GameState.game.height - this.logoImage.height) / 2);
         break;
      case 1:
         g.setColor(0);
         g.fillRect(0, 0, GameState.game.width, GameState.game.height);
         this.splashImage.draw(g, (GameState.game.width - this.splashImage.width) / 2, (GameState.game.height - this.splashImage.height) / 2);
         if(this.blinkOn) {
            // Centred on a fixed 128-pixel width, 2 pixels from the top.
            this.anyKeyImage.draw(g, (128 - this.anyKeyImage.width) / 2, 2);
         }
      }

   }

   public void release() {
      // Called before switching to MainMenu so all three images can be collected.
      this.logoImage = null;
      this.splashImage = null;
      this.anyKeyImage = null;
   }
}

/*
 * Entry point that, on first start only, stores itself in instance, builds the game canvas and
 * shows it; destroying the app stops the canvas loop and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   public static GameMidlet instance;
   public static GameCanvas canvas;
   
   public GameMidlet() {
   }

   public void startApp() {
      if(instance == null) {
         instance = this;
         try {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      canvas.shutdown();
      canvas = null;
      instance = null;
   }
}

/*
 * Holds an image as a 16-bit ARGB 4444 pixel array with its width and height, and draws it through
 * DirectGraphics.drawPixels. One constructor decodes a pak entry into pixels. Another copies a
 * rectangular tile out of a larger image. The third makes a flipped view that shares its source's
 * pixel array and only stores flip flags applied at draw time.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelImage {
   public short[] pixels;
   public short width;
   public short height;
   private int drawFlags = 0;

   // Copies one tile (column, row) of the given size out of a sprite sheet.
   public PixelImage(PixelImage source, int column, int row, int tileWidth, int tileHeight) {
      this.width = (short)tileWidth;
      this.height = (short)tileHeight;
      short offsetX = (short)(column * tileWidth);
      short offsetY = (short)(row * tileHeight);
      // The tile must lie inside the source, or arraycopy throws.
      this.pixels = new short[tileWidth * tileHeight];

      for(int line = 0; line < tileHeight; ++line) {
         System.arraycopy(source.pixels, (line + offsetY) * source.width + offsetX, this.pixels, line * tileWidth, tileWidth);
      }

   }

   // Shares the source pixels; bit 1 flips horizontally, bit 2 flips vertically.
   public PixelImage(PixelImage source, int transform) {
      this.pixels = source.pixels;
      this.width = source.width;
      this.height = source.height;
      // Flags are combined, so transform 3 flips both ways, which turns the image by 180 degrees.
      int flags = 0;
      if((transform & 1) != 0) {
         flags ^= DirectGraphics.FLIP_HORIZONTAL;
      }

      if((transform & 2) != 0) {
         flags ^= DirectGraphics.FLIP_VERTICAL;
      }

      this.drawFlags = flags;
   }

   public PixelImage(String name) throws Exception {
      byte[] data = GameCanvas.readPakEntry(name);
      Image image = DirectUtils.createImage(data, 0, data.length);
      this.width = (short)image.getWidth();
      this.height = (short)image.getHeight();
      DirectGraphics graphics = DirectUtils.getDirectGraphics(image.getGraphics());
      this.pixels = new short[this.width * this.height];
      // 4444 is the 16-bit ARGB pixel format
      graphics.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, 4444);
   }

   public void draw(Graphics g, int x, int y) {
      // The true argument keeps alpha transparency; drawFlags carry any flip set by the transform
      // constructor.
      DirectUtils.getDirectGraphics(g).drawPixels(this.pixels, true, 0, this.width, x, y, 
         this.width, this.height, this.drawFlags, 4444);
   }
}

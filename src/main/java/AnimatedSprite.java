/*
 * Builds an animated sprite from a tile sheet and a byte frame table, then steps through a
 * playback sequence of frame indices and draws the current frame at its position plus an offset.
 * The constructor cuts the sheet into tiles row by row and maps each table entry to a tile, either
 * as it is or flipped. It then sets a default sequence that plays every frame in order. nextFrame
 * advances and wraps the sequence position, draw skips sprites wholly off a 128x112 area, and
 * overlaps tests bounding boxes sized from frame 0.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
   private PixelImage[] frames;
   private byte[] sequence;
   public short sequenceIndex = 0;
   public short x = 0;
   public short y = 0;
   public boolean visible = true;
   public short priority = 0;

   // Loads "<name>.png" as a tile sheet and "<name>.sprite" as the frame table.
   public AnimatedSprite(String name) throws Exception {
      PixelImage sheet = new PixelImage(name + ".png");
      ByteArrayInputStream in = new ByteArrayInputStream(GameCanvas.readPakEntry(name + ".sprite"));
      // The header is frame count, tile width and tile height; each is cast to byte, so the table
      // must keep them below 128 to stay positive.
      byte frameCount = (byte)in.read();
      byte tileWidth = (byte)in.read();
      byte tileHeight = (byte)in.read();
      // Integer division drops partial tiles: a 50-pixel-wide sheet with 16-pixel tiles gives 3
      // columns, and the last 2 pixels are unused.
      int columns = sheet.width / tileWidth;
      int rows = sheet.height / tileHeight;
      short tileCount = (short)(columns * rows);
      PixelImage[] tiles = new PixelImage[tileCount];
      int tileIndex = 0;

      int i;
      // Tiles are numbered row-major, so with 3 columns tile 4 is column 1 of row 1.
      for(i = 0; i < rows; ++i) {
         for(int column = 0; column < columns; ++column) {
            tiles[tileIndex] = new PixelImage(sheet, column, i, tileWidth, tileHeight);
            ++tileIndex;
         }
      }

      this.frames = new PixelImage[frameCount];

      // Each frame entry is a tile index followed by a transform (0 = none).
      for(i = 0; i < frameCount; ++i) {
         // tile indexes the cut tiles; transform 0 reuses that tile object, any other value wraps
         // it in a flipped image sharing its pixels.
         int tile = in.read();
         int transform = in.read();
         if(transform == 0) {
            this.frames[i] = tiles[tile];
         } else {
            this.frames[i] = new PixelImage(tiles[tile], transform);
         }
      }

      in.close();
      this.sequence = new byte[frameCount];

      for(byte frame = 0; frame < frameCount; ++frame) {
         this.sequence[frame] = frame;
      }

   }

   /**
    * Frames and sequence are shared with the source by reference; only priority is taken from the
    * argument.
    */
   public AnimatedSprite(AnimatedSprite source, short priority) {
      this.frames = source.frames;
      this.sequence = source.sequence;
      this.sequenceIndex = source.sequenceIndex;
      this.x = source.x;
      this.y = source.y;
      this.visible = source.visible;
      this.priority = priority;
   }

   public boolean overlaps(AnimatedSprite other) {
      // Strict comparisons mean touching edges do not count: a sprite at x 0 with width 8 and one
      // at x 8 do not overlap.
      return this.y < other.y + other.getHeight() && this.y + this.getHeight() > other.y && this.x < other.x + other.getWidth() && this.x + this.getWidth() > other.x;
   }

   public short getFrameCount() {
      return (short)this.sequence.length;
   }

   /**
    * Size comes from frame 0 only, so every frame is treated as that size.
    */
   public short getWidth() {
      return this.frames[0].width;
   }

   public short getHeight() {
      return this.frames[0].height;
   }

   public void setFrame(int index) {
      // The argument is a position in the sequence, not a frame number; the byte cast keeps only
      // its low 8 bits.
      this.sequenceIndex = (short)(byte)index;
   }

   public void setPosition(int x, int y) {
      this.x = (short)x;
      this.y = (short)y;
   }

   public void nextFrame() {
      ++this.sequenceIndex;
      // With a 3-entry sequence, position 2 advances to 3 and wraps back to 0.
      if(this.sequenceIndex >= this.sequence.length) {
         this.sequenceIndex = 0;
      }

   }

   /**
    * The array is kept by reference and playback restarts at its first entry; each entry must be a
    * valid index into frames.
    */
   public void setSequence(byte[] sequence) {
      this.sequence = sequence;
      this.sequenceIndex = 0;
   }

   public void draw(Graphics g, int offsetX, int offsetY) {
      if(this.visible) {
         int drawX = this.x + offsetX;
         int drawY = this.y + offsetY;
         // Only sprites wholly outside the 128x112 area are skipped; partly visible ones are still
         // drawn and clipped by Graphics.
         if(drawX < 128 && drawY < 112 && drawX + this.getWidth() > 0 && drawY + this.getHeight() > 0) {
            this.frames[this.sequence[this.sequenceIndex]].draw(g, drawX, drawY);
         }

      }
   }
}

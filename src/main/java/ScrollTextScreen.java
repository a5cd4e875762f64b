/*
 * Shows a story text on a paper scroll. It loads the scroll graphics, wraps one of two strings to
 * 105 pixels, and moves the text up one pixel on each update. Once every line has passed, or after
 * any key press, the bottom of the scroll rolls up 4 pixels per update. When the roll-up finishes,
 * the screen releases its resources and switches to the loading screen (id 0) or the splash screen
 * (id 1). render draws the scroll and up to nine lines of text, clipped to the paper.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a scrolling text on a scroll, then switches to the next screen.
 */
public class ScrollTextScreen extends GameState {

  private PixelImage scrollTop; //game resources
  private PixelImage scrollBottom;
  private String[] scrollLines;
  private byte screenID;
  /**
   * textLineIndex is the first line drawn. yOffset shifts all drawn lines vertically. tiltAngle,
   * which is zero or negative, is how far the bottom roller has moved up from y=104.
   */
  private int textLineIndex = 0;
  private int yOffset = 0;
  private int tiltAngle = 0;
  private long clock;
  private long lastUpdate;

  private static Font scrollFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public ScrollTextScreen(byte id) throws Exception {
    screenID = id;
    GameCanvas.loadPak("/res0.pak");
    scrollTop = new PixelImage("scroll_top.png");
    scrollBottom = new PixelImage(scrollTop, 2);
    if (id == 0) {
      scrollLines = wrapText(Strings.get(8), 105, scrollFont);
    } else if (id == 1) {
      scrollLines = wrapText(Strings.get(9), 105, scrollFont);
    }
    // Starting at 90, the full height of the text clip, places the first line just below the
    // window so that it scrolls in from the bottom.
    yOffset = 90;
    clock = 0;
    game.keys = 0;
    lastUpdate = 0;
  }

  public void update() throws Exception {
    if (!game.isShown()) {
      return;
    }
    clock += 50;
    if (textLineIndex == scrollLines.length) {
      // The roller moves from 104 to 24 in steps of 4, so the switch happens after 20 updates at
      // the end.
      if (104 + tiltAngle <= 24) {
        if (screenID == 0) {
          release();
          game.state = new LoadingScreen();
        } else if (screenID == 1) {
          release();
          game.state = new SplashScreen(false);
        }
        game.repaint();
        return;
      }
      tiltAngle -= 4;
    } else {
      if (clock - lastUpdate >= 50) {
        yOffset--;
        // After one line height plus 3 pixels of spacing has scrolled past, yOffset resets and the
        // next line becomes first. This keeps the scrolling smooth.
        if (yOffset <= -(scrollFont.getHeight() + 3)) {
          yOffset = 0;
          ++textLineIndex;
        }
        if (game.keys != 0) {
          textLineIndex = scrollLines.length;
        }
        lastUpdate = clock;
      }
    }
    game.repaint();
    game.serviceRepaints();
  }

  public void render(Graphics g) {
    //covers
    g.setColor(82, 68, 60);
    g.fillRect(0, 0, game.width, game.height);
    // Clipping at the roller makes the visible paper shrink as the roller moves up.
    g.setClip(0, 0, game.width, 104 + tiltAngle);
    g.setColor(156, 138, 115);
    g.fillRect(6, 24, 115, game.height - 24 - 24);
    g.setColor(0xff000000);
    g.drawLine(6, 24, 6, game.height - 24);
    g.drawLine(121, 24, 121, game.height - 24);
    g.setClip(0, 0, game.width, game.height);
    scrollTop.draw(g, 0, 0);
    scrollBottom.draw(g, 0, 104 + tiltAngle);
    // Draws at most nine lines, capped at the end of the array.
    int lastLine = (textLineIndex + 9);
    if (lastLine >= scrollLines.length) {
      lastLine = scrollLines.length;
    }
    g.setFont(scrollFont);
    g.setColor(0xff000000);
    g.setClip(13, 19, 105, 90);
    int y = 19;
    for (int i = textLineIndex; i < lastLine; ++i) {
      g.drawString(scrollLines[i], 13, y + yOffset, Graphics.LEFT | Graphics.TOP);
      y += scrollFont.getHeight() + 3;
    }
  }

  /**
   * Each outer pass emits one line. The inner loop extends the segment one break at a time until
   * it reaches a newline, which is consumed and not output, or until the trimmed text is wider
   * than width. It then falls back to the previous end. If even the first piece is too wide, the
   * piece is cut to its longest prefix that fits.
   */
  public static String[] wrapText(String text, int width, Font font) {
    // Wrap the text
    Vector lines = new Vector();
    int segmentStart = 0;
    int segmentEnd = 0;
    int textLength = text.length();
    String line = null;

    do {
      segmentEnd = segmentStart;
      int newLine = text.indexOf('\n', segmentEnd);
      do {
        int segmentEnd1 = segmentEnd;
        String line1 = line;
        segmentEnd = findLineBreak(text, segmentEnd);

        // Deal with newline characters by looking ahead
        if (newLine > -1 && newLine < segmentEnd) {
          segmentEnd = newLine;
        }

        line = text.substring(segmentStart, segmentEnd);
        line = line.trim();

        if (font.stringWidth(line) > width) {
          if (segmentEnd1 == segmentStart) {
            for (int i = line.length() - 1; i > 0; --i) {
              line1 = line.substring(0, i);
              if (font.stringWidth(line1) <= width) {
                segmentEnd = segmentEnd1 + i;
                line = line1;
                break;
              }
            }
          } else {
            line = line1;
            segmentEnd = segmentEnd1;
          }
          break;
        }

        if (segmentEnd == newLine) {
          ++segmentEnd;
          break;
        }
      } while (segmentEnd < textLength);
      lines.addElement(line);
      segmentStart = segmentEnd;
    } while (segmentStart < textLength);

    String[] wrappedLines = new String[lines.size()];
    lines.copyInto(wrappedLines);
    return wrappedLines;
  }

  /**
   * Returns the index just past the next space, so the space stays with the word before it, or the
   * end of the text. If a wide character comes first, it returns that character's position,
   * because wide characters can break anywhere.
   */
  private static int findLineBreak(String text, int startIndex) {
    char c;

    // Wide characters may break after each char
    c = text.charAt(startIndex);
    if (isWideChar(c)) {
      return startIndex + 1;
    }

    // skip a space at the very start of the text
    int space;
    while ((space = text.indexOf(' ', startIndex)) == 0) {
      ++startIndex;
    }

    if (space == -1) {
      space = text.length();
    } else {
      ++space;
    }

    for (int i = startIndex + 1; i < space; ++i) {
      c = text.charAt(i);
      if (isWideChar(c)) {
        return i;
      }
    }
    return space;
  }

  private static boolean isWideChar(int ch) {
    return (ch >= 0x2E80 && ch < 0xAC00 // CJK blocks
            || ch >= 0xF900 && ch < 0xFB00 // some more CJK blocks
            || ch >= 0xFF00 && ch < 0xFFE0); // full-width forms
  }

  public void release() {
    scrollLines = null;
    scrollTop = null;
    scrollBottom = null;
  }
}

// Stand-in for the phone maker's DirectGraphics (no registry serves that API): reads and draws
// 16-bit ARGB 4444 pixels through the MIDP Graphics of the host.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/** Reads the pixels of the image behind this Graphics as ARGB 4444. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		Image image = ((DisplayGraphics) graphics).getImage();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((p >>> 16 & 0xF000) | (p >>> 12 & 0x0F00)
						| (p >>> 8 & 0x00F0) | (p >>> 4 & 0x000F));
			}
		}
	}

	/** Draws ARGB 4444 pixels with their alpha, flipped as manipulation says, within the clip. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
			for (int col = 0; col < width; col++) {
				int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				int p = pixels[offset + srcRow * scanlength + srcCol];
				argb[row * width + col] = (p & 0xF000) * 0x11000 | (p & 0x0F00) * 0x1100 | (p & 0x00F0) * 0x110
						| (p & 0x000F) * 0x11;
			}
		}
		// The host's drawRGB neither clips nor blends, so the pixels are drawn as an image.
		graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}
}

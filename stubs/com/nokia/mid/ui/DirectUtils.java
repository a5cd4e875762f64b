// Stand-in for the phone maker's DirectUtils (no registry serves that API): decodes a PNG into a
// mutable image that keeps the PNG's alpha, and wraps a Graphics as DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {
	public static Image createImage(byte[] data, int offset, int length) {
		Image decoded = Image.createImage(data, offset, length);
		final int width = decoded.getWidth();
		final int height = decoded.getHeight();
		final int[] argb = new int[width * height];
		decoded.getRGB(argb, 0, width, 0, 0, width, height);
		// The host's mutable image is opaque, so its pixels are read from the decoded ARGB copy.
		J2SEMutableImage image = new J2SEMutableImage(width, height) {
			public void getRGB(int[] rgb, int rgbOffset, int scan, int x, int y, int w, int h) {
				for (int row = 0; row < h; row++)
					System.arraycopy(argb, (y + row) * width + x, rgb, rgbOffset + row * scan, w);
			}
		};
		image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}

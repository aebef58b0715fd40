// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: its DirectGraphics
// draws for real on the MIDP 2.0 Graphics it was made from.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Drawing(g);
	}

	private static final class Drawing implements DirectGraphics {
		private final Graphics g;

		Drawing(Graphics g) {
			this.g = g;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
				int x, int y, int width, int height, int manipulation, int format) {
			if (format != TYPE_USHORT_4444_ARGB) throw new IllegalArgumentException("format " + format);
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++) {
				int from = offset + scanlength * ((manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row);
				for (int col = 0; col < width; col++) {
					int p = pixels[from + ((manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col)];
					// Each 4-bit channel n stands for n * 17 of 255.
					int a = transparency ? (p >> 12 & 15) * 17 : 255;
					argb[row * width + col] = a << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
				}
			}
			// An image with alpha blends and clips as it is drawn, where the host's drawRGB only copies.
			g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
		}

		// MIDP colours are opaque, so the alpha byte is dropped.
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
			g.setColor(argbColor & 0xffffff);
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}

		// Sprite's turns go clockwise.
		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			int transform = manipulation == 90 ? Sprite.TRANS_ROT270 : manipulation == 180 ? Sprite.TRANS_ROT180
					: manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}
	}
}

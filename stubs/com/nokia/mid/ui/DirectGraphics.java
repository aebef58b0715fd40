// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the calls the
// project makes. DirectUtils hands out one that draws for real on a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int TYPE_USHORT_4444_ARGB = 4444;

	// Draws width x height pixels read from offset in rows of scanlength, mirrored within the
	// rectangle by the flips. Without transparency every pixel is opaque.
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

	// manipulation turns the image 90, 180 or 270 degrees counter-clockwise; the anchor applies
	// to the turned image.
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

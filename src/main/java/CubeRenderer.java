/*
 * Draws a spinning, shaded cube using integer math only. draw rotates six per-face vectors to get
 * a depth for each face. It then reuses the shared projected buffer to rotate and
 * perspective-project the eight corners, sorts the faces by depth, and fills each face with
 * positive depth as two triangles, brighter the larger that depth. The rotate helpers share the
 * static cos, sin, x and y scratch fields. The three angles advance after every draw, so each call
 * shows the next frame, and graphics must be assigned before draw runs.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class CubeRenderer {
	/**
	 * Eight cube corners, three ints each, at plus or minus 256 per axis; faceIndices refers to
	 * them by corner number.
	 */
	public static int[] cubeVertices = new int[]
	{
		-256<<0, -256<<0, -256<<0,
		 256<<0, -256<<0, -256<<0,
		-256<<0,  256<<0, -256<<0,
		 256<<0,  256<<0, -256<<0,

		-256<<0, -256<<0,  256<<0,
		 256<<0, -256<<0,  256<<0,
		-256<<0,  256<<0,  256<<0,
		 256<<0,  256<<0,  256<<0,
	};

	/**
	 * Six faces of two triangles each, so six corner numbers per face; face n pairs with the
	 * vector at depthOffsets[n*3].
	 */
	public static int[] faceIndices = new int[]
	{
		0,1,3,
		0,2,3,

		0,6,4,
		0,2,6,

		1,7,5,
		1,3,7,

		0,1,4,
		1,4,5,

		2,3,7,
		2,6,7,
		4,5,7,
		4,6,7,
	};

	/**
	 * One outward vector of length 512 per face, in faceIndices order; face 0 uses corners 0 to 3,
	 * which all have z of -256, so its vector points along -z.
	 */
	public static int[] depthOffsets = new int[]
	{
		    0,    0, -512,
		 -512,    0,    0,
		  512,    0,    0,

		    0, -512,    0,
		    0,  512,    0,
		    0,    0,  512,
	};

	public static int[] faceDepths = new int[6];
	public static int[] faceOrder = new int[6];

	public static DirectGraphics graphics;
	/**
	 * Scratch buffer for rotated and projected points; draw uses only the first 24 ints.
	 */
	public static int[] projected = new int[50];

	public static int rotationX = 0;
	public static int rotationY = 0;
	public static int rotationZ = 0;

	public static void draw(int addX, int addY, int addZ) {
		// With addZ at zero or more, the divisor in project stays above zero as long as rotated z
		// stays above -256000.
		if (addZ<0) return;
		int temp, depthIndex;

		// A shift of 0 copies the six face vectors unchanged into projected, so they can be
		// rotated in place.
		scaleVertices(0, depthOffsets, projected, 6);
		rotateX(rotationX, projected, projected, 6);
		rotateY(rotationY, projected, projected, 6);
		rotateZ(rotationZ, projected, projected, 6);

		int i, corner, face;
		depthIndex = 0;
		// Depths must be taken before the vertices below overwrite the start of projected.
		for (i = 0; i < 18; i += 3) {
			// Depth is the negated rotated z, so a face turned toward negative z gets a positive
			// depth and passes the test below.
			faceDepths[depthIndex++] = -projected[i + 2];
		}

		for (i = 0; i < 6; i++) faceOrder[i] = i;

		// A shift of 8 scales the corners to plus or minus 65536; before rotation, a corner at
		// 65536 with z plus addZ of 0 divides by 4000 and lands 16 pixels from addX.
		scaleVertices(8, cubeVertices, projected, 8);
		rotateX(rotationX, projected, projected, 8);
		rotateY(rotationY, projected, projected, 8);
		rotateZ(rotationZ, projected, projected, 8);

		// Bubble sort by ascending depth that swaps faceOrder alongside, so faces are filled in
		// that order and the one with the largest depth is painted last.
		for (i = 0; i < 5; i++)
			for (int j = 0; j < 5 - i; j++)
			{
				if (faceDepths[j + 1] < faceDepths[j]) {
					temp = faceDepths[j];
					faceDepths[j] = faceDepths[j + 1];
					faceDepths[j + 1] = temp;
					temp = faceOrder[j];
					faceOrder[j] = faceOrder[j + 1];
					faceOrder[j + 1] = temp;
				}
			}

		project(addX, addY, addZ, projected, projected, 8);

		for (i = 0; i < 6; i++)
		{
			// A depth of zero or less means the face points away from negative z, and it is
			// skipped.
			if (faceDepths[i]>0) {
				face = faceOrder[i];
				// Each face has six index entries, so face n starts at faceIndices[n*6].
				corner = face * 6;

				temp = faceDepths[i];
				// Half the depth minus 40 is added to the base 0x403020; depth 512 gives 216,
				// clamping red and green to 255 with blue at 248, while depth 100 gives 10, i.e.
				// 74, 58, 42.
				temp = (temp >> 1) - 40;
				int col = PaletteImage.addColor(0xff403020, temp, temp, temp);

				// A corner number times three indexes its projected screen x, with y right after.
				int x1 = projected[faceIndices[corner] * 3];
				int y1 = projected[faceIndices[corner] * 3 + 1];
				int x2 = projected[faceIndices[corner + 1] * 3];
				int y2 = projected[faceIndices[corner + 1] * 3 + 1];
				int x3 = projected[faceIndices[corner + 2] * 3];
				int y3 = projected[faceIndices[corner + 2] * 3 + 1];
				graphics.fillTriangle(x1, y1, x2, y2, x3, y3, col);
				// Step to the face's second triangle.
				corner += 3;
				x1 = projected[faceIndices[corner] * 3];
				y1 = projected[faceIndices[corner] * 3 + 1];
				x2 = projected[faceIndices[corner + 1] * 3];
				y2 = projected[faceIndices[corner + 1] * 3 + 1];
				x3 = projected[faceIndices[corner + 2] * 3];
				y3 = projected[faceIndices[corner + 2] * 3 + 1];
				graphics.fillTriangle(x1, y1, x2, y2, x3, y3, col);
			}
		}

		// Advance the angles for the next frame; after the first call X is 1, Y is -1 and Z is (1
		// - -1) >> 1 = 1. TrigTable masks angles to 0-255, so they wrap.
		rotationX++;
		rotationY--;
		rotationZ = (rotationX - rotationY) >> 1;
	}

	/**
	 * Copies count xyz triples from source to out, each coordinate shifted left by the given
	 * number of bits.
	 */
	private static void scaleVertices(int by, int[] source, int[] out, int count) {
		count *= 3;
		for (int i = 0; i < count; i += 3) {
			out[i] = (source[i]) << by;
			out[i + 1] = (source[i + 1]) << by;
			out[i + 2] = (source[i + 2]) << by;
		}
	}

	/**
	 * Scratch values shared by the three rotate methods and overwritten on each call.
	 */
	private static int cos, sin;
	private static int x, y;

	/**
	 * Rotates count points by mixing x and z with the looked-up sine and cosine, shifting each
	 * product sum right by 8.
	 */
	private static void rotateY(int whatAngle, int[] in, int[] out, int count) {
		// in and out may be the same array, so the new x waits in a temp until both old values are
		// used.
		sin = TrigTable.sin(whatAngle);
		cos = TrigTable.cos(whatAngle);
		count *= 3;
		for (int i = 0; i < count; i += 3) {
			x = (sin * (in[i]) - cos * (in[i + 2])) >> 8;
			out[i + 2] = (cos * (in[i]) + sin * (in[i + 2])) >> 8;
			out[i] = x;
		}
	}

	/**
	 * Same scheme in the x-y plane; the new x waits in the x field so the y line still reads the
	 * old x when out aliases in.
	 */
	private static void rotateZ(int whatAngle, int[] in, int[] out, int count) {
		sin = TrigTable.sin(whatAngle);
		cos = TrigTable.cos(whatAngle);
		count *= 3;
		for (int i = 0; i < count; i += 3) {
			x = (cos * (in[i]) + sin * (in[i + 1])) >> 8;
			out[i + 1] = (cos * (in[i + 1]) - sin * (in[i])) >> 8;
			out[i] = x;
		}
	}

	/**
	 * Same scheme in the y-z plane; the new y is held in the y field until z has used the old y.
	 */
	private static void rotateX(int whatAngle, int[] in, int[] out, int count) {
		sin = TrigTable.sin(whatAngle);
		cos = TrigTable.cos(whatAngle);
		count *= 3;
		for (int i = 0; i < count; i += 3) {
			y = (cos * (in[i + 1]) - sin * (in[i + 2])) >> 8;
			out[i + 2] = (cos * (in[i + 2]) + sin * (in[i + 1])) >> 8;
			out[i + 1] = y;
		}
	}

	/**
	 * Perspective divide: c is the depth plus addZ, divided by 64 and raised by 4000, so farther
	 * points shrink toward addX, addY; x 65536 at depth 64000 gives c 5000 and 13 pixels instead
	 * of 16. Only x and y are written.
	 */
	private static void project(int addX, int addY, int addZ, int[] in, int[] out, int count) {
		count *= 3;
		int c;
		for (int i = 0; i < count; i += 3) {
			c = ((in[i + 2] + addZ) >> 6);
			c += 4000;
			out[i] = (in[i]) / c + addX;
			out[i + 1] = (in[i + 1]) / c + addY;
		}
	}
}

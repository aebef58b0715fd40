/*
 * Holds lookup tables read from one resource for integer sine, cosine and angle, at 256 steps per
 * turn; load must run before sin, cos or angleOf.
 */
import java.io.InputStream;

public final class TrigTable {
	private static int sinTable[];
	private static int angleTable[];
	private static int table16[];
	private static InputStream stream;
	private static int _x, _y;

	public static int sin(int s) {
		return table16[(s) & 255];
	}

	public static int cos(int s) {
		// A quarter turn is 64 steps, so cos(0) reads table16[64].
		return table16[(s + 64) & 255];
	}

	public static void load() {
		byte[] temp = new byte[512];
		try {
			stream = Effects.openResource("/d0.bin", 0);
			stream.read(temp, 0, 256);
			sinTable = new int[256];
			for (int i = 0; i < 256; i++)
				sinTable[i] = temp[i];

			//unsigned angle table, only used for angleOf
			stream.read(temp, 0, 256);
			angleTable = new int[256];
			for (int i = 0; i < 256; i++) {
				angleTable[i] = temp[i];
				if (angleTable[i] < 0) angleTable[i] += 256;
			}

			//actual, 16 bit value sin table
			stream.read(temp, 0, 512);
			table16 = new int[256];
			int a, b;
			for (int i = 0; i < 256; i++) {
				a = temp[i * 2];
				b = temp[i * 2 + 1];
				// Bytes 0xFF, 0x80 give -128.
				table16[i] = (short) ((a << 8) & 0xff00 | b & 0xff);
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("File not found or such.");
		}
		stream = null;
	}

	//angle of (x, y) in 256 steps per turn, looked up in a 16x16 table
	public static int angleOf(int x, int y) {
		int angle;
		_x = x;
		_y = y;
		if (_x < 0) _x = -_x;
		if (_y < 0) _y = -_y;
		// Halving both values keeps roughly the same x:y ratio while fitting the 16 by 16 table;
		// (40, 10) becomes (10, 2), which is index 42.
		while (_x > 15 || _y > 15) {
			_x = _x >> 1;
			_y = _y >> 1;
		}
		angle = angleTable[(_y << 4) + _x];
		// The angle found for the absolute values is mirrored by sign; x of 0 or more with
		// negative y maps to 128 minus it.
		if (x >= 0 && y < 0) return (128 - angle);
		if (x < 0 && y < 0) return (128 + angle);
		if (x < 0 && y >= 0) return (256 - angle);
		return angle;
	}
}

/*
 * Shared static helpers for a demo: tone playback through one Sound object and a `playing` flag,
 * lookup of a numbered section inside a resource file, random colors and stripe fills, and a
 * grid-based texture projection. The projection needs a fixed call order. `initBuffers` sizes the
 * grid and UV buffer. `buildProjection` or `buildPerspective` then fills `gridU`/`gridV` at every
 * eighth pixel. `renderPixels` interpolates those points into per-pixel U/V bytes in
 * `pixelBuffer`. `copyShiftedTexture` uses the bytes to sample a 64x64 texture into an output
 * array.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all sound, resource and projection state is shared by every caller.
 */
public final class Effects
{
    // === Indexed drawing colors (ARGB 32-bit) ===

    public static int[] palette =
        {
            0x00000000, 0xFFFFFFFF, 0xFFC65737, 0xFF86BECE,
            0xFFA062BA, 0xFF78B85E, 0xFF6957B6, 0xFFBFCD7A,
            0xFFE2A759, 0xFF9E7E00, 0xFFE29F8E, 0xFF777777,
            0xFF969696, 0xFFA4D68E, 0xFFB2A6EE, 0xFFD1D1D1
        };


    /**
     * One generator shared by `randomColor`, `fillStripes` and `drawBands`, so any extra `nextInt`
     * call shifts the colors every later caller gets.
     */
    public static Random random = new Random();

    /**
     * Set by `playSound` only when `play` returns normally and cleared by `stopSound`; `stopSound`
     * does nothing while it is false.
     */
    public static boolean playing = false;
    public static Sound sound;

    public static void loadSound(byte[] data)
    {
        try
        {
            // Stopping the old sound first means replacing it never leaves the previous tone
            // running.
            if (Effects.sound != null) Effects.sound.stop();
            // Clearing the field before construction means a constructor failure leaves `sound`
            // null rather than still pointing at the old sound.
            Effects.sound = null;
            // `FORMAT_TONE` makes the Sound read the bytes as a tone sequence rather than as
            // sampled audio.
            Effects.sound = new Sound(data, Sound.FORMAT_TONE);
        } catch (IllegalArgumentException e)
        {
            System.out.println("Sound error");
            System.out.println(e);
        }
    }

    /**
     * `loops` is passed straight to `Sound.play`. If no sound has been loaded, the resulting
     * exception is caught here and `playing` stays false.
     */
    public static void playSound(int loops)
    {
        System.out.println("play");
        try
        {
            // The gain is set to 255 before every play, so each call overrides any level set
            // elsewhere.
            Effects.sound.setGain(255);
            Effects.sound.play(loops);
            Effects.playing = true;
        } catch (Exception e)
        {
            Effects.playing = false;
            System.out.println("play : " + e);
        }
    }

    public static void stopSound()
    {
        // Without this guard, calling stop on a sound that was never loaded would throw.
        if (!Effects.playing) return;
        try
        {
            Effects.sound.stop();
            Effects.playing = false;
        } catch (Exception e)
        {
            // The flag is cleared even when `stop` throws, so a failing sound is not retried on
            // every later call.
            Effects.playing = false;
            System.out.println("stop : " + e);
        }
    }

    /**
     * Filled by `seekSection` from each file's header. A header that declares more than 30
     * sections overflows this array, and the exception makes `seekSection` return null.
     */
    public static int[] sectionOffsets = new int[30];

    /**
     * Returns the resource stream already positioned at section `resourceId`, or null if opening
     * or seeking fails. The caller gets the raw stream and is responsible for closing it.
     */
    public static InputStream openResource(String fileName, int resourceId)
    {
        try
        {
            // The name is resolved relative to the class of `Main.instance`, so a name without a
            // leading "/" is looked up in that class's package.
            InputStream stream = Main.instance.getClass().getResourceAsStream(fileName);
            return seekSection(stream, resourceId);
        } catch (Exception e)
        {
            System.out.println("File error (open)");
            System.out.println(e);
            return null;
        }
    }

    /**
     * The header is one signed byte giving the section count, followed by that many big-endian
     * ints giving offsets counted from the end of the header. For example, with count 3 and
     * offsets {0, 120, 500}, `resourceId` 1 reads 13 header bytes and skips 120 more, leaving the
     * stream at byte 133.
     */
    private static InputStream seekSection(InputStream stream, int resourceId)
    {
        try
        {
            DataInputStream table = new DataInputStream(stream);
            // Because the count is read as a signed byte, a count above 127 comes out negative and
            // no offsets are read.
            byte sectionCount = table.readByte();
            for (int i = 0; i < sectionCount; ++i) Effects.sectionOffsets[i] = table.readInt();
            table.skipBytes(Effects.sectionOffsets[resourceId]);
            // The original stream is returned rather than the wrapper; `DataInputStream` does no
            // buffering of its own, so both share the same position.
            return stream;
        } catch (Exception e)
        {
            System.out.println("File error (find)");
            System.out.println(e);
            return null;
        }
    }

    public static short randomColor()
    {
        // `nextInt()` can be negative, so the remainder lies in -999..999 and only 701..999 yields
        // opaque black, roughly 15% of calls. Otherwise all 32 bits are random, alpha included.
        int value = random.nextInt() % 1000 > 700 ? 0xFF000000 : random.nextInt();
        return PaletteImage.argbToShort(value);
    }

    // Fills the screen with horizontal stripes of random palette colors, 1 to 4 pixels high
    public static void fillStripes(Graphics g, int minHeight)
    {
        int offset = 0;

        // When `minHeight` is taller than the canvas, nothing is drawn and the generator is not
        // advanced.
        if (minHeight > DemoCanvas.instance.getHeight()) return;

        // The guard keeps the remainder below from dividing by zero when `minHeight` is 0.
        if (minHeight > 0)
        {
            // The drawn value is not used; the call only advances the generator
            int skipped = random.nextInt() % minHeight;
        }

        // The last stripe can run up to 3 pixels past the bottom edge; drawing there is clipped by
        // the Graphics object.
        while (offset < DemoCanvas.instance.getHeight())
        {
            // The mask gives 0..15, one index per palette entry. `setColor` ignores the top byte,
            // so entry 0 paints black despite its zero alpha.
            int colorIdx = random.nextInt() & 0xF;
            g.setColor(palette[colorIdx]);
            // The height is 1 to 4. For example, `colorIdx` 5 with a random value whose low bits
            // are 2 gives (5+2)&3 = 3, so the stripe is 4 pixels high.
            int stripeHeight = 1 + ((colorIdx + random.nextInt()) & 0x03);
            g.fillRect(0, offset, DemoCanvas.instance.getWidth(), stripeHeight);
            offset += stripeHeight;
        }
    }

    // Draws 1-pixel horizontal bands from fromY to toY with random gaps between them
    public static void drawBands(Graphics g, int fromY, int toY)
    {
        // Each step is 1 to 64 rows, so bands never overlap. Nothing is drawn when `fromY >= toY`.
        for (int y = fromY; y < toY; y = y + 1 + (random.nextInt() & 63))
        {
            int colorIdx = random.nextInt() & 0xF;
            g.setColor(palette[colorIdx]);
            g.fillRect(0, y, DemoCanvas.instance.getWidth(), 1);
        }
    }

    // ========================================================================
    //  3D Projected Texture Engine
    //  Projects a coarse grid (one point every 8 pixels),
    //  then fills each 8x8 tile by interpolating the UV values.
    // ========================================================================

    public static byte[] pixelBuffer;     // UV output buffer (2 bytes per pixel)
    /**
     * The extra column gives the last tile a right-hand edge point; a 176-pixel-wide screen gets
     * 23 columns.
     */
    public static int gridCols;           // number of reference columns
    public static int gridRows;           // number of reference rows
    /**
     * `gridU` and `gridV` are row-major, `gridCols` entries per row, and are indexed the same way.
     */
    public static int[] gridU;            // projected U coordinates
    public static int[] gridV;            // projected V coordinates
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Decremented by each `fadeImage` call, which scrolls the wave up by one row per call.
     */
    public static int phase = 0;

    // Sets one palette entry per row from a scrolling sine wave and redraws that row
    public static void fadeImage(PaletteImage image, int colorIndex)
    {
        for (int y = 0; y < image.height; y++)
        {
            // Row y's phase is multiplied by 16 before the lookup, and the absolute value keeps
            // the color offsets non-negative.
            int wave = TrigTable.sin((y + phase) << 4);
            if (wave < 0) wave = -wave;

            // Set palette color for this row
            int a = 255;
            int r = wave + 10;
            int g = wave + 30;
            int b = wave + 60;
            // The same entry is rewritten for every row, so each row is unpacked right after its
            // color is set and before the next row overwrites it.
            image.setPaletteEntry(colorIndex, PaletteImage.packColor(a, r, g, b));

            int rowOffset = y * image.width;
            image.unpackRows(rowOffset, rowOffset, 1);
        }
        --phase;
    }


    public static byte[] tuneA = {
        2, 74, 58, 64, 4, 1, -1, 30,
        -126, -24, 56, -62, 16, 33, 67, -107,
        33, 2, 20, 57, 82, -20, 57, 82,
        16, 33, 67, -116, 46, -61, -116, 46,
        -62, 16, 33, 66, -12, 33, 2, 20,
        47, 66, 20, 73, 38, 32, -67, 8,
        64, -123, 11, -80, -37, 18, 73, -120,
        56, -62, 16, 33, 67, -107, 33, 2,
        20, 57, 2, 16, 57, 83, 85, 33,
        2, 20, 52, -61, -116, 53, 18, 20,
        50, -62, 16, 33, 67, 53, 33, 2,
        20, 51, 82, -20, 43, 66, 16, 33,
        66, -84, 56, -60, -107, 97, 54, 16,
        -127, 10, 19, -95, 8, 16, -95, 58,
        -96, -45, 18, 78, -124, 32, 66, -124,
        -40, -125, 76, 73, 56, -112, -94, 11,
        -80, -124, 8, 80, -67, 72, 64, -123,
        11, -48, -123, 18, 73, -120, 47, 66,
        16, 33, 66, -20, 54, -60, -110, 98,
        14, 52, -27, 72, 64, -123, 14, 80,
        -123, 11, -80, -27, 8, 64, -123, 14,
        48, -69, 12, -44, -67, 8, 80, -29,
        78, 64, -124, 14, 84, -69, 14, 84,
        -124, 8, 80, -29, 18, 114, -122, -88,
        98, -123, -88, 86, -124, -24, 70, -120,
        57, 67, 84, 49, 66, -44, 73, 54,
        16, -127, 10, 19, -87, 8, 16, -95,
        58, -96, -45, 18, 78, -124, 32, 66,
        -124, -40, 65, -124, 40, -125, 81, 33,
        66, -20, 33, 2, 20, 47, 82, 16,
        33, 66, -12, 33, 68, -110, 98, 11,
        -44, -124, 8, 80, -69, 8, 48, -123,
        11, -60, -123, 14, 48, -124, 8, 80,
        -27, 72, 64, -123, 14, 84, -124, 8,
        80, -27, 77, 80, -124, 8, 80, -45,
        14, 48, -44, 72, 80, -53, 8, 64,
        -123, 12, -44, -124, 8, 80, -51, 75,
        -80, -83, 8, 64, -123, 10, -80, -29,
        18, 85, -124, -38, 78, -92, 32, 66,
        -124, -22, -125, 76, 73, 58, -112, -127,
        10, 19, 97, 6, 16, -95, 54, 32,
        -45, 8, 64, -123, 13, 84, -124, 8,
        80, -43, 82, 85, -120, 53, 82, 16,
        33, 67, 76, 32, -62, 20, 52, -60,
        -109, 97, 8, 16, -95, 58, 16, -127,
        10, 19, -88, 0
    };


    public static byte[] tuneB = {
        2, 74, 58, 64, 4, 1, -1, 26,
        94, -124, 16, 94, -124, 16, 94, -124,
        16, 94, -124, 16, 74, -124, 32, 66,
        -124, -88, 66, 4, 40, 74, -124, -88,
        74, -124, 32, 66, -124, -88, 74, -124,
        -88, 74, -124, -88, 74, -124, -88, 74,
        -124, 104, 66, -124, 40,
        -77, 84, 73, 122, 44, -43, 18, 78, -117, 53, 68, -105, -94, -51, 81, 36, 104,
        -77, 84, 73, 122, 44, -43, 18, 78, -117, 53, 68, -105, -94, -51, 81, 36, 104,
        -77, 84, 73, 122, 44, -43, 18, 78, -117, 53, 68, -105, -94, -51, 81, 36, 104,
        -77, 84, 73, 122, 44, -43, 18, 78, -117, 53, 68, -105, -94, -51, 81, 36, 104,
        -77, 84, 73, 122, 44, -43, 18, 78, -117, 53, 68, -105, -94, -51, 81, 36, 104,
        -77, 84, 73, 122, 44, -43, 18, 78, -117, 53, 68, -105, -94, -51, 81, 36, 104,
        -77, 84, 73, 122, 44, -43, 18, 78, -117, 53, 68, -105, -94, -51, 81, 36, 104,
        66, -124, 40, -94, 52, 73, 122, 44, -43, 18, 94, -122, -88,
        94, -117, 53, 68, -111, -95, 10, 16, -94, -51, 81, 37, -24,
        -77, 84, 73, 58, 44, -43, 18, 94, -117, 53, 68, -111, -94, -51, 81, 37, -24,
        -77, 84, 73, 58, 44, -43, 18, 94, -117, 53, 68, -111, -94, -51, 81, 37, -24,
        -77, 84, 73, 58, 44, -43, 18, 94, -117, 53, 68, -111, -94, -51, 81, 37, -24,
        -77, 84, 73, 58, 44, -43, 18, 94, -117, 53, 68, -111, -94, -51, 81, 37, -24,
        -77, 84, 73, 58, 44, -43, 18, 94, -117, 53, 68, -111, -94, -51, 81, 37, -24,
        -77, 84, 73, 58, 44, -43, 18, 94, -117, 53, 64,
        0
    };


    public static byte[] tuneC = {
        2, 74, 58, 64, 4, 1, -1, 30,
        -126, -80, 47, 82, 16, 33, 66, -12,
        32, -62, 20, 33, 66, -12, 32, -126,
        -12, 33, 2, 20, 47, 66, 16, 33,
        66, -12, 33, 66, -12, 33, 66, -75,
        47, 82, 16, 33, 66, -12, 32, -62,
        20, 33, 66, -12, 32, -126, -12, 32,
        -62, 20, 33, 66, -12, 33, 66, -12,
        33, 66, -12, 33, 66, -75, 47, 82,
        16, 33, 66, -12, 32, -62, 20, 33,
        66, -12, 32, -126, -12, 33, 66, -12,
        33, 66, -12, 33, 66, -12, 33, 66,
        -12, 33, 66, -12, 33, 66, -75, 47,
        66, 16, 33, 66, -76, 32, -62, 20,
        33, 66, -75, 32, -126, -76, 33, 66,
        -76, 33, 66, -75, 43, 66, 20, 43,
        66, 20, 43, 66, 20, 43, 66, 20,
        47, 82, 16, 33, 66, -12, 32, -62,
        20, 33, 66, -12, 32, -126, -12, 33,
        66, -12, 33, 66, -12, 33, 66, -12,
        33, 66, -12, 33, 66, -12, 33, 66,
        -11, 43, 82, 16, 33, 66, -76, 32,
        -62, 20, 33, 66, -76, 32, -126, -76,
        33, 2, 20, 43, 66, 20, 43, 66,
        20, 43, 66, 20, 43, 66, 20, 43,
        82, -11, 33, 2, 20, 47, 66, 12,
        33, 66, 20, 47, 66, 8, 47, 66,
        20, 47, 66, 20, 47, 66, 20, 47,
        66, 20, 47, 66, 20, 47, 66, 20,
        43, 82, -11, 33, 2, 20, 47, 66,
        12, 33, 66, 20, 47, 66, 8, 47,
        66, 20, 47, 66, 20, 43, 82, -11,
        32, -62, 20, 43, 82, -11, 33, 2,
        20, 47, 66, 12, 33, 66, 20, 47,
        66, 8, 47, 66, 20, 47, 66, 20,
        47, 66, 20, 47, 66, 20, 47, 66,
        20, 47, 66, 20, 43, 82, -11, 33,
        2, 20, 47, 66, 12, 33, 66, 20,
        47, 66, 8, 47, 66, 20, 47, 66,
        20, 47, 66, 20, 47, 66, 20, 47,
        66, 20, 47, 66, 20, 43, 82, -16,
        33, 2, -12, 32, -62, 20, 33, 66,
        -12, 32, -126, -12, 33, 66, -12, 33,
        2, 20, 47, 66, 20, 47, 66, 20,
        47, 66, 20, 47, 82, -75, 33, 2,
        20, 43, 82, 12, 33, 66, -76, 32,
        -62, 20, 33, 66, -76, 33, 2, 20,
        43, 66, 20, 43, 66, 16, 33, 66,
        -76, 33, 2, 20, 0
    };


    // Initialize 3D projection buffers
    public static void initBuffers(int screenW, int screenH)
    {
        // 2 bytes per pixel (U, V)
        pixelBuffer = new byte[(screenW * screenH) << 1];
        // For a 176x208 screen this gives 23 columns and 27 rows, covering 22x26 tiles of 8x8
        // pixels. Every build and render method depends on these values, so this must run first.
        gridCols = (screenW >> 3) + 1;
        gridRows = (screenH >> 3) + 1;
        gridU = new int[gridCols * gridRows];
        gridV = new int[gridCols * gridRows];
        screenWidth = screenW;
        screenHeight = screenH;
        centerX = screenW >> 1;
        centerY = screenH >> 1;
    }

    // Rotated projection: U comes from the angle around the depth axis,
    // V from the rotated height divided by depth
    public static void buildProjection(int rotX, int rotY, int rotZ)
    {
        int sinX = TrigTable.sin(rotX);
        int cosX = TrigTable.cos(rotX);
        int sinY = TrigTable.sin(rotY);
        int cosY = TrigTable.cos(rotY);
        int sinZ = TrigTable.sin(rotZ);
        int cosZ = TrigTable.cos(rotZ);

        int index = 0;
        // Each grid point is treated as (px, py, 64) before rotation, so the plane sits 64 units
        // along the depth axis.
        int pivotDist = 64;

        for (int row = 0; row < gridRows; row++)
        {
            for (int col = 0; col < gridCols; col++)
            {
                // Grid position relative to center, scaled by 8
                int px = (col << 3) - centerX;
                int py = (row << 3) - centerY;

                // Rotate around X axis (pivot at 64 on Z)
                int ay = cosX * py - sinX * pivotDist;
                int az = cosX * pivotDist + sinX * py;

                // `x` stays in pixel units, while `y` and `z` are brought back down by 8 bits
                // after the X rotation.
                int x = (px << 8) >> 8;
                int y = ay >> 8;
                int z = az >> 8;

                // Rotate around Y axis
                int rx = sinY * x - cosY * z;
                int rz = cosY * x + sinY * z;
                // Shifting `y` up and then back down at `sy` leaves it unchanged, so it matches
                // `rx` in the Z rotation below.
                int ry = y << 8;

                int sx = rx >> 8;
                int sy = ry >> 8;
                int depth = rz >> 8;

                // Rotate around Z axis
                int projX = cosZ * sx + sinZ * sy;
                int projY = cosZ * sy - sinZ * sx;

                // angleOf gets the real depth; the zero guard below only protects the division.
                int angle = TrigTable.angleOf(projX >> 8, depth);
                if (depth == 0) depth = 1;

                // The angle is stored 7 bits up, and `renderPixels` later keeps bits 8 and above.
                // An angle of 40 therefore becomes 5120 here and the U byte 20 at that grid point.
                gridU[index] = angle << 7;
                // Integer division happens before the multiply, so `projY / depth` is truncated
                // first. The `>> 2` applies to the product, because shifts bind more loosely than
                // `*`.
                gridV[index] = projY / depth * TrigTable.cos(angle) >> 2;
                index++;
            }
        }
    }

    // Perspective variant of buildProjection
    public static void buildPerspective(int rotX, int rotY, int rotZ)
    {
        int sinX = TrigTable.sin(rotX);
        int cosX = TrigTable.cos(rotX);
        int sinY = TrigTable.sin(rotY);
        int cosY = TrigTable.cos(rotY);
        int sinZ = TrigTable.sin(rotZ);
        int cosZ = TrigTable.cos(rotZ);

        int index = 0;
        int pivotDist = 30;

        for (int row = 0; row < gridRows; row++)
        {
            for (int col = 0; col < gridCols; col++)
            {
                int px = (col << 3) - centerX;
                int py = (row << 3) - centerY;

                // Rotate around X (pivot=30)
                int ay = (cosX * py - sinX * pivotDist) >> 8;
                int az = (cosX * pivotDist + sinX * py) >> 8;

                int x = px; // unshifted

                // Rotate around Y
                int rx = sinY * x - cosY * az;
                int rz = cosY * x + sinY * az;

                // Rotate around Z
                int sy = ay << 8;
                int rxFinal = cosZ * rx + sinZ * sy;
                int ryFinal = cosZ * sy - sinZ * rx;

                // Taking the absolute value below makes points on either side of the depth plane
                // shrink alike.
                int depth = rz << 8;
                // Multiplying by 8 before the divide keeps more precision in the quotient.
                int scaledX = rxFinal << 3;
                int scaledY = ryFinal << 3;
                if (depth < 0) depth = -depth;

                // Perspective divide: the denominator grows with depth
                int denom = ((depth + 3200) >> 9) + 400;
                if (denom == 0) denom = 1;

                // U and V are stored unshifted; `renderPixels` later keeps only bits 8..15 of the
                // interpolated values.
                gridU[index] = scaledX / denom;
                gridV[index] = scaledY / denom;
                index++;
            }
        }
    }

    // Main rendering loop
    // Bilinear interpolation within each 8x8 tile.
    // Output: 2 bytes per pixel -- [U byte][V byte]
    public static void renderPixels()
    {
        // Index in `gridU`/`gridV` of the first point of the current grid row.
        int baseIdx = 0;

        for (int tileY = 0; tileY < gridRows - 1; tileY++)
        {
            for (int tileX = 0; tileX < gridCols - 1; tileX++)
            {
                // Read 4 corners from the projected grid
                int u00 = gridU[baseIdx + tileX];
                // Adding `gridCols` moves one grid row down, so `u10`/`v10` are the bottom-left
                // corner and `u01`/`v01` the top-right corner.
                int u10 = gridU[baseIdx + tileX + gridCols];
                int u01 = gridU[baseIdx + tileX + 1];
                int u11 = gridU[baseIdx + tileX + gridCols + 1];

                int v00 = gridV[baseIdx + tileX];
                int v10 = gridV[baseIdx + tileX + gridCols];
                int v01 = gridV[baseIdx + tileX + 1];
                int v11 = gridV[baseIdx + tileX + gridCols + 1];

                // Per-row steps down the left and right edges, divided by 8
                int dUTop = (u10 - u00) >> 3;
                int dUBot = (u11 - u01) >> 3;
                int dVTop = (v10 - v00) >> 3;
                int dVBot = (v11 - v01) >> 3;

                int rowsLeft = 8;
                // Byte offset of the tile's top-left pixel, (y * width + x) * 2. For width 176,
                // tileX 2 and tileY 1 this is (8*176 + 16)*2 = 2848.
                int offset = ((tileY << 3) * screenWidth + (tileX << 3)) << 1;

                while (rowsLeft > 0)
                {
                    rowsLeft--;

                    // Left and right endpoints for this row
                    int left = u00;
                    // Each row steps in eighths from its left-edge value toward its right-edge
                    // value. The right-edge pixel itself belongs to the next tile.
                    int dLeft = (u01 - u00) >> 3;
                    int top = v00;
                    int dTop = (v01 - v00) >> 3;

                    int pixelsLeft = 8;

                    while (pixelsLeft > 0)
                    {
                        pixelsLeft--;

                        // Write UV pair (2 bytes)
                        pixelBuffer[offset] = (byte)(left >> 8);
                        offset++;
                        pixelBuffer[offset] = (byte)(top >> 8);

                        left += dLeft;
                        top += dTop;
                        offset = offset + 1;
                    }

                    int next = screenWidth - 8;
                    // Skips the rest of the screen row, width-8 pixels at 2 bytes each, to reach
                    // the same tile's next row.
                    offset = offset + (next << 1);

                    // Both edge values move down one pixel row, so each row interpolates between
                    // the edges at its own height.
                    u00 += dUTop;
                    u01 += dUBot;
                    v00 += dVTop;
                    v01 += dVBot;
                }
            }

            // Moves to the next grid row; each grid row supplies the top corners of one row of
            // tiles.
            baseIdx += gridCols;
        }
    }

    // Texture mapping: output pixel = source[v+offsetY][u+offsetX]
    // Reads UV pairs from pixelBuffer (2 bytes per pixel),
    // wraps to 64x64 texture grid, samples into output.
    public static void copyShiftedTexture(short[] source, short[] dest, int offsetX, int offsetY)
    {
        // Reads `pixelBuffer` two bytes at a time and writes one color per pixel, so `dest` needs
        // `screenWidth * screenHeight` entries.
        int outIdx = 0;
        int maxOffset = (screenHeight * screenWidth) << 1;
        int i = 0;

        while (i < maxOffset)
        {
            // The U/V bytes are signed. Masking with 63 wraps negatives too, so a byte of -1 with
            // offset 0 selects row 63.
            int v = offsetY + pixelBuffer[i + 1];
            // Multiplying the wrapped row by 64 gives the start of that texture row in `source`,
            // which must hold at least 64x64 entries.
            v = (v & 63) << 6; // wrap to 64

            int u = offsetX + pixelBuffer[i];
            u &= 63; // wrap to 64

            short color = source[v + u];
            dest[outIdx] = color;
            outIdx++;
            i += 2;
        }
    }

}

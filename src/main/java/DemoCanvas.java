/*
 * Plays a timed sequence of full-screen demo scenes, laid out for a 128x128 screen, with each
 * scene a numbered branch of paint. start loads resources, paints the first scene once, then
 * enters runLoop, which repaints over and over. Each paint first applies any pending scene change
 * and runs that switch's loads in the transition block, then draws one frame of the current scene.
 * waitAndSwitch on a shared wall-clock timer, soundStateChanged when a tune stops, and keyPressed
 * toggling scenes 50 and 30 each request a change by writing nextScene. Frames are built by two
 * software rotozoom routines writing 4444 ARGB pixels into the buffer setBuffer last chose, and
 * textureA and textureB swap roles each frame as a feedback pair.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DemoCanvas extends FullCanvas implements SoundListener
{

    // Advances to the follow-up scene once the current tune has stopped.
    public final void soundStateChanged(Sound sound, int event)
    {
        // A stop in any scene not listed here is ignored.
        if(event == Sound.SOUND_STOPPED)
        {
            // Only nextScene is written here, and paint applies it and runs the scene's transition
            // loads on its next frame. Because these switches skip waitAndSwitch, the transition
            // block resets the timer itself for 70, 61 and 52.
            if(scene == 50) nextScene = 70;
            if(scene == 60) nextScene = 61;
            if(scene == 51) nextScene = 52;
        }
    }

    /**
     * Draws through paintGraphics, which paint sets at the start of each frame, and covers the
     * fixed 128x128 area rather than the canvas size.
     */
    private static void clearScreen()
    {
        paintGraphics.setColor(0);
        paintGraphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Scene 0 makes paint return at once, so nothing is drawn until start picks a real scene.
     * instance must be set before start runs, because start repaints and loops through it.
     */
    public DemoCanvas()
    {
		scene = 0;
        instance = this;
    }

    private static void resetTimer()
    {
        startTime = System.currentTimeMillis();
    }

    private static int elapsedTime()
    {
        // The int cast holds for spans up to about 24 days (2^31 ms), far longer than any scene
        // runs.
        return (int) (System.currentTimeMillis() - startTime);
    }

    // Once the given time has passed, clears the screen, restarts the timer and queues the next scene.
    private static boolean waitAndSwitch(int millis, int next)
    {
        // This returns true only on the frame the time passes, so callers' follow-up loads run
        // once. The timer reset makes the next scene count from the switch. The test is strict, so
        // exactly millis ms does not switch yet.
        if(elapsedTime() > millis)
        {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 128);
            resetTimer();
            nextScene = next;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Lines are 8 pixels apart, so the seven lines of scene 70 starting at y = 34 end at y = 34 +
     * 6 * 8 = 82.
     */
    private static void drawLines(String lines[], int x, int y)
    {
        for(int line = 0; line < lines.length; line++)
        {
            TextRenderer.drawText(lines[line], x, y + line * 8);
        }
    }

    /**
     * Passes three independent ints, which may be negative, from the canvas's own Random to
     * Effects. Scenes 80 to 84 make the same calls with Effects.random instead.
     */
    private static void randomizeEffect()
    {
        Effects.buildPerspective(random.nextInt(), random.nextInt(), random.nextInt());
        Effects.renderPixels();
    }

    public final void paint(final Graphics g)
    {
        // The frame's Graphics is kept in a static so clearScreen, waitAndSwitch and the scene
        // branches can all draw through it.
        paintGraphics = g;
        // Scene 0 is the state between construction and start, before buffers, tables and sprites
        // exist.
        if(scene == 0)
        {
            return;
        }
		// lightCounter counts painted frames and is not reset, so the backlight call repeats on
		// every frame from the 21st on.
		lightCounter++;
		if(lightCounter>20) DeviceControl.setLights(0, 100);
        // This block runs once per switch, because after the assignment below scene equals
        // nextScene. Images of the scene being left are set to null here before the next ones
        // load.
        if(scene != nextScene)
        {
            clearScreen();
			if(nextScene==70)
			{
                zadImage = null;
				logoImage = null;
                // Scene 70 can be entered when the tune of scene 50 stops, a path that skips
                // waitAndSwitch, so its 5000 ms are timed from here.
                resetTimer();		
				// Scene 70 drops the intro texture when it ends, so a key back to scene 50 brings the
				// demo here again without it.
				if(introSprite == null)
				{
					introSprite = new PaletteImage(Effects.openResource("/d0.bin", 2));
					introSprite.adjustBrightness((short)3956, -1, -1, 0, 250);
					introSprite.unpackAll();
				}
			}
			if(nextScene==52)
			{
				// Scene 52 is entered from the tune of scene 51 stopping, so the timer for its
				// 3000 ms limit starts here.
				resetTimer();
			}
			if(nextScene==61)
			{
				aani2Image = null;
				// Entered when the tune of scene 60 stops. mainSprite is rebuilt from resource
				// index 5, not the index 4 that scene 30's switch loaded, and the reset below
				// starts the 6000 ms of scene 61.
				mainSprite = new PaletteImage(Effects.openResource("/d0.bin", 5));
				mainSprite.unpackAll();
				mainSprite.dirty = false;
				logoImage=loadImage("/hir.png");
				resetTimer();				
			}
			if(nextScene==51)
			{
				logoImage = null;
				aani2Image = null;
				mainSprite = null;
				// bufferIndex 0 makes the first feedback frame render textureA into textureB. The
				// listener set below lets the stop of this tune move scene 51 on to 52.
				bufferIndex = 0;
				kasiImage=loadImage("/kasi.png");
				Effects.loadSound(Effects.tuneC);
				Effects.playSound(1);
				Effects.sound.setSoundListener(this);            
			}
			if(nextScene==53)
			{
				// kasiImage is released before lily loads, because scene 53 draws only lilyImage.
				kasiImage=null;
				lilyImage=loadImage("/lily.png");			
			}            
			if(nextScene==80)
			{
                // Releases the images and sprites of the feedback scenes and loads the texture
                // that scenes 80 to 82 scroll.
                kasiImage=null;
				lilyImage=null;
                introSprite=null;
				mainSprite=null;		
				introSprite = new PaletteImage(Effects.openResource("/d0.bin", 3));
				introSprite.unpackAll();
				introSprite.dirty = false;
                 randomizeEffect();
				 Effects.loadSound(Effects.tuneC);
				 Effects.playSound(0);				 			
			}            
        }
        // nextScene stays 0 only until the first request, and while it does, scene keeps the value
        // start gave it.
        if(nextScene != 0)
        {
            scene = nextScene;
        }
        // Scene 100 is requested by scene 32 and ends the program before anything is drawn.
        if(scene == 100)
        {
            Main.quit();
            return;
        }
        // Taken from this frame's Graphics and handed to PaletteImage and CubeRenderer through
        // their static fields, which must be set before either of them draws.
        directGraphics = DirectUtils.getDirectGraphics(paintGraphics);
        PaletteImage.graphics = directGraphics;
        CubeRenderer.graphics = directGraphics;
        String lines[];
		
		// Scene 70 shows interlaced darkening rows, a half-resolution rotozoom of the intro
		// texture and flickering text. parity flips every frame, so on a 128-high screen the odd
		// and even rows between 16 and 111 are darkened on alternate frames.
		if(scene == 70)
		{
			for(int y = parity + 16; y < screenHeight - 16; y += 2)
			{
				directGraphics.drawPixels(lineRow, true, 0, screenWidth, 0, y, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}

			// setBuffer must come first, because the feedback scenes leave destBuffer pointing at
			// a 64x64 texture. Here pixelBuffer is used as a 128x64 target.
			setBuffer(pixelBuffer, 128, 64);
			// A scale of 256 plus half of sin(tick) makes the zoom pulse, while time sets the
			// rotation angle.
			drawRotatedTextureHalf(time, 256 + (TrigTable.sin(tick) >> 1), 0, 0, introSprite.pixels);
			directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth, 0, 32, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // nextInt() > 0 holds for about half of all ints, so the text shows on roughly every
            // second frame.
            if(random.nextInt() > 0)
            {
                drawLines(new String[] {
                    "VOXEL PRESENTS", "DEMO FOR", "CHEAPEST", "MOBILE PLATFORM", "AVAILABLE", "", "NOKIA 3100;"
                }, 4, 34);
            }
				// time steps by 33 per frame, so the texture spins much faster than tick moves the
				// zoom.
				time += 33;
				tick++;
				parity ^= 1;
				cycle++;
				if(cycle >= 4)
				{
					cycle = 0;
				}
				// On the one frame the 5000 ms pass, the font is recolored and unpacked for the
				// captions of the cube scenes, the intro texture is dropped and the tune restarts.
				if(waitAndSwitch(5000, 30))
                {
					DeviceControl.startVibra(50, 100);
					TextRenderer.font.scaleChannels(255,355,355,355);
					TextRenderer.font.unpackAll();
					introSprite=null;
					Effects.loadSound(Effects.tuneC);
					Effects.playSound(1);
                }
                return;	
		}
    	
		// Scenes 80 to 82 scroll the intro texture by sin and cos of tick into pixelBuffer. The
		// switch test sits inside the random branch, so it is checked only on frames where that
		// branch runs, and a switch can come somewhat after 8000 ms.
		if(scene == 80)
		{
			int offsetX = TrigTable.sin(tick);
			int offsetY = TrigTable.cos(tick);
			Effects.copyShiftedTexture(introSprite.pixels, pixelBuffer, offsetX, offsetY);
			directGraphics.drawPixels(pixelBuffer, false, 0, 128, 0, 32, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			// Java's % keeps the sign of the dividend, so nextInt() % 100 spans -99 to 99. The
			// test > 60 passes for 39 of those 199 values, about one frame in five.
			if(Effects.random.nextInt() % 100 > 60)
			{
				DeviceControl.startVibra(80, 50);
				Effects.buildPerspective(Effects.random.nextInt(), Effects.random.nextInt(), Effects.random.nextInt());
				Effects.renderPixels();
				waitAndSwitch(8000, 81);
			}
			tick++;
		}   
		if(scene == 81)
		{
			int offsetX = TrigTable.sin(tick);
			int offsetY = TrigTable.cos(tick);
			Effects.copyShiftedTexture(introSprite.pixels, pixelBuffer, offsetX, offsetY);
			directGraphics.drawPixels(pixelBuffer, false, 0, 128, 0, 32, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			if(Effects.random.nextInt() % 100 > 60)
			{
				DeviceControl.startVibra(80, 50);
				Effects.buildProjection(Effects.random.nextInt(), Effects.random.nextInt(), Effects.random.nextInt());
				Effects.renderPixels();
				if(waitAndSwitch(8000, 82))
				{
					aaniImage=loadImage("/aani.png");
				}
			}
			tick++;
		}  
		if(scene == 82)
		{
			int offsetX = TrigTable.sin(tick);
			int offsetY = TrigTable.cos(tick);
			Effects.copyShiftedTexture(introSprite.pixels, pixelBuffer, offsetX, offsetY);
			directGraphics.drawPixels(pixelBuffer, false, 0, 128, 0, 0, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			// The lower half mirrors the upper half.
			directGraphics.drawPixels(pixelBuffer, false, 0, 128, 0, 64, 128, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			 if(random.nextInt() > 0)
			 {
				 // The image is anchored by its bottom-left corner on the bottom edge of the
				 // screen, over the mirrored lower half.
				 g.drawImage(aaniImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT); 
			 }
			if(Effects.random.nextInt() % 100 > 60)
			{
				DeviceControl.startVibra(80, 50);
				Effects.buildPerspective(Effects.random.nextInt(), Effects.random.nextInt(), Effects.random.nextInt());
				Effects.renderPixels();
				// On this switch the music stops, and scene 83 runs without it.
				if(waitAndSwitch(5000, 83))
				{
					aaniImage = null;
					juoImage=loadImage("/juo.png");
					Effects.stopSound();
				}
			}
			tick++;
		}  
		// Scene 83 scrolls textureA, the feedback texture of the earlier scenes, rather than the
		// intro texture. Squaring tick in the offsets makes the scroll move faster from frame to
		// frame.
		if(scene == 83)
		{
			int offsetX = TrigTable.sin(tick*tick);
			int offsetY = TrigTable.cos(tick*tick);
			Effects.copyShiftedTexture(textureA, pixelBuffer, offsetX, offsetY);
			directGraphics.drawPixels(pixelBuffer, false, 0, 128, 0, 0, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			directGraphics.drawPixels(pixelBuffer, false, 0, 128, 0, 64, 128, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			 if(random.nextInt() > 0)
			 {
				 // nextInt() % 2 is -1, 0 or 1, so x falls in -3..-1 and the image's bottom lands
				 // at 129..131, jittering just past the screen edges.
				 int randomx=-2 + (random.nextInt() % 2);
				 int randomy=random.nextInt() % 2;
				 g.drawImage(juoImage, randomx, 130+randomy, Graphics.BOTTOM | Graphics.LEFT); 
			 }
			// The test > 80 passes for 19 of the 199 possible remainders, so the switch is checked
			// on about one frame in ten.
			if(Effects.random.nextInt() % 100 > 80)
			{
				DeviceControl.startVibra(80, 50);
				Effects.buildPerspective(Effects.random.nextInt(), Effects.random.nextInt(), Effects.random.nextInt());
				Effects.renderPixels();
				if(waitAndSwitch(4000, 84))
				{
					juoImage = null;
					introSprite = null;
                    zadImage=loadImage("/zad.png");
                    logoImage = loadImage("/zados.png");
                }
			}
			tick++;
		}            
		// Scene 84 redraws pixelBuffer without refilling it, shaken by up to one pixel each way
		// and mirrored below, under two jittering images.
		if(scene == 84)
		{
				int randomx=(random.nextInt() % 2);
				int randomy=(random.nextInt() % 2);
				directGraphics.drawPixels(pixelBuffer, false, 0, 128, randomx, randomy, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				directGraphics.drawPixels(pixelBuffer, false, 0, 128, randomx, 64+randomy, 128, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
				randomx=(random.nextInt() % 2);
				randomy=(random.nextInt() % 2);
				g.drawImage(logoImage, 64+randomx, 130+randomy, Graphics.BOTTOM | Graphics.HCENTER);
				randomx=(random.nextInt() % 2);
				randomy=(random.nextInt() % 2);
			 if(random.nextInt() > 0)
			 {
				 g.drawImage(zadImage, 64+randomx, 32+randomy, Graphics.HCENTER | Graphics.VCENTER); 
			 }
			if(waitAndSwitch(5000, 31))
			{
				zadImage = null;
				logoImage = null;
				// The image loaded here is the one scene 31 draws along the bottom.
				logoImage = loadImage("/sirgt.png");
			}
			tick++;
		}  
        // Scene 30 darkens every row from 16 to 111, then draws bands and a cube bobbing around
        // the screen centre, with two captions timed from the scene start.
        if(scene == 30)
        {
            for(int y = 16; y < screenHeight - 16; y++)
            {
                directGraphics.drawPixels(lineRow, true, 0, screenWidth, 0, y, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            Effects.drawBands(g, 16, 112);
            // The cube centre moves by cos(tick)/8 horizontally and sin(tick)/16 vertically, and
            // the third argument varies with the product of cos and sin of tick.
            CubeRenderer.draw((screenWidth >> 1) + (TrigTable.cos(tick) >> 3), (screenHeight >> 1) + (TrigTable.sin(tick) >> 4), 50000 + TrigTable.cos(tick) * TrigTable.sin(tick));
            if(random.nextInt() > 0)
            {
                int elapsed;
                lines = null;
                // Captions show only between 1000 and 6000 ms, the first pair at 1500 ms and the
                // second at 3000 ms. A key toggle between 30 and 50 does not reset the timer, so
                // after a toggle these times count from the last reset.
                if((elapsed = elapsedTime()) > 1000 && elapsed < 6000)
                {
                    if(elapsed < 2000)
                    {
                        lines = new String[] {
                            "3D MATH WAS", "IMPOSSIBLE>"
                        };
                    } else
                    {
                        lines = new String[] {
                            "BUT WE DID IT", "ANYWAY;;"
                        };
                    }
                }
                if(lines != null)
                {
                    // Each caption is offset by -1..1 on both axes so it shakes.
                    drawLines(lines, 5 + (random.nextInt() % 2), 16 + (random.nextInt() % 2));
                }
            }
            tick += 2;
            parity ^= 1;
            cycle++;
            if(cycle >= 4)
            {
                cycle = 0;
            }
            // nextInt() & 0x3f is 0..63, and the test > 50 passes for 13 of the 64 values, about
            // one frame in five.
            if((random.nextInt() & 0x3f) > 50)
            {
                DeviceControl.startVibra(80, 50);
            }
            if(waitAndSwitch(7000, 60))
            {
               // On the switch to scene 60, its image, sprite and tune load here. The listener
               // makes the end of this tune move scene 60 on to 61.
               aani2Image=loadImage("/aani2.png");
				mainSprite = new PaletteImage(Effects.openResource("/d0.bin", 4));
				mainSprite.unpackAll();   	
                Effects.loadSound(Effects.tuneA);
				Effects.sound.setSoundListener(this);
				Effects.playSound(1);				
            }
            return;
        }
        // Scene 31 repeats scene 30 with its own captions and the logo that scene 84 loaded,
        // jittered along the bottom.
        if(scene == 31)
        {
            for(int y = 16; y < screenHeight - 16; y++)
            {
                directGraphics.drawPixels(lineRow, true, 0, screenWidth, 0, y, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
			// colIndex and rowIndex are the loop counters of the rotozoom routines, reused here
			// for -1..1 jitter. This scene runs no rotozoom, so their earlier values don't matter.
			colIndex=random.nextInt() % 2;
			rowIndex=random.nextInt() % 2;
			g.drawImage(logoImage, 64+colIndex, 130+rowIndex, Graphics.BOTTOM | Graphics.HCENTER);            
            Effects.drawBands(g, 16, 112);
            CubeRenderer.draw((screenWidth >> 1) + (TrigTable.cos(tick) >> 3), (screenHeight >> 1) + (TrigTable.sin(tick) >> 4), 50000 + TrigTable.cos(tick * tick) * TrigTable.sin(tick));
            if(random.nextInt() > 0)
            {
                int elapsed;
                lines = null;
                if((elapsed = elapsedTime()) > 1000 && elapsed < 6000)
                {
                    if(elapsed < 2000)
                    {
                        lines = new String[] {
                            "FUCKINGS TO", ""
                        };
                    } else
                    {
                        lines = new String[] {
                            "MRG SUMEA", "FATHAMMER", "ROCKETSCIENCE", "ROVIO", "SULAKE", "CHAIRMANANDBOARD", "PIXELGENE;;"
                        };
                    }
                }
                if(lines != null)
                {
                    drawLines(lines, 5 + (random.nextInt() % 2), 16 + (random.nextInt() % 2));
                }
            }
            tick += 2;
            parity ^= 1;
            cycle++;
            if(cycle >= 4)
            {
                cycle = 0;
            }
            if((random.nextInt() & 0x3f) > 50)
            {
                DeviceControl.startVibra(80, 50);
            }
            waitAndSwitch(7000, 32);
            return;
        }
        // Scene 32 advances tick by 3 and moves the cube vertically by sin(tick*tick)/4, so it
        // moves faster and further than in 30 and 31.
        if(scene == 32)
        {
            for(int y = 16; y < screenHeight - 16; y++)
            {
                directGraphics.drawPixels(lineRow, true, 0, screenWidth, 0, y, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            Effects.drawBands(g, 16, 112);
            CubeRenderer.draw((screenWidth >> 1) + (TrigTable.cos(tick) >> 3), (screenHeight >> 1) + (TrigTable.sin(tick * tick) >> 2), 50000 + TrigTable.cos(tick * tick) * TrigTable.sin(tick));
            if(random.nextInt() > 0)
            {
                int elapsed;
                lines = null;
                if((elapsed = elapsedTime()) > 1000 && elapsed < 6000)
                {
                    if(elapsed < 2000)
                    {
                        lines = new String[] {
                            "VOXEL", "ZADOS 2000"
                        };
                    } else
                    {
                        lines = new String[] {
                            "MEGADEMO", "IN 64K"
                        };
                    }
                }
                if(lines != null)
                {
                    // The caption is drawn jittered and then again at its fixed place, which
                    // leaves a doubled, shaking outline.
                    drawLines(lines, 5 + (random.nextInt() % 2), 16 + (random.nextInt() % 2));
                    drawLines(lines, 5, 16);
                }
            }
            tick += 3;
            parity ^= 1;
            cycle++;
            if(cycle >= 4)
            {
                cycle = 0;
            }
            if((random.nextInt() & 0x3f) > 50)
            {
                DeviceControl.startVibra(80, 50);
            }
            // Requesting scene 100 makes the next paint quit the program.
            waitAndSwitch(7000, 100);
            return;
        }
        // Scene 60 draws a half-resolution rotozoom of mainSprite, panned by sin and cos of time,
        // with a bouncing image. It has no timer and ends when its tune stops.
        if(scene == 60)
        {
            setBuffer(pixelBuffer, 128, 64);
            int panX = TrigTable.sin(time) >> 1;
            int panY = TrigTable.cos(time) >> 1;
            // Drawing is skipped while mainSprite is missing, after setBuffer has already run.
            if(mainSprite == null)
            {
                return;
            }
            drawRotatedTextureHalf(time, 256 + (TrigTable.sin(tick) >> 1), panX, panY, mainSprite.pixels);
            directGraphics.drawPixels(pixelBuffer, false, 0, screenWidth, 0, 32, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            int bounce;
            // bounce is the absolute value of cos(tick*8)/32, and it pushes the bottom-anchored
            // image that many pixels below the screen edge.
            if((bounce = TrigTable.cos(tick << 3) >> 5) < 0)
            {
                bounce = -bounce;
            }
            g.drawImage(aani2Image, 0, 128 + bounce, Graphics.BOTTOM | Graphics.LEFT);
			TextRenderer.drawText("AEAENI;;", 70, 100);			
            time++;
            tick++;
            return;
        }
        // Scene 61 draws the same rotozoom in the top half and its vertical mirror below, with
        // logoImage bouncing and jittering along the bottom.
        if(scene == 61)
        {
            setBuffer(pixelBuffer, 128, 64);
            int panX = TrigTable.sin(time) >> 1;
            int panY = TrigTable.cos(time) >> 1;
            if(mainSprite == null)
            {
                return;
            }
            drawRotatedTextureHalf(time, 256 + (TrigTable.sin(tick) >> 1), panX, panY, mainSprite.pixels);
            directGraphics.drawPixels(pixelBuffer, false, 0, screenWidth, 0, 0, 128, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(pixelBuffer, false, 0, screenWidth, 0, 64, 128, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            int bounce;
            if((bounce = TrigTable.cos(tick << 3) >> 5) < 0)
            {
                bounce = -bounce;
            }
            bounce=bounce + (random.nextInt() % 2);
            int randomx=(random.nextInt() % 2);
            // logoImage is null if its load at the switch failed, and the draw is skipped in that
            // case.
            if(logoImage != null)
            {
                g.drawImage(logoImage, randomx, 128+bounce, Graphics.BOTTOM | Graphics.LEFT);
            }     
            time++;
            tick++;
            waitAndSwitch(6000, 51);
            return;
        }
        // Scene 50 runs a 64x64 feedback effect. Each frame, new colors are seeded near the
        // centre, the previous texture is rendered rotated and zoomed into the other one, and the
        // result is doubled to 128 pixels wide on alternate rows of pixelBuffer.
        if(scene == 50)
        {
            // scale stays near 241, below 256, so the sampled region is smaller than the target
            // and each pass zooms the previous image in slightly.
            int scale = 241 + (TrigTable.cos(time) >> 6);
            angle = 69 + (TrigTable.cos(TrigTable.sin(time)) >> 4);
            int seedX = TrigTable.cos(time) >> 6;
            int seedY = TrigTable.sin(time) >> 6;
            // Fresh colors are seeded at (31 + seedX, 31 + seedY) and one diagonal step up-left to
            // feed the feedback. The rows and columns must stay within 0..63.
            textureA[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureB[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureA[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            textureB[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            int panX = TrigTable.sin(-time * time) >> 7;
            int panY = TrigTable.cos(time * 2) >> 7;
            short texture[] = null;
            if(bufferIndex == 0)
            {
                setBuffer(textureB, 64, 64);
                drawRotatedTexture(angle, scale, 32 + panX, 32 + panY, textureA);
                texture = textureB;
            }
            if(bufferIndex == 1)
            {
                setBuffer(textureA, 64, 64);
                drawRotatedTexture(angle, scale, 32 + panX, 32 + panY, textureB);
                texture = textureA;
            }
            // firstRow is bufferIndex ^ 1, so consecutive frames fill the odd and then the even
            // rows of pixelBuffer, and the other rows keep the previous frame.
            copyDoubled(texture, pixelBuffer, 64, 64, bufferIndex ^ 1);
            directGraphics.drawPixels(pixelBuffer, false, 0, 128, 0, 0, 128, 128, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // zadImage is tried only when logoImage is present and the first coin flip fails, so a
            // frame shows the logo, zadImage or neither.
            if(logoImage != null)
            {
                if(random.nextInt() > 0)
                {
                    g.drawImage(logoImage, 64, 40, Graphics.HCENTER | Graphics.VCENTER);
                } else
                if(random.nextInt() > 0)
                {
                    g.drawImage(zadImage, 64, 40, Graphics.HCENTER | Graphics.VCENTER);
                }
            }  
            if(random.nextInt() > 0)
            {
                TextRenderer.drawTextCentered(title1, 64, 85);
                TextRenderer.drawTextCentered(title2, 64, 93);
            }
            // nextInt() & 0xff is 0..255, and the test > 200 passes for 55 values, about one frame
            // in five.
            if((random.nextInt() & 0xff) > 200)
            {
                int number;
                if((number = random.nextInt()) < 0)
                {
                    number = -number;
                }
                TextRenderer.drawTextCentered(String.valueOf(number), 64, 110);
            }
            phase++;
            if(phase >= 4)
            {
                phase = 0;
            }
            // The flip comes after the copy, so the texture just written becomes the next frame's
            // source.
            bufferIndex ^= 1;
            angle++;            
            time++;
            // Fade the music out over the scene
            int gain;
            // elapsedTime()/1000 truncates to whole seconds, so gain drops by 16 each second: 255
            // at 0.5 s, 175 at 5 s and 95 at 10 s. The clamp keeps it from going negative, which
            // would happen from 16 s on.
            if((gain = 255 - elapsedTime() / 1000 * 16) < 0)
            {
                gain = 0;
            }
            Effects.sound.setGain(gain);
            if(random.nextInt() % 100 > 85)
            {
                DeviceControl.startVibra(80, 50);
            }
            // Scene 50 ends after 10000 ms, or earlier if its tune stops, and keys toggle it with
            // scene 30.
            waitAndSwitch(10000, 70);
            return;
        }
        // Scene 51 runs the feedback pair at a fixed scale of 248 and fills the screen with four
        // mirrored tiles, plus four rotated copies of kasiImage at the edges. It has no timer and
        // ends when its tune stops.
        if(scene == 51)
        {
            angle = 9 + (TrigTable.sin(time) >> 6);
            // Here the seed offsets are shifted by 7 and the pans by 6, the reverse of scene 50.
            int seedX = TrigTable.cos(time) >> 7;
            int seedY = TrigTable.sin(time) >> 7;
            textureA[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureB[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureA[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            textureB[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            int panX = TrigTable.cos(time) >> 6;
            int panY = TrigTable.sin(time * time) >> 6;
            short texture[] = null;
            if(bufferIndex == 0)
            {
                setBuffer(textureB, 64, 64);
                drawRotatedTexture(angle, 248, 32 + panX, 32 + panY, textureA);
                texture = textureB;
            }
            if(bufferIndex == 1)
            {
                setBuffer(textureA, 64, 64);
                drawRotatedTexture(angle, 248, 32 + panX, 32 + panY, textureB);
                texture = textureA;
            }
            // The 64x64 texture is tiled as four mirror images: unchanged, flipped horizontally,
            // flipped vertically and flipped both ways.
            directGraphics.drawPixels(texture, false, 0, 64, 0, 0, 64, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(texture, false, 0, 64, 64, 0, 64, 64, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(texture, false, 0, 64, 0, 64, 64, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(texture, false, 0, 64, 64, 64, 64, 64, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			phase++;
			if(phase >= 4)
			{
				phase = 0;
			}            
           
            // Each edge image gets a -1..1 jitter on one axis and (jitter + sin or cos of time) >>
            // 6 on the other.
            int topDx = Effects.random.nextInt() % 2;
			int topDy = ((Effects.random.nextInt() % 2) + TrigTable.sin(time)) >> 6;
			// Four copies sit on the screen edges, rotated 180, 0, 270 and 90 degrees.
			directGraphics.drawImage(kasiImage, 64+topDx, 0+topDy, Graphics.TOP | Graphics.HCENTER, 180);
            int bottomDx = ((Effects.random.nextInt() % 2) + TrigTable.sin(time)) >> 6;
			int bottomDy = Effects.random.nextInt() % 2;
			directGraphics.drawImage(kasiImage, 64+bottomDx, 128+bottomDy, Graphics.BOTTOM | Graphics.HCENTER, 0);
            int leftDx = Effects.random.nextInt() % 2;
			int leftDy = ((Effects.random.nextInt() % 2) + TrigTable.sin(time)) >> 6;
			directGraphics.drawImage(kasiImage, 0+leftDx, 64+leftDy, Graphics.VCENTER | Graphics.LEFT, 270);
            int rightDx = ((Effects.random.nextInt() % 2) + TrigTable.cos(time)) >> 6;
			int rightDy = Effects.random.nextInt() % 2;
			directGraphics.drawImage(kasiImage, 128+rightDx, 64+rightDy, Graphics.VCENTER | Graphics.RIGHT, 90);
			bufferIndex ^= 1;
			time++;
            return;
        }
        // Scene 52 is scene 51 with all four tiles shaken together by -1..1, the edge images
        // shaken further, time stepping by 2, and a 3000 ms limit.
        if(scene == 52)
        {
            angle = 9 + (TrigTable.sin(time) >> 6);
            int seedX = TrigTable.cos(time) >> 6;
            int seedY = TrigTable.sin(time) >> 6;
            textureA[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureB[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureA[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            textureB[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            int panX = TrigTable.sin(-time * time) >> 7;
            int panY = TrigTable.cos(time * 2) >> 7;
            short texture[] = null;
            if(bufferIndex == 0)
            {
                setBuffer(textureB, 64, 64);
                drawRotatedTexture(angle, 248, 32 + panX, 32 + panY, textureA);
                texture = textureB;
            }
            if(bufferIndex == 1)
            {
                setBuffer(textureA, 64, 64);
                drawRotatedTexture(angle, 248, 32 + panX, 32 + panY, textureB);
                texture = textureA;
            }
            int dx = Effects.random.nextInt() % 2;
            int dy = Effects.random.nextInt() % 2;
            directGraphics.drawPixels(texture, false, 0, 64, 0+dx, 0+dy, 64, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(texture, false, 0, 64, 64+dx, 0+dy, 64, 64, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(texture, false, 0, 64, 0+dx, 64+dy, 64, 64, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(texture, false, 0, 64, 64+dx, 64+dy, 64, 64, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
			phase++;
			if(phase >= 4)
			{
				phase = 0;
			}
			bufferIndex ^= 1;
           
			// % 4 gives a jitter of -3..3.
			dx = (Effects.random.nextInt() % 4);
			dy = ((Effects.random.nextInt() % 4) + TrigTable.sin(time)) >> 6;
			directGraphics.drawImage(kasiImage, 64+dx, 0+dy, Graphics.TOP | Graphics.HCENTER, 180);
            dx = ((Effects.random.nextInt() % 4) + TrigTable.sin(time)) >> 6;
			dy = (Effects.random.nextInt() % 4);
			directGraphics.drawImage(kasiImage, 64+dx, 128+dy, Graphics.BOTTOM | Graphics.HCENTER, 0);
            dx = (Effects.random.nextInt() % 4);
			dy = ((Effects.random.nextInt() % 4) + TrigTable.sin(time)) >> 6;
			directGraphics.drawImage(kasiImage, 0+dx, 64+dy, Graphics.VCENTER | Graphics.LEFT, 270);
            dx = ((Effects.random.nextInt() % 4) + TrigTable.cos(time)) >> 6;
			dy = (Effects.random.nextInt() % 4);
			directGraphics.drawImage(kasiImage, 128+dx, 64+dy, Graphics.VCENTER | Graphics.RIGHT, 90);	
            time += 2;            
			// soundStateChanged ignores a stop in scene 53, so scene 53 ends only on its 6500 ms
			// timer.
			if(waitAndSwitch(3000, 53))
			{
				Effects.loadSound(Effects.tuneC);
				Effects.playSound(1);
			}
            return;
        }
        // Scene 53 draws the feedback texture and its horizontal mirror as a 128x64 band at y =
        // 32, with lilyImage rotated 180 at the top-left and upright at the bottom-right. time
        // counts down in this scene.
        if(scene == 53)
        {
            angle = 9 + (TrigTable.sin(time) >> 6);
            int seedX = TrigTable.cos(time) >> 6;
            int seedY = TrigTable.sin(time) >> 6;
            textureA[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureB[(31 + seedY) * 64 + 31 + seedX] = Effects.randomColor();
            textureA[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            textureB[(30 + seedY) * 64 + 30 + seedX] = Effects.randomColor();
            int panX = TrigTable.sin(-time * time) >> 7;
            int panY = TrigTable.cos(time * 2) >> 7;
            short texture[] = null;
            if(bufferIndex == 0)
            {
                setBuffer(textureB, 64, 64);
                drawRotatedTexture(angle, 248, 32 + panX, 32 + panY, textureA);
                texture = textureB;
            }
            if(bufferIndex == 1)
            {
                setBuffer(textureA, 64, 64);
                drawRotatedTexture(angle, 248, 32 + panX, 32 + panY, textureB);
                texture = textureA;
            }
			directGraphics.drawPixels(texture, false, 0, 64, 0, 32, 64, 64, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            directGraphics.drawPixels(texture, false, 0, 64, 64, 32, 64, 64, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);			
            directGraphics.drawImage(lilyImage, 20, 0, Graphics.TOP | Graphics.LEFT, 180);
            directGraphics.drawImage(lilyImage, 108, 128, Graphics.BOTTOM | Graphics.RIGHT,0);		
			phase++;
			if(phase >= 4)
			{
				phase = 0;
			}
            time--;
			bufferIndex ^= 1;
			waitAndSwitch(6500, 80);
			return;			
		}
        // Scene 10 clears the screen, starts the timer and requests 11 directly. start paints this
        // frame before its slow loads, so the loading time counts toward the 5000 ms of scene 11.
        if(scene == 10)
        {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 128);
            resetTimer();
            nextScene = 11;
            return;
        }
        if(scene == 11)
        {
            paintGraphics.setColor(0x3e31a2);
            paintGraphics.fillRect(0, 0, 128, 128);
            // Anchor 0 is treated as top-left in MIDP, and each axis gets a -1..1 shake.
            paintGraphics.drawImage(nepaImage, random.nextInt() % 2, random.nextInt() % 2, 0);
            // This switch loads the title images and the tune whose stop, heard through the
            // listener, later moves scene 50 on to 70. A stop during scene 12 is ignored.
            if(waitAndSwitch(5000, 12))
            {
                nepaImage = null;
                logoImage = loadImage("/hirmu.png");
                zadImage = loadImage("/zad.png");
                Effects.loadSound(Effects.tuneB);
                Effects.playSound(2);
                Effects.sound.setSoundListener(this);
            }
            return;
        }
        // Scene 12 shows stripes at the current fade level with the logo flickering, for 4000 ms.
        if(scene == 12)
        {
            Effects.fillStripes(g, fade);

            if(random.nextInt() > 0)
            {
                g.drawImage(logoImage, 64, 40, Graphics.HCENTER | Graphics.VCENTER);
            }
            waitAndSwitch(4000, 50);
            return;
        }
        if(scene == 13)
        {
            directGraphics.drawPixels(pixelBuffer, false, 0, bufWidth, 0, 0, bufWidth, bufHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            Effects.fillStripes(g, fade);
            fade--;
            time += 9;
            if(fade < 0)
            {
                scene = 14;
                waveSprite.scaleChannels(256, 200, 200, 200);
                waveSprite.unpackAll();
                waveSprite.dirty = true;
            }
            return;
        }
        if(scene == 14)
        {
            Effects.fillStripes(g, 0);
            Effects.fadeImage(TextRenderer.font, 0);
            int left = (getWidth() >> 1) - (waveSprite.width >> 1);
            for(int row = 0; row < waveSprite.height; row++)
            {
                int bend = TrigTable.cos(scroll + row) >> 3;
                int wave = TrigTable.sin(row + time + bend * row);
                int x = left + (TrigTable.sin(tick + row + time + TrigTable.cos(wave)) >> 6);
                waveSprite.draw(x, 2 + row, row * waveSprite.width, 1);
            }

            scroll++;
			return;
        }
        if(scene == 20)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            int left = (getWidth() >> 1) - (waveSprite.width >> 1);
            tick += TrigTable.cos(time) >> 6;
            for(int row = 0; row < waveSprite.height; row++)
            {
                int bend = TrigTable.cos(tick + row) >> 3;
                int wave = TrigTable.sin(row + time + bend * row);
                int wobble = TrigTable.sin(tick + row + time + TrigTable.cos(wave)) >> 6;
                int sway = TrigTable.sin(tick + (row << 3)) >> 6;
                int pulse = TrigTable.cos(tick) + 256;
                int x = left + (((sway * (TrigTable.sin(time * 3) + 256)) >> 9) * zoom >> 7) + (((wobble * pulse) >> 11) * glowLevel >> 8);
                waveSprite.draw(x, 2 + row, row * waveSprite.width, 1);
            }
			if(delay++ > 10)
			{
			    zoom += 7;
			    if(zoom > 256)
			    {
				fade--;
				if(fade <= 0)
				{
				    fade = 1;
				}
				zoom = 256;
			    }
			}
            if(delay > 40)
            {
                glowLevel++;
            }
            Effects.fadeImage(TextRenderer.font, 0);
            int textY = (getHeight() >> 1) - 3;
            int centerX = getWidth() >> 1;
			TextRenderer.drawTextCentered("MFXKEWLERS", centerX, textY);
            TextRenderer.drawTextCentered("HAPPY", centerX, textY + 8);
            TextRenderer.drawTextCentered("BIRTHDAY;", centerX, textY + 16);         
            scroll -= 2;
            time++;
            Effects.fillStripes(g, fade);
            if(time > 220)
            {
                scene = 12;
            }
            return;
        } else
        {
            // Scenes 80 to 84 end here because their blocks don't return, and frames counts those
            // frames along with any scene number that has no branch.
            frames++;
            return;
        }
    }

    /**
     * Runs on the thread that called start and spins without sleeping, so frames come as fast as
     * paint finishes. In MIDP, serviceRepaints blocks until the pending paint is done, which keeps
     * one frame in flight. While paused is set the loop spins without painting, and it ends when
     * running is false.
     */
    private void runLoop()
    {
        while(running)
        {
            if(!paused)
            {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Any key toggles scenes 50 and 30. Both tests read scene, which doesn't change until the next
     * paint, so one press flips it only once. Neither change resets the timer.
     */
    public final void keyPressed(int keyCode)
    {
		if(scene == 50)        	
        nextScene = 30;
		if(scene == 30)
		nextScene = 50;
    }

    public final void keyRepeated(int keyCode)
    {
    }

    public final void keyReleased(int keyCode)
    {
    }

    /**
     * On a missing or undecodable resource this prints the exception and returns null, so callers
     * get null instead of an exception.
     */
    private static Image loadImage(String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage(name);
        }
        catch(Exception exception) { System.out.println(exception); }
        return image;
    }

    /**
     * Must run after the constructor, because it works through instance. It ends in runLoop and
     * doesn't return while running stays true.
     */
    public static void start()
    {
        Effects.initBuffers(128, 64);
        nepaImage = loadImage("/nepa.png");
        // The synchronous first paint shows scene 10, which blanks the screen and requests 11
        // before the slower loads below.
        scene = 10;
        instance.repaint();
        instance.serviceRepaints();
        // TrigTable and TextRenderer must be ready before runLoop starts, because most scenes call
        // them every frame.
        TrigTable.load();
		TextRenderer.init();
        introSprite = new PaletteImage(Effects.openResource("/d0.bin", 2));
        introSprite.adjustBrightness((short)3956, -1, -1, 0, 250);
        introSprite.unpackAll();
        introSprite.dirty = true;
        // pixelBuffer is sized from the canvas, and the scenes need at least 128x128 of it, which
        // scene 50's full-screen copy fills.
        allocBuffers(instance.getWidth(), instance.getHeight());
        // lineRow is one screen row of 4096 in the 4444 ARGB format it is drawn with, so its alpha
        // nibble is 1 and its color is zero. Blending it over a row darkens that row a little.
        lineRow = new short[instance.getWidth()];
        for(int i = 0; i < lineRow.length; i++)
        {
            lineRow[i] = 4096;
        }
        
        scene = 50;
        scene = 10;
        instance.runLoop();
    }

    /**
     * textureA and textureB get 4096 shorts each, the 64x64 size that the & 63 wrap in the
     * samplers and the 64-wide seed indexing expect. The full screen becomes the default target.
     */
    private static void allocBuffers(int width, int height)
    {
        pixelBuffer = new short[width * height];
        textureA = new short[4096];
        textureB = new short[4096];
        
        setBuffer(pixelBuffer, width, height);
    }

    /**
     * Sets the target for both rotozoom routines, with the half sizes rounded down by the shift.
     * Scenes switch between pixelBuffer and the two textures, so each must set the target before
     * drawing.
     */
    private static void setBuffer(short buffer[], int width, int height)
    {
        destBuffer = buffer;
        bufWidth = width;
        bufHeight = height;
        halfBufWidth = width >> 1;
        halfBufHeight = height >> 1;
    }

    // Fills the whole target buffer with a rotated and zoomed view of a 64x64 texture.
    private static void drawRotatedTexture(int rotation, int scale, int panX, int panY, short texture[])
    {
        // quad is advanced here as well, so a full-resolution pass between half passes shifts the
        // order in which the half routine covers pixels.
        quad++;
        if(quad > 3)
        {
            quad = 0;
        }
        int sin = TrigTable.sin(rotation);
        int cos = TrigTable.cos(rotation);
        // scale is a zoom factor in 1/256 units applied to the buffer's half size. With a 64-wide
        // buffer and scale = 248, halfBufWidth 32 gives corners at -31 and 31.
        int left = (-halfBufWidth * scale) >> 8;
        int right = (halfBufWidth * scale) >> 8;
        int top = (-halfBufHeight * scale) >> 8;
        int bottom = (halfBufHeight * scale) >> 8;
        // These are the four buffer corners rotated by rotation. The <<8 here and the >>16 at
        // sampling tie the texel scale to the sine table's scale.
        int topLeftU = (cos * left + sin * top) << 8;
        int topLeftV = (cos * top - sin * left) << 8;
        int topRightU = (cos * right + sin * top) << 8;
        int topRightV = (cos * top - sin * right) << 8;
        int bottomLeftU = (cos * left + sin * bottom) << 8;
        int bottomLeftV = (cos * bottom - sin * left) << 8;
        int bottomRightU = (cos * right + sin * bottom) << 8;
        int bottomRightV = (cos * bottom - sin * right) << 8;
        int leftU = topLeftU;
        // With a 64-row buffer, a vertical span of 6400 gives a step of 100 per row, so row 63
        // starts at top + 6300, one step short of the bottom corner. Integer division drops any
        // remainder.
        int leftUStep = (bottomLeftU - topLeftU) / bufHeight;
        int rightU = topRightU;
        int rightUStep = (bottomRightU - topRightU) / bufHeight;
        int leftV = topLeftV;
        int leftVStep = (bottomLeftV - topLeftV) / bufHeight;
        int rightV = topRightV;
        int rightVStep = (bottomRightV - topRightV) / bufHeight;
        int index = 0;
        for(rowIndex = 0; rowIndex < bufHeight; rowIndex++)
        {
            // texU and texV are fixed-point values with 16 fractional bits, read back with >> 16.
            // They and their steps are static fields that both routines share.
            texU = leftU;
            texUStep = (rightU - leftU) / bufWidth;
            texV = leftV;
            texVStep = (rightV - leftV) / bufWidth;
            for(colIndex = 0; colIndex < bufWidth; colIndex++)
            {
                // Java binds + tighter than &, so each coordinate is ((top bits) + pan) & 63 and
                // wraps into a 64x64 texture. For example, a row of -1 with panY = 32 reads texture
                // row 31. The source must hold at least 4096 entries in rows of 64.
                destBuffer[index] = texture[((((texV >> 16) + panY & 0x3f) << 6) + ((texU >> 16) + panX & 0x3f))];
                texU += texUStep;
                texV += texVStep;
                index++;
            }

            leftU += leftUStep;
            rightU += rightUStep;
            leftV += leftVStep;
            rightV += rightVStep;
        }
    }

    // Like drawRotatedTexture, but each call fills only every other pixel in both
    // directions, cycling through the four pixel offsets on successive calls.
    private static void drawRotatedTextureHalf(int rotation, int scale, int panX, int panY, short texture[])
    {
        // The four cases give the offsets (0,1), (1,1), (0,0) and (1,0) for quad 0 to 3, so four
        // consecutive calls cover each pixel of every 2x2 block once.
        int startCol = 0;
        int startRow = 0;
        if(quad == 0)
        {
            startCol = 0;
            startRow = 1;
        }
        if(quad == 1)
        {
            startCol = 1;
            startRow = 1;
        }
        if(quad == 2)
        {
            startCol = 0;
            startRow = 0;
        }
        if(quad == 3)
        {
            startCol = 1;
            startRow = 0;
        }
        quad++;
        if(quad > 3)
        {
            quad = 0;
        }
        int sin = TrigTable.sin(rotation);
        int cos = TrigTable.cos(rotation);
        int left = (-halfBufWidth * scale) >> 8;
        int right = (halfBufWidth * scale) >> 8;
        int top = (-halfBufHeight * scale) >> 8;
        int bottom = (halfBufHeight * scale) >> 8;
        int topLeftU = (cos * left + sin * top) << 8;
        int topLeftV = (cos * top - sin * left) << 8;
        int topRightU = (cos * right + sin * top) << 8;
        int topRightV = (cos * top - sin * right) << 8;
        int bottomLeftU = (cos * left + sin * bottom) << 8;
        int bottomLeftV = (cos * bottom - sin * left) << 8;
        int bottomRightU = (cos * right + sin * bottom) << 8;
        int bottomRightV = (cos * bottom - sin * right) << 8;
        int leftU = topLeftU;
        // The steps divide by half the size because each visited row or column stands for two.
        // With bufHeight 64, 32 row steps cross the whole height.
        int leftUStep = (bottomLeftU - topLeftU) / halfBufHeight;
        int rightU = topRightU;
        int rightUStep = (bottomRightU - topRightU) / halfBufHeight;
        int leftV = topLeftV;
        int leftVStep = (bottomLeftV - topLeftV) / halfBufHeight;
        int rightV = topRightV;
        int rightVStep = (bottomRightV - topRightV) / halfBufHeight;
        int index = 0;
        // The start index is startRow * bufWidth + startCol, the first pixel of this call's phase.
        // For an odd start row the edge interpolators are advanced once here, and for an odd
        // column texU and texV are advanced once per row below.
        index += startRow == 1 ? bufWidth : 0;
        if(startRow == 1)
        {
            leftU += leftUStep;
            rightU += rightUStep;
            leftV += leftVStep;
            rightV += rightVStep;
        }
        index += startCol == 1 ? 1 : 0;
        // With bufWidth 128 and quad 1 (column 1, row 1), index starts at 129. The 64 writes of a
        // row move it to 257, and adding 128 gives 385, which is row 3, column 1.
        for(rowIndex = startRow; rowIndex < bufHeight; rowIndex += 2)
        {
            texU = leftU;
            texUStep = (rightU - leftU) / halfBufWidth;
            texV = leftV;
            texVStep = (rightV - leftV) / halfBufWidth;
            if(startCol == 1)
            {
                texU += texUStep;
                texV += texVStep;
            }
            for(colIndex = startCol; colIndex < bufWidth; colIndex += 2)
            {
                destBuffer[index] = texture[((((texV >> 16) + panY & 0x3f) << 6) + ((texU >> 16) + panX & 0x3f))];
                texU += texUStep;
                texV += texVStep;
                index += 2;
            }

            // For an even bufWidth the inner loop has already moved index one full row. This skips
            // the row left to the other phases. An odd width would shift every later row.
            index += bufWidth;
            leftU += leftUStep;
            rightU += rightUStep;
            leftV += leftVStep;
            rightV += rightVStep;
        }
    }

    // Copies the source with every pixel doubled horizontally, starting at row offset firstRow.
    private static void copyDoubled(short source[], short dest[], int width, int height, int firstRow)
    {
        int from = 0;
        // Destination rows are 2*width wide. Writing starts at row firstRow and skips a whole
        // destination row after each source row, so only every other row is refreshed. With width
        // = 64, height = 64 and firstRow = 1, rows 1, 3, ..., 127 are written, ending at index 16383.
        int to = (firstRow * width) << 1;
        // For scene 50's call the destination must hold 128 * 128 shorts, which pixelBuffer does
        // on a 128x128 screen.
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                short pixel = source[from++];
                dest[to++] = pixel;
                dest[to++] = pixel;
            }

            to += width << 1;
        }

    }

    /**
     * The Graphics of the frame being painted, set at the start of paint.
     */
    public static Graphics paintGraphics;
	public static Image juoImage;
	public static Image aani2Image;
	public static Image aaniImage;
	public static Image zadImage;
	public static Image lilyImage;
    public static Image kasiImage;	
    public static Image logoImage;
    public static Image nepaImage;
    /**
     * scene is the scene drawn this frame, and nextScene is the requested one, written by
     * waitAndSwitch, keyPressed and soundStateChanged and applied at the start of the next paint.
     * A nextScene of 0 means no request has been made yet.
     */
    public static int scene;
    public static int nextScene = 0;
    /**
     * The System.currentTimeMillis value at the last resetTimer, from which every timed switch is
     * measured.
     */
    public static long startTime;
    public static int angle = 0;
    public static int scroll = 0;
    /**
     * time and tick are animation counters that are not reset between scenes, so each scene picks
     * them up where the previous one left them.
     */
    public static int time = 0;
    /**
     * A value of 0 makes textureA this frame's feedback source and textureB the target, and 1 the
     * reverse.
     */
    public static int bufferIndex = 0;
    public static int phase = 0;
    public static Random random = new Random();
    public static int parity = 0;
    public static int cycle = 0;
    /**
     * The phase 0..3 of drawRotatedTextureHalf, which both rotozoom routines advance.
     */
    public static int quad = 0;
    /**
     * introSprite is built in start and again on the switches to 70 and 80, and dropped on leaving
     * 70 and 83.
     */
    public static PaletteImage introSprite;
    public static PaletteImage mainSprite;
    public static PaletteImage waveSprite;
	public static int fade = 128;
    public static int tick = 0;
    public static int frames = 0;
    public static int zoom = 0;
    public static int delay = 0;
    public static int glowLevel = 0;
    /**
     * Setting running false ends runLoop, while paused stops repainting and keeps the loop
     * spinning.
     */
    public static boolean running = true;
    public static boolean paused = false;

    /**
     * Caption lines drawn by scene 50. Unlike the rest of the state, they are per instance.
     */
    public String title1 = "VOXEL";
    public String title2 = "ZADOS 2000";

    /**
     * Set by the constructor, and start works through it.
     */
    public static DemoCanvas instance;
    public static DirectGraphics directGraphics;

    /**
     * The target buffer of both rotozoom routines, set by setBuffer together with bufWidth,
     * bufHeight and the two half sizes.
     */
    public static short destBuffer[];
    public static int bufHeight = 128;
    public static int bufWidth = 128;
    public static int halfBufWidth = 64;

	/**
	 * Loop counters of the rotozoom routines, kept as statics, which scene 31 also reuses for
	 * jitter.
	 */
	public static int rowIndex;
    public static int colIndex;
	/**
	 * These layout values assume a 128x128 screen, while pixelBuffer itself is sized from getWidth
	 * and getHeight.
	 */
	public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static short pixelBuffer[];
    public static short textureA[];
    public static short textureB[];
    public static short lineRow[];
    public static int texU;
    public static int texV;
    public static int texUStep;
    public static int texVStep;
    public static int halfBufHeight = 64;
	/**
	 * Counts painted frames with a non-zero scene, and delays the first backlight call until 20 of
	 * them have passed.
	 */
	public static int lightCounter = 0;
}

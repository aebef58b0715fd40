// Stand-in for the Nokia UI API's Sound, which no registry serves. It reads a Smart Messaging
// ringing tone and plays it for its real length, telling its listener when it starts and
// stops. The phone's speaker is a device, so nothing sounds and no sound card is needed.
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int FORMAT_TONE = 1;

	// Beats per minute of each tempo index
	private static final int[] BPM = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
		160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};

	private final byte[] data;
	private int bit;
	// One play, in ms
	private final long length;
	private SoundListener listener;
	private Thread player;

	public Sound(byte[] data, int type) {
		if (type != FORMAT_TONE) throw new IllegalArgumentException("type " + type);
		this.data = data;
		length = readTone();
	}

	// Bits run most significant first and cross byte boundaries.
	private int bits(int n) {
		int v = 0;
		for (; n > 0; n--, bit++) {
			if (bit >> 3 >= data.length) throw new IllegalArgumentException("tone ends early");
			v = v << 1 | data[bit >> 3] >> (7 - (bit & 7)) & 1;
		}
		return v;
	}

	// Adds up the notes' lengths; a quarter note lasts one beat.
	private long readTone() {
		bits(8);
		boolean programming = bits(7) == 0x25;
		bits(1);
		if (!programming || bits(7) != 0x1D || bits(3) != 1) throw new IllegalArgumentException("not a basic ringing tone");
		for (int n = bits(4); n > 0; n--) bits(8);
		double ms = 0;
		int bpm = 63;
		for (int patterns = bits(8); patterns > 0; patterns--) {
			bits(3 + 2 + 4);
			for (int n = bits(8); n > 0; n--) {
				switch (bits(3)) {
				case 1:
					bits(4);
					int duration = bits(3), specifier = bits(2);
					ms += 240000.0 / bpm / (1 << duration)
						* (specifier == 1 ? 1.5 : specifier == 2 ? 1.75 : specifier == 3 ? 2 / 3.0 : 1);
					break;
				case 2: case 3: bits(2); break;
				case 4: bpm = BPM[bits(5)]; break;
				case 5: bits(4); break;
				default: throw new IllegalArgumentException("instruction at bit " + bit);
				}
			}
		}
		return Math.round(ms);
	}

	// Plays the tune loop times, 0 meaning until stopped.
	public synchronized void play(int loop) {
		stop();
		final long ms = loop == 0 ? Long.MAX_VALUE : loop * length;
		player = new Thread() {
			public void run() {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					return;
				}
				playedOut(this);
			}
		};
		player.setDaemon(true);
		tell(SOUND_PLAYING);
		player.start();
	}

	private synchronized void playedOut(Thread which) {
		if (player != which) return;
		player = null;
		tell(SOUND_STOPPED);
	}

	public synchronized void stop() {
		if (player == null) return;
		player.interrupt();
		player = null;
		tell(SOUND_STOPPED);
	}

	// 0 to 255; there is no speaker to turn down.
	public void setGain(int gain) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	private void tell(int event) {
		if (listener != null) listener.soundStateChanged(this, event);
	}
}

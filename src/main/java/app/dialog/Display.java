package app.dialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.scene.GameScreen;
import app.scene.LoadingScreen;

/**
 * The game canvas. Its thread runs the frame loop: the key state of the frame, the pending state
 * switch, the screen drawn into the canvas buffer, then the buffer shown. The key fields hold
 * 268435455 when there is no key.
 */
public final class Display extends GameCanvas implements Runnable {
	public static final int NO_KEY = 268435455;
	/** 每帧的毫秒数 */
	private static final int FRAME_TIME = 80;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();
	public static Graphics graphics;
	public static int screenWidth = 208;
	/** The key pressed this frame */
	public static int keyCode = NO_KEY;
	/** The key held down */
	public static int heldKey = NO_KEY;
	/** The key released this frame */
	public static int releasedKey = NO_KEY;
	/** Sound level, 0 (off) to 100 in steps of 33 */
	public static int soundGain = 33;
	private static int savedGain = 33;
	private static int pressed = NO_KEY;
	private static int released = NO_KEY;
	private static boolean suspended;
	private static Random random = new Random();
	/** The records, key + index to value, kept in the RecordStore "records" */
	private static Hashtable records = new Hashtable();
	private static MIDlet midlet;
	private static Display instance;
	private GameScreen screen;
	private boolean running;

	public Display(MIDlet owner) {
		// false lets key events reach keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		midlet = owner;
		instance = this;
		// This is the canvas buffer; what is drawn through it appears at flushGraphics.
		graphics = getGraphics();
		screen = new GameScreen(this);
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			// This frame's keys are taken and the latches cleared under the same lock the key
			// callbacks use.
			synchronized (Display.class) {
				keyCode = pressed;
				releasedKey = released;
				pressed = released = NO_KEY;
			}
			// While paused, only the pause screen is drawn and the game does not update.
			if (suspended) {
				LoadingScreen.drawPaused();
				// The left soft key resumes the game.
				if (keyCode == -6) {
					suspended = false;
					GameScreen.restoreLoop();
				}
			} else {
				screen.updateState();
				screen.paint(graphics);
			}
			flushGraphics();
			// Example: a 30 ms frame sleeps 50 ms, and a frame over 70 ms still sleeps 10.
			long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int key) {
		synchronized (Display.class) {
			// Only the first press of a frame is kept and later ones are lost, while heldKey
			// follows the latest.
			if (pressed == NO_KEY) {
				pressed = key;
			}
			heldKey = key;
		}
	}

	protected void keyReleased(int key) {
		synchronized (Display.class) {
			released = key;
			// Releasing a different key leaves heldKey as it is.
			if (heldKey == key) {
				heldKey = NO_KEY;
			}
		}
	}

	protected void hideNotify() {
		pause();
	}

	/** Stops the music and shows the pause screen until the left soft key */
	public static void pause() {
		// A repeated call, such as hideNotify while already paused, does not pause the sound
		// again.
		if (!suspended) {
			suspended = true;
			GameScreen.pauseSound();
		}
	}

	/** 清除按键状态 */
	public static synchronized void flush() {
		// static synchronized takes the same Display.class lock as the key callbacks.
		keyCode = heldKey = releasedKey = pressed = released = NO_KEY;
	}

	/** 退出游戏 */
	public static void back() {
		// The loop ends after its current frame.
		instance.running = false;
		GameScreen.pauseSound();
		midlet.notifyDestroyed();
	}

	public static void setSoundOn(boolean on) {
		if (!on) {
			// Only a nonzero level is saved, so turning sound off twice keeps the real level, and
			// turning it on while on changes nothing.
			if (soundGain > 0) {
				savedGain = soundGain;
			}
			soundGain = 0;
		} else if (soundGain == 0) {
			soundGain = savedGain;
		}
	}

	public static void fillScreen(int color) {
		graphics.setColor(color);
		// Covers 208 by 208 pixels, the screen size used here.
		graphics.fillRect(0, 0, 208, 208);
	}

	/** Draws the w by h part of img at sx, sy to x, y; the part may reach past the image */
	public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int cw = graphics.getClipWidth();
		int ch = graphics.getClipHeight();
		// clipRect narrows the current clip, so drawing stays inside both; the old clip is
		// restored after.
		graphics.clipRect(x, y, w, h);
		graphics.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(cx, cy, cw, ch);
	}

	public static void drawImageAt(Image img, int x, int y, int anchor, int transform) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public static void drawImageMirror(Image img, int x, int y, int anchor) {
		drawImageAt(img, x, y, anchor, Sprite.TRANS_MIRROR);
	}

	public static int nextIndex(int index, int count, boolean wrap) {
		// Example with count 5: nextIndex(4, 5, true) is 0, and nextIndex(4, 5, false) stays 4.
		if (++index < count) {
			return index;
		}
		return wrap ? 0 : count - 1;
	}

	public static int prevIndex(int index, int count, boolean wrap) {
		// prevIndex(0, 5, true) is 4; without wrap it stays 0.
		if (--index >= 0) {
			return index;
		}
		return wrap ? count - 1 : 0;
	}

	/** A random number from min to max, both included */
	public static int randomRange(int min, int max) {
		// max must be at least min: randomRange(3, 5) is 3 plus nextInt(3), which gives 3, 4 or 5.
		return min + randomBelow(max - min + 1);
	}

	public static int randomBelow(int n) {
		return random.nextInt(n);
	}

	public static void store(int value, int key, int index) {
		// Records are keyed by the sum key + index, so different pairs with the same sum share one
		// record.
		records.put(new Integer(key + index), new Integer(value));
	}

	/** The stored value, 0 when nothing was stored */
	public static int load(int key, int index) {
		Integer value = (Integer) records.get(new Integer(key + index));
		return value == null ? 0 : value.intValue();
	}

	/** Writes the records out to the RecordStore */
	public static void saveRecords() {
		// Any failure leaves the records unsaved without notice.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: the count, then one key int and one value int per record, all in record 1.
			out.writeInt(records.size());
			for (Enumeration e = records.keys(); e.hasMoreElements();) {
				Integer key = (Integer) e.nextElement();
				out.writeInt(key.intValue());
				out.writeInt(((Integer) records.get(key)).intValue());
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("records", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				// Record ids start at 1, so the store holds a single record that is overwritten
				// each time.
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Reads the records back from the RecordStore */
	public static void init() {
		// Cleared first, so a missing or unreadable store leaves no records.
		records.clear();
		try {
			RecordStore store = RecordStore.openRecordStore("records", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = in.readInt(); i > 0; i--) {
					int key = in.readInt();
					// Saved keys are already key + index sums, so they go back with index 0.
					store(in.readInt(), key, 0);
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}

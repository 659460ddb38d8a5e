/*
 * Paints the screen for the current GameScreen state: a diagonal square wipe (state 1), a sound
 * prompt (4), or a loading screen (5) that shows black frames, a sprite intro and then a progress
 * bar. beginLoad loads the state-5 sprites, and release frees whatever the previous state used.
 * While the bar shows, updateProgress starts LoaderTask threads and advances progress. runLoader
 * passes pendingId to owner.loadStep until loadState drops below -1.
 */
package app.scene;

import app.dialog.Display;
import app.dialog.LoaderTask;
import app.core.res.ImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
	private static GameScreen owner;
	private static ImageBank sprites = null;
	private Image soundImage; private int tick = 0; private int phase = 0;
	public static int loadState = 0;
	// sprite positions are packed as (y << 16) | x
	private int slotsA[]; private int slotsB[];
	/**
	 * packedIndexes holds four 4-bit indexes, and a 2-bit field of a mask picks one nibble of it.
	 */
	private int masks[]; private int positions[]; private int packedIndexes = 0x3210;
	/**
	 * startLoader clears threadDone and stopLoader sets it again. While it is false, progress
	 * waits on odd values.
	 */
	private static int pendingId = 0; private static boolean threadDone = true; private static LoaderTask loaderThread;
	private static int progress = 0;

   public LoadingScreen(GameScreen owner) {
       slotsA = (new int[] { 5898289, 2293861, 1835040, 4259920 });
       slotsB = (new int[] { 5374004, 2424927, 2293796, 4259913 });
       masks = (new int[] { 360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575 });
       positions = (new int[] { 3801145, 3932220, 5111869, 2752585, 2490440 });
       LoadingScreen.owner = owner;
   }

	public final void beginLoad() {
		switch (GameScreen.currentState) {
		case 5:
			tick = 0; phase = 1;
			try {
				sprites = new ImageBank("load", 8, 5);
				sprites.load();
			} catch (Exception e) {}
			// A tick of -2 gives two black frames. A progress of -1 is odd, so the first update
			// starts no load.
			tick = -2; progress = -1;
			return;
		}
	}

	public final void paint() {
		switch (GameScreen.currentState) {

		case 1: {
			Display.fillScreen(0xffffff);
			Display.graphics.setColor(0);
			boolean sweepDone = true;
			// Each 24-pixel cell of the 9 by 9 grid is drawn at size i + j + 27 - phase, clamped
			// to 24 and centred, so cells shrink along diagonals from the top-left. Cell (8,8)
			// vanishes last, once phase passes 43, and that ends the wipe.
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					int w = (i + j + 24) - phase + 3;
					int h = (i + j + 24) - phase + 3;
					if (w < 0 || h < 0) {
						continue;
					}
					if (w > 24) {
						w = 24;
					}
					if (h > 24) {
						h = 24;
					}
					Display.graphics.fillRect(i * 24 + (24 - w) / 2, j * 24 + (24 - h) / 2, w, h);
					sweepDone = false;
				}
			}

			phase++;
			if (sweepDone) {
                GameScreen.requestState(0);
			}
			return;
		}

		case 4: {
			Graphics g = Display.graphics;
			Display.fillScreen(0x000000);

			switch (Display.keyCode) {

			case -7:
				Display.soundGain = 0;
                GameScreen.requestState(0);
				break;

			case -6:
			case -5:
			case 53:
				Display.soundGain = 33;
                GameScreen.requestState(0);
				break;
			}
			if(soundImage == null){
				try{
					ImageBank bank = new ImageBank("load", 8, 0);
					bank.load();
					soundImage = bank.get(7);
					bank.release();
					System.gc();
				} catch(Exception e){
				}
			}
			g.drawImage(soundImage, 104, 104, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString("\u5f00\u542f\u58f0\u97f3\uff1f", 104, 109, Graphics.TOP | Graphics.HCENTER);

			GameScreen.drawLeftLabel("\u662f", 0xffffff);
			GameScreen.drawRightLabel("\u5426", 0xffffff);
			return;
		}

		case 5: {
			Graphics g = Display.graphics;
			if (tick < 0) {
				Display.fillScreen(0x000000);
				tick++;
				return;
			}
			if (phase == 0) {
				Display.fillScreen(0x000000);
				// The mask is chosen by tick / 3. For each sprite i, bit i says whether to draw
				// it, bit 4 + i picks its frame, bit 8 + i picks slotsB over slotsA, and bits 12 +
				// 2i pick its image index. Positions are offset by (42, 26).
				if (tick < 22) {
					for (int i = 0; i < 4; i++) {
						if (((masks[tick / 3] >> i) & 1) != 0) {
							sprites.selectFrame((masks[tick / 3] >> i + 4) & 1, (byte) (packedIndexes >> ((masks[tick / 3] >> 12 + (i << 1) & 3) << 2) & 0xf));
							int pos = (masks[tick / 3] >> i + 8 & 1) != 0 ? slotsB[i] : slotsA[i];
							g.drawImage(sprites.current, 42 + (pos & 0xffff), 26 + (pos >> 16) & 0xffff, Graphics.VCENTER | Graphics.HCENTER);
						}
					}

				} else {
					sprites.get(2);
					g.drawImage(sprites.current, 42 + (positions[0] & 0xffff), 26 + (positions[0] >> 16 & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
					// Tick 22 ends with a white flash. Later ticks alternate sprites 5 and 6 every
					// three ticks, until tick 36 switches to the progress bar.
					if (tick <= 22) {
						Display.fillScreen(0xffffff);
					}
					if (tick > 22) {
						int i = (tick / 3) % 2 != 0 ? 6 : 5;
						sprites.get(i);
						g.drawImage(sprites.current, 42 + (positions[i - 2] & 0xffff), 26 + (positions[i - 2] >> 16 & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
						sprites.get(3);
						g.drawImage(sprites.current, 42 + (positions[1] & 0xffff), 26 + (positions[1] >> 16 & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
						sprites.get(4);
						g.drawImage(sprites.current, 42 + (positions[2] & 0xffff), 26 + (positions[2] >> 16 & 0xffff), Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				tick++;
				if (tick > 36) {
					tick = 0;
					phase = 1;
				}
			} else {
				Display.graphics.setColor(598825);
				Display.graphics.fillRect(54, 160, 100, 4);
				Display.graphics.setColor(281460);
				Display.graphics.drawRect(53, 159, 102, 6);
				Display.graphics.setColor(3066306);
				int currentProgress = progress;
				// progress is clamped to 1..100, which is the pixel width of the bar.
				if (currentProgress <= 0) {
					currentProgress = 1;
				}
				if (currentProgress > 100) {
					currentProgress = 100;
				}
				Display.graphics.fillRect(54, 160, currentProgress, 5);
				Display.graphics.setColor(1278093);
				Display.graphics.fillRect(54, 163, currentProgress, 2);
				updateProgress();
			}
			return;
		}

		}
	}

	public final void release() {
		switch (GameScreen.lastState) {

		case 4:
			soundImage = null;
			return;

		case 5:
			sprites.release();
			sprites = null;
			System.gc();
			return;
		}
	}

	public static void drawPaused() {
		Display.graphics.setColor(0);
		Display.graphics.fillRect(0, 0, 208, 208);
		Display.graphics.setColor(0xffffff);
		Display.graphics.drawString("\u6E38\u620F\u6682\u505C\u4E2D...", 104, 95, Graphics.TOP | Graphics.HCENTER);
		GameScreen.drawLeftLabel("\u7EE7\u7EED\u6E38\u620F", 0xffffff);
	}

	private static synchronized void startLoader(int id) {
		pendingId = id;
		threadDone = false;
		loaderThread = new LoaderTask();
		(new Thread(loaderThread)).start();
	}

	public static synchronized void stopLoader() {
		threadDone = true;
		pendingId = -1;
		loaderThread = null;
	}

	/**
	 * Skips the step once loadState is below -1, and discards any exception the step throws.
	 */
	public final static synchronized void runLoader() {
		if(loadState >= -1) {
			try {
				owner.loadStep(pendingId);
			} catch (Exception e) {
			}
		}
	}

	private static void updateProgress() {
		try{
			// Even values start a load with that id, and odd values wait for threadDone. Starting
			// from -1 the ids are 4, 14, 24 and so on up to 114; then 124 starts a thread and also
			// passes 120, which requests state 0.
			if (progress % 2 == 0) {
				startLoader(progress);
			} else if (!threadDone) {
				return;
			}
		} catch (Exception e) {
		}

		// Once progress reaches 120, the next state is requested and loadState drops below -1,
		// which stops runLoader from running load steps.
		if (progress >= 120) {
            GameScreen.requestState(0);
			loadState = -100;
		}
		progress += 5;
	}

	public static void startLoad(){
		try{
			Display.fillScreen(0x000000);
            GameScreen.requestState(5);
			// A loadState of -1 lets runLoader run steps again after a previous load set it to
			// -100.
			loadState = -1;
		}catch(Exception e){
		}

	}

}

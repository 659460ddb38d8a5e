package app.core.base.mini;

import app.core.res.ImageBank;
import app.scene.GameScene;

/**
 * The mini-game of transition variant 0: its own image bank, kept while it runs.
 */
public final class MiniGame {
	private GameScene scene;
	private ImageBank images;

	public MiniGame(GameScene scene, String name, int count) {
		this.scene = scene;
		// Preload 0: nothing is read here, and images load on first get.
		this.images = new ImageBank(name, count, 0);
	}

	/** Detaches it from the scene */
	public void halt() {
		scene = null;
	}

	/**
	 * Frees the images and drops the bank; images is null afterwards, so nothing here may use it.
	 */
	public void unload() {
		images.release();
		images = null;
	}
}

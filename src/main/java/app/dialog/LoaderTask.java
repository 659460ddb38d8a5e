package app.dialog;

import app.scene.LoadingScreen;

/**
 * Runs one loading step off the frame loop, then reports it done.
 */
public final class LoaderTask implements Runnable {
	public void run() {
		// stopLoader runs only if runLoader returns without throwing.
		LoadingScreen.runLoader();
		LoadingScreen.stopLoader();
	}
}

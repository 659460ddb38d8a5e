package app.core.dialog;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.dialog.Display;

/**
 * One track of /sound/, played through a media API Player at the volume Display.soundGain.
 */
public final class SoundClip {
	public Player player;
	private String name;

	public SoundClip(String name) {
		this.name = name;
	}

	/** Readies the player; false when the track or the sound device cannot be had */
	public boolean open() {
		try {
			InputStream in = SoundClip.class.getResourceAsStream("/sound/" + name + ".wav");
			if (in == null) {
				return false;
			}
			player = Manager.createPlayer(in, "audio/x-wav");
			// Realize and prefetch now so that start() later has its resources ready.
			player.realize();
			player.prefetch();
			// The level is read once here, so later changes to Display.soundGain do not reach an
			// opened player.
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(Display.soundGain);
			}
			return true;
		} catch (Throwable e) {
			// no sound device or an unreadable track: the game goes on silent
			close();
			return false;
		}
	}

	/**
	 * Needs a successful open(), since player is null otherwise. The loop count must be set while
	 * the player is not started.
	 */
	public void playOnce() throws Exception {
		player.setLoopCount(1);
		player.start();
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	public void close() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			// Clearing player makes a second close do nothing and lets open run again.
			player = null;
		}
	}
}

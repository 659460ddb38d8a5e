package app.core.dialog;

import app.scene.GameScreen;

/**
 * Stand-in for the client of the activation (billing) service, which cannot be had here. It
 * answers unpaid: every request it sends is refused, and the game is never activated.
 */
public final class Connector {
	public static boolean activated;
	public static boolean repeatActivation;
	private static String message = "免费体验已结束。激活正式版后可继续游戏。";
	private static StringBuffer request;

	public static String getMessage() {
		return message;
	}

	public static void connect() {
		request = new StringBuffer();
	}

	public static void addParam(String name, String value) {
		request.append(name).append('=').append(value).append('&');
	}

	/** The answer comes back on the activation screen a moment later: refused */
	public static void send() {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				message = "激活失败，未能完成付费。";
				GameScreen.requestState(120);
			}
		}.start();
	}
}

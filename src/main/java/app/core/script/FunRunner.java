package app.core.script;

import java.util.Hashtable;
import java.util.Vector;

import app.core.res.ImageBank;
import app.core.res.Resources;
import app.core.state.GameState;
import app.dialog.MessageBox;
import app.scene.GameScreen;

/**
 * Runs the scripts of the script bank. A script starts with a line "@id"; each line after it is
 * one command: the name of a GameScreen script method and its numbers (true/false or 1/0 for a
 * flag), or "set v n", "add v n" on GameState.vars, "if v n label" (jumps to the line ":label"
 * when vars[v] is n), "getSlotError v" (stores it in vars[v]) or "end". A command that waits for
 * the player or the scene (a dialog panel, a message, options, a key, a transition, the guide, a
 * fight, the shop) holds the script until reset(); one that opens a message box also goes on
 * once the box is closed.
 */
public final class FunRunner {
	private GameScreen host;
	private ImageBank bank;
	private Hashtable scripts = new Hashtable();
	private int funId = -1;
	private String[] code = new String[0];
	private int pc;
	/**
	 * waiting holds the script. boxWait also lets run() resume it by itself once the message box
	 * closes.
	 */
	private boolean waiting;
	private boolean boxWait;

	public FunRunner(GameScreen host, ImageBank bank) {
		this.host = host;
		this.bank = bank;
	}

	/** Reads the scripts of bank entry index */
	public void prepare(int index) {
		String text;
		try {
			text = new String(bank.read(index), "UTF-8");
		} catch (Exception e) {
			return;
		}
		Vector lines = null;
		// split trims lines and drops blank ones, so indentation and empty lines do not matter.
		Vector all = Resources.split(text, '\n');
		for (int i = 0; i < all.size(); i++) {
			String line = (String) all.elementAt(i);
			// A non-numeric id throws from here, and a repeated id replaces the earlier script.
			if (line.startsWith("@")) {
				lines = new Vector();
				scripts.put(new Integer(Integer.parseInt(line.substring(1))), lines);
			} else if (!line.startsWith("#") && lines != null) {
				lines.addElement(line);
			}
		}
	}

	public int getFunId() {
		return funId;
	}

	/** Points the runner at the start of script id; an unknown id has no commands */
	public void setFunId(int id) {
		funId = id;
		pc = 0;
		Vector lines = (Vector) scripts.get(new Integer(id));
		// The lines are copied, so the running script is a fixed array.
		code = new String[lines == null ? 0 : lines.size()];
		if (lines != null) {
			lines.copyInto(code);
		}
	}

	/** Ends the wait: the next run goes on after the waiting command */
	public void reset() {
		waiting = false;
		boxWait = false;
	}

	public void stop() {
		waiting = true;
		boxWait = false;
	}

	/** Runs commands until one waits or the script ends */
	public void run() {
		// A box-opening command resumes once the box is gone; every other wait needs reset().
		if (waiting && boxWait && !MessageBox.isVisible()) {
			reset();
		}
		// The loop also stops once host.funActive is false.
		while (!waiting && host.funActive) {
			// Running past the last line stops the script as end does.
			if (pc >= code.length) {
				host.stopFun();
				return;
			}
			// pc moves past the command before it runs, so a jump set by if is not overwritten.
			execute(code[pc++]);
		}
	}

	private void execute(String line) {
		Vector words = Resources.split(line, ' ');
		String name = (String) words.elementAt(0);
		int[] a = new int[words.size() - 1];
		for (int i = 0; i < a.length; i++) {
			String word = (String) words.elementAt(i + 1);
			// A word starting with : is a label and is given 0 so that parsing does not fail. Any
			// other word that is not a number throws.
			a[i] = word.equals("true") ? 1 : word.equals("false") ? 0 : word.startsWith(":") ? 0 : Integer.parseInt(word);
		}
		// Label lines do nothing when reached.
		if (name.startsWith(":")) {
			return;
		} else if (name.equals("end")) {
			host.stopFun();
		} else if (name.equals("set")) {
			GameState.vars[a[0]] = a[1];
		} else if (name.equals("add")) {
			GameState.vars[a[0]] += a[1];
		} else if (name.equals("if")) {
			if (GameState.vars[a[0]] == a[1]) {
				// The fourth word must equal the whole label line, and with repeated labels the
				// last one wins.
				for (int i = 0; i < code.length; i++) {
					if (code[i].equals(words.elementAt(3))) {
						pc = i + 1;
					}
				}
			}
		} else if (name.equals("getSlotError")) {
			GameState.vars[a[0]] = host.getSlotError();
		} else if (name.equals("startFun")) {
			host.startFun(a[0], true);
		} else if (name.equals("pauseFun")) {
			host.pauseFun();
		} else if (name.equals("loadText")) {
			host.loadText(a[0]);
		} else if (name.equals("showDialog")) {
			host.showDialog(a[0], a[1]);
			waiting = true;
		} else if (name.equals("showText")) {
			host.showText(a[0], a[1]);
			// These three open a message box, so run() resumes them on its own.
			waiting = boxWait = true;
		} else if (name.equals("showOptionsByIndex")) {
			GameScreen.showOptionsByIndex(a[0]);
			waiting = boxWait = true;
		} else if (name.equals("showOptions")) {
			host.showOptions(a);
			waiting = boxWait = true;
		} else if (name.equals("waitForKey")) {
			host.waitForKey(a[0]);
			waiting = true;
		} else if (name.equals("startGuide")) {
			host.startGuide(a[0]);
			waiting = true;
		} else if (name.equals("startBattle")) {
			host.startBattle(a[0], a[1]);
			waiting = true;
		} else if (name.equals("openShop")) {
			host.openShop(a[0]);
			waiting = true;
		} else if (name.equals("startShake")) {
			host.startShake();
			waiting = true;
		} else if (name.equals("startSlide")) {
			host.startSlide();
			waiting = true;
		} else if (name.equals("enterLevel")) {
			host.enterLevel(a[0], a[1], a[2], (byte) a[3]);
		} else if (name.equals("setSlot")) {
			host.setSlot(a[0], a[1], a[2], (byte) a[3]);
		} else if (name.equals("moveSlot")) {
			host.moveSlot(a[0], a[1], a[2], (byte) a[3], a[4]);
		} else if (name.equals("moveSlotTo")) {
			host.moveSlotTo(a[0], a[1], a[2], (byte) a[3], a[4], a[5], a[6]);
		} else if (name.equals("clearSlot")) {
			host.clearSlot(a[0]);
		} else if (name.equals("setSlotCount")) {
			host.setSlotCount(a[0], a[1]);
		} else if (name.equals("clearSlots")) {
			host.clearSlots(a[0], a[1]);
		} else if (name.equals("setSlotState")) {
			host.setSlotState(a[0], (byte) a[1]);
		} else if (name.equals("setGrowthStopped")) {
			host.setGrowthStopped(a[0] != 0);
		} else if (name.equals("setSlotEnabled")) {
			host.setSlotEnabled(a[0], a[1] != 0);
		} else if (name.equals("selectSlot")) {
			host.selectSlot(a[0]);
		} else if (name.equals("startStory")) {
			host.startStory(a[0]);
		} else if (name.equals("setSoundFlag")) {
			host.setSoundFlag(a[0]);
		} else if (name.equals("setFadeIn")) {
			host.setFadeIn(a[0] != 0);
		} else if (name.equals("setAgentVisible")) {
			host.setAgentVisible(a[0], a[1] != 0);
		} else if (name.equals("configureWorld")) {
			host.configureWorld(a[0] != 0, a[1], a[2]);
		} else if (name.equals("setAgentState")) {
			host.setAgentState(a[0], (byte) a[1]);
		} else if (name.equals("setFadeOut")) {
			host.setFadeOut(a[0] != 0);
		} else if (name.equals("queueState")) {
			host.queueState(a[0]);
		} else if (name.equals("showSceneMessage")) {
			host.showSceneMessage(a[0], a[1]);
		} else if (name.equals("setEncounters")) {
			GameScreen.setEncounters(a[0] != 0);
		} else if (name.equals("setSoundFlagValue")) {
			host.setSoundFlagValue(a[0] != 0);
		} else if (name.equals("setVolumeLevel")) {
			host.setVolumeLevel(a[0]);
		} else if (name.equals("setFlashVisible")) {
			host.setFlashVisible(a[0] != 0);
		} else if (name.equals("setBannerVisible")) {
			host.setBannerVisible(a[0] != 0);
		} else if (name.equals("setTitleImagesVisible")) {
			host.setTitleImagesVisible(a[0] != 0);
		} else if (name.equals("setItemCount")) {
			host.setItemCount(a[0], a[1]);
		} else if (name.equals("setItemPair")) {
			host.setItemPair(a[0], a[1]);
		} else if (name.equals("setItemSlot")) {
			host.setItemSlot(a[0], a[1]);
		} else if (name.equals("showMission")) {
			host.showMission(a[0] != 0);
		} else if (name.equals("setMenuTab")) {
			host.setMenuTab(a[0]);
		} else if (name.equals("clearWorldReady")) {
			GameScreen.clearWorldReady();
		} else if (name.equals("clearPaused")) {
			GameScreen.clearPaused();
		} else if (name.equals("startIntro")) {
			host.startIntro();
		}
	}
}

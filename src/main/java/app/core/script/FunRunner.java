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
 * when vars[v] is n), "getSlotValue v" (stores it in vars[v]) or "end". A command that waits for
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
		Vector all = Resources.split(text, '\n');
		for (int i = 0; i < all.size(); i++) {
			String line = (String) all.elementAt(i);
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
		if (waiting && boxWait && !MessageBox.isVisible()) {
			reset();
		}
		while (!waiting && host.funActive) {
			if (pc >= code.length) {
				host.stopFun();
				return;
			}
			execute(code[pc++]);
		}
	}

	private void execute(String line) {
		Vector words = Resources.split(line, ' ');
		String name = (String) words.elementAt(0);
		int[] a = new int[words.size() - 1];
		for (int i = 0; i < a.length; i++) {
			String word = (String) words.elementAt(i + 1);
			a[i] = word.equals("true") ? 1 : word.equals("false") ? 0 : word.startsWith(":") ? 0 : Integer.parseInt(word);
		}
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
				for (int i = 0; i < code.length; i++) {
					if (code[i].equals(words.elementAt(3))) {
						pc = i + 1;
					}
				}
			}
		} else if (name.equals("getSlotValue")) {
			GameState.vars[a[0]] = host.getSlotValue();
		} else if (name.equals("startFun")) {
			host.startFun(a[0], true);
		} else if (name.equals("pauseFun")) {
			host.pauseFun();
		} else if (name.equals("loadText")) {
			host.loadText(a[0]);
		} else if (name.equals("initMenu")) {
			host.initMenu(a[0], a[1]);
			waiting = true;
		} else if (name.equals("showText")) {
			host.showText(a[0], a[1]);
			waiting = boxWait = true;
		} else if (name.equals("showOptionsByIndex")) {
			GameScreen.showOptionsByIndex(a[0]);
			waiting = boxWait = true;
		} else if (name.equals("showOptions")) {
			host.showOptions(a);
			waiting = boxWait = true;
		} else if (name.equals("selectMode")) {
			host.selectMode(a[0]);
			waiting = true;
		} else if (name.equals("switchSubMenu")) {
			host.switchSubMenu(a[0]);
			waiting = true;
		} else if (name.equals("openInput")) {
			host.openInput(a[0], a[1]);
			waiting = true;
		} else if (name.equals("runFrame")) {
			host.runFrame(a[0]);
			waiting = true;
		} else if (name.equals("resetCounters")) {
			host.resetCounters();
			waiting = true;
		} else if (name.equals("requestEnd")) {
			host.requestEnd();
			waiting = true;
		} else if (name.equals("sendCommand")) {
			host.sendCommand(a[0], a[1], a[2], (byte) a[3]);
		} else if (name.equals("sendParam")) {
			host.sendParam(a[0], a[1], a[2], (byte) a[3]);
		} else if (name.equals("sendParamExt")) {
			host.sendParamExt(a[0], a[1], a[2], (byte) a[3], a[4]);
		} else if (name.equals("sendParamFull")) {
			host.sendParamFull(a[0], a[1], a[2], (byte) a[3], a[4], a[5], a[6]);
		} else if (name.equals("clearSlot")) {
			host.clearSlot(a[0]);
		} else if (name.equals("setSlotPair")) {
			host.setSlotPair(a[0], a[1]);
		} else if (name.equals("clearSlotPair")) {
			host.clearSlotPair(a[0], a[1]);
		} else if (name.equals("setSlotByte")) {
			host.setSlotByte(a[0], (byte) a[1]);
		} else if (name.equals("setSlotFlag")) {
			host.setSlotFlag(a[0] != 0);
		} else if (name.equals("setSlotToggle")) {
			host.setSlotToggle(a[0], a[1] != 0);
		} else if (name.equals("setSlotIndex")) {
			host.setSlotIndex(a[0]);
		} else if (name.equals("setSceneStep")) {
			host.setSceneStep(a[0]);
		} else if (name.equals("setSoundFlag")) {
			host.setSoundFlag(a[0]);
		} else if (name.equals("setSceneActive")) {
			host.setSceneActive(a[0] != 0);
		} else if (name.equals("setAgentVisible")) {
			host.setAgentVisible(a[0], a[1] != 0);
		} else if (name.equals("configureWorld")) {
			host.configureWorld(a[0] != 0, a[1], a[2]);
		} else if (name.equals("setAgentState")) {
			host.setAgentState(a[0], (byte) a[1]);
		} else if (name.equals("setSceneShown")) {
			host.setSceneShown(a[0] != 0);
		} else if (name.equals("setSceneMode")) {
			host.setSceneMode(a[0]);
		} else if (name.equals("setScenePair")) {
			host.setScenePair(a[0], a[1]);
		} else if (name.equals("setMemoryFlag")) {
			GameScreen.setMemoryFlag(a[0] != 0);
		} else if (name.equals("setSoundFlagValue")) {
			host.setSoundFlagValue(a[0] != 0);
		} else if (name.equals("setVolumeLevel")) {
			host.setVolumeLevel(a[0]);
		} else if (name.equals("setHintVisible")) {
			host.setHintVisible(a[0] != 0);
		} else if (name.equals("setCursorVisible")) {
			host.setCursorVisible(a[0] != 0);
		} else if (name.equals("setArrowVisible")) {
			host.setArrowVisible(a[0] != 0);
		} else if (name.equals("setItemValue")) {
			host.setItemValue(a[0], a[1]);
		} else if (name.equals("setItemPair")) {
			host.setItemPair(a[0], a[1]);
		} else if (name.equals("setItemSlot")) {
			host.setItemSlot(a[0], a[1]);
		} else if (name.equals("startSequence")) {
			host.startSequence(a[0] != 0);
		} else if (name.equals("setCursor")) {
			host.setCursor(a[0]);
		} else if (name.equals("clearWorldReady")) {
			GameScreen.clearWorldReady();
		} else if (name.equals("clearIntro")) {
			GameScreen.clearIntro();
		} else if (name.equals("startIntro")) {
			host.startIntro();
		}
	}
}

package app.scene;

import javax.microedition.midlet.MIDlet;

import app.dialog.Display;

/**
 * The MIDlet: it builds the canvas once, shows it and starts the loading screen.
 */
public final class STA extends MIDlet {
  public static STA instance;
  private Display canvas;

  protected void startApp() {
    // startApp runs again on resume after pauseApp. This keeps the one canvas and does not restart
    // the loading.
    if (canvas != null) {
      return;
    }
    instance = this;
    canvas = new Display(this);
    javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
    LoadingScreen.startLoad();
    canvas.start();
  }

  protected void pauseApp() {
    Display.pause();
  }

  protected void destroyApp(boolean unconditional) {
    GameScreen.pauseSound();
  }
}

package app.scene;

import app.core.res.ImageBank;
import app.dialog.Display;

/**
 * A sprite whose frames are the images of a bank, numbered from firstFrame on.
 */
public final class Figure {
  private ImageBank frames;
  private int firstFrame;
  private int frame;

  public Figure(ImageBank frames, int firstFrame) {
    this.frames = frames;
    this.firstFrame = firstFrame;
  }

  public void setFrame(int frame) {
    // Kept as a bank index: setFrame(firstFrame) shows image 0, as does a Figure before any
    // setFrame.
    this.frame = frame - firstFrame;
  }

  public int width() {
    return frames.get(frame).getWidth();
  }

  public int height() {
    return frames.get(frame).getHeight();
  }

  public void draw(int x, int y, int anchor, int transform) {
    Display.drawImageAt(frames.get(frame), x, y, anchor, transform);
  }
}

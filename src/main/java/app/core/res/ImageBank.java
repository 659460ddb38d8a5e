package app.core.res;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.core.gfx.StagePalette;
import app.scene.GameScreen;

/**
 * A numbered set of resources under one folder: image n is /name/n.png and data entry n is
 * /name/n.txt. Images are loaded on first use and kept until release.
 */
public final class ImageBank {
	private String name;
	private Image[] images;
	private byte[][] data;
	private int preload;
	private Hashtable tinted = new Hashtable();
	/** The image selected by the last get, getTinted or selectFrame */
	public Image current;

	public ImageBank(String name, int count, int preload) {
		this.name = name;
		this.images = new Image[count];
		this.data = new byte[count][];
		this.preload = preload;
	}

	/** Loads the first preload entries: the image where there is one, else the data */
	public void load() throws IOException {
		// An entry without a png keeps its bytes in data, and read then returns them.
		for (int i = 0; i < preload; i++) {
			InputStream in = ImageBank.class.getResourceAsStream("/" + name + "/" + i + ".png");
			if (in != null) {
				images[i] = Image.createImage(in);
				in.close();
			} else {
				data[i] = read(i);
			}
		}
	}

	public Image get(int index) {
		if (images[index] == null) {
			try {
				images[index] = Image.createImage("/" + name + "/" + index + ".png");
			} catch (IOException e) {
				// A missing image becomes an unchecked error that names its path.
				throw new RuntimeException("/" + name + "/" + index + ".png");
			}
		}
		current = images[index];
		return current;
	}

	/**
	 * Image index drawn with a tint: -1 as it is, 0 to 21 with the colours of
	 * GameScreen.stagePalettes[tint] swapped, 100 in grey.
	 */
	public Image getTinted(int index, byte tint) {
		if (tint < 0) {
			return get(index);
		}
		// tint is a byte, so it is below 1000 and each index and tint pair has its own key: index
		// 3 with tint 5 is 3005.
		Integer key = new Integer(index * 1000 + tint);
		current = (Image) tinted.get(key);
		if (current == null) {
			Image src = get(index);
			int[] rgb = new int[src.getWidth() * src.getHeight()];
			src.getRGB(rgb, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
			for (int i = 0; i < rgb.length; i++) {
				// Alpha is set aside and put back below, so transparent pixels stay transparent.
				int color = rgb[i] & 0xffffff;
				if (tint == 100) {
					// Weighted grey: white stays 255, and pure red (255, 0, 0) becomes 76.
					int grey = (((color >> 16) & 0xff) * 30 + ((color >> 8) & 0xff) * 59 + (color & 0xff) * 11) / 100;
					color = (grey << 16) | (grey << 8) | grey;
				} else {
					StagePalette palette = GameScreen.stagePalettes[tint];
					// The first matching colour wins.
					for (int j = 0; j < palette.from.length && j < palette.to.length; j++) {
						if (palette.from[j] == color) {
							color = palette.to[j];
							break;
						}
					}
				}
				rgb[i] = (rgb[i] & 0xff000000) | color;
			}
			current = Image.createRGBImage(rgb, src.getWidth(), src.getHeight(), true);
			tinted.put(key, current);
		}
		return current;
	}

	/** Selects frame (0 left half, 1 right half) of image index */
	public void selectFrame(int frame, byte index) {
		// A new image is made on every call and is not cached. An odd width drops the last column:
		// width 33 gives halves of 16.
		Image src = get(index);
		int w = src.getWidth() / 2;
		current = Image.createImage(src, frame * w, 0, w, src.getHeight(), 0);
	}

	/** Data entry index, read whole */
	public byte[] read(int index) throws IOException {
		// Only entries loaded by load() are cached; any other entry is read from the file again on
		// each call.
		if (data[index] != null) {
			return data[index];
		}
		InputStream in = ImageBank.class.getResourceAsStream("/" + name + "/" + index + ".txt");
		if (in == null) {
			throw new IOException("/" + name + "/" + index + ".txt");
		}
		byte[] bytes = new byte[0];
		byte[] buffer = new byte[1024];
		// Grows by copying once per chunk; an empty file gives an empty array.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			byte[] grown = new byte[bytes.length + n];
			System.arraycopy(bytes, 0, grown, 0, bytes.length);
			System.arraycopy(buffer, 0, grown, bytes.length, n);
			bytes = grown;
		}
		in.close();
		return bytes;
	}

	/** Frees every loaded image; they load again on the next get */
	public void release() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
			// Data kept by load() is dropped too, so read goes back to the file.
			data[i] = null;
		}
		tinted.clear();
		current = null;
	}
}

/*
 * Derives dialog height and page row count from the font height.
 */
package app.scene;

import app.dialog.Display;

public final class Layout {
    public static final int dialogHeight = (Display.fontHeight << 1) + 22;
    public static final int rowsPerPage = 108 / Display.fontHeight;
}

// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// drawing with a mirrored image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 1;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

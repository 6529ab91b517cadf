/*
 * Stand-in for the phone's extended graphics (com.nokia.mid.ui.DirectGraphics), which no package
 * registry serves: draws an image flipped and rotated, as the game's pointer frames need.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * manipulation is FLIP_HORIZONTAL and FLIP_VERTICAL added to a counter-clockwise rotation of
     * 0, 90, 180 or 270 degrees; the rotation is applied first, then the flips.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

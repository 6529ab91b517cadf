/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils, which no package registry serves: wraps a
 * MIDP 2 Graphics so that DirectGraphics.drawImage is done with Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    // MIDP transforms for a counter-clockwise rotation of 0, 90, 180 and 270 degrees, without and
    // with a horizontal flip after it.
    private static final int[] ROTATED = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
                // A vertical flip is a horizontal flip after a half turn.
                int quarter = ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90 + (vertical ? 2 : 0)) % 4;
                int transform = horizontal != vertical ? MIRRORED[quarter] : ROTATED[quarter];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}

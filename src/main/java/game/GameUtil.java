package game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static helpers for parsing text, loading images and drawing. The clipped sheet drawing
 * assumes a 176 by 208 screen, and it resets the clip to that size after each call.
 */
public final class GameUtil {
    public static final int parseInt(String text) {
        // Blank or all-space text gives 0. Any other text that is not a number throws
        // NumberFormatException from Integer.valueOf.
        return text.trim().length() == 0 ? 0 : Integer.valueOf(text.trim()).intValue();
    }

    /**
     * The image is loaded only when the one passed in is null, so a cached image is returned as it
     * is.
     */
    public static final Image getImageOrLoad(Image image, String path) {
        if(image == null) {
            image = loadImage(path);
        }

        return image;
    }

    public static final Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(";createImage(" + path + ")  ex=" + e);
        }

        return image;
    }

    // Draws the (srcX, srcY) cell of a sprite sheet at (x, y), then restores the full-screen clip.
    public static final void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        // Shifting the image left by srcX puts the wanted cell under the clip; frame 2 of a
        // 13-pixel strip draws the image 26 pixels left of x.
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    public static final void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
    }

    public static final String padLeft(String text, int length) {
        // Only leading zeros are added, and longer text comes back unchanged; "7" with length 3
        // gives "007".
        while(text.length() < length) {
            text = "0" + text;
        }

        return text;
    }
}

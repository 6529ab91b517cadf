package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that never finishes by itself and shows one of two 26-pixel frames, switched by advance
 * rather than by update.
 */
public final class ToggleSprite implements Sprite {
    private int posX;
    private int posY;
    private int frame;
    public Image image;

    public ToggleSprite(int posX, int posY, Image image) {
        this.posX = posX;
        this.posY = posY;
        this.image = image;
    }

    public final void draw(Graphics graphics) {
        GameUtil.drawImageClipped(graphics, this.image, this.posX, this.posY, this.frame * 26, 0, 26, 26);
    }

    public final boolean update() {
        return true;
    }

    // Steps between the two frames, wrapping around.
    public final void advance(int step) {
        // A step that goes below 0 lands on 1, and one that goes above 1 lands on 0. So steps of
        // +1 or -1 flip the frame, and larger steps still end on 0 or 1.
        this.frame += step;
        if (this.frame < 0) this.frame = 1;
        if (this.frame > 1) this.frame = 0;
    }
}

package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows cells of a 16-pixel strip, counting a timer down from 2. update returns true twice and
 * reports the sprite finished on the third call.
 */
public final class TimedSprite implements Sprite {
    private int posX;
    private int posY;
    private int timer;
    public Image image;

    public TimedSprite(int posX, int posY, Image image) {
        this.posX = posX;
        this.posY = posY;
        this.timer = 2;
        this.image = image;
    }

    public final boolean update() {
        --this.timer;
        return this.timer >= 0;
    }

    public final void draw(Graphics graphics) {
        // The timer picks the cell, so cells 2, 1 and 0 are shown as it counts down.
        GameUtil.drawImageClipped(graphics, this.image, this.posX, this.posY, this.timer * 16, 0, 16, 16);
    }
}

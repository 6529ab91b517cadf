/*
 * Drops one 13-pixel-square cell of a sprite sheet down the screen, faster on each update, until
 * it passes y 200.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AcceleratingSprite implements Sprite {
    private int posX;
    private int posY;
    private int frame;
    private int velocity;
    Image image;

    public AcceleratingSprite(int posX, int posY, int frame, Image image) {
        this.posX = posX;
        this.posY = posY;
        this.frame = frame;
        this.image = image;
        this.velocity = 6;
    }

    public final boolean update() {
        // The post-increment adds the old velocity first, so the drops are 6, 7, 8 and so on;
        // starting from y 0 the sprite sits at 6, 13 and then 21.
        this.posY += this.velocity++;
        return this.posY <= 200;
    }

    public final void draw(Graphics graphics) {
        GameUtil.drawImageClipped(graphics, this.image, this.posX, this.posY, this.frame * 13, 0, 13, 13);
    }
}

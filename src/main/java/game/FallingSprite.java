/*
 * A short-lived sprite that rises for a few updates and then slides sideways by 6 pixels each
 * update until its life runs out. Which of four shared images it draws is fixed by the frame value
 * given at construction.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FallingSprite implements Sprite {
    private int posX;
    private int posY;
    private int frame;
    int life = 20;
    private int riseSpeed;
    private int stepX;
    /**
     * This field is static, so each new instance replaces the images that every FallingSprite
     * draws with.
     */
    private static Image[] images;

    public FallingSprite(int posX, int posY, int frame, Image[] sprites) {
        this.posX = posX;
        this.posY = posY;
        this.frame = frame;
        this.riseSpeed = 2;
        images = sprites;
        // A start to the right of x 88 makes it move left, and any other start makes it move
        // right; for example x 100 gives steps of -6.
        if(this.posX > 88) {
            this.stepX = -6;
        } else {
            this.stepX = 6;
        }

    }

    /**
     * life starts at 20. The first two calls move up by riseSpeed and later calls move sideways.
     * This returns false on the 21st call, when life reaches -1.
     */
    public final boolean update() {
        --this.life;
        if(this.life > 17) {
            this.posY -= this.riseSpeed;
        } else {
            this.posX += this.stepX;
        }

        return this.life >= 0;
    }

    public final void draw(Graphics graphics) {
        // Frames below 3 draw nothing. Frames 3 to 7 use the first image, 8 to 15 the second, 16
        // to 19 the third, and 20 or more the fourth. Anchor 20 is TOP|LEFT.
        if(this.frame >= 3 && this.frame < 8) {
            graphics.drawImage(images[0], this.posX, this.posY, 20);
        } else if(this.frame >= 8 && this.frame < 16) {
            graphics.drawImage(images[1], this.posX, this.posY, 20);
        } else if(this.frame >= 16 && this.frame < 20) {
            graphics.drawImage(images[2], this.posX, this.posY, 20);
        } else {
            if(this.frame >= 20) {
                graphics.drawImage(images[3], this.posX, this.posY, 20);
            }

        }
    }
}

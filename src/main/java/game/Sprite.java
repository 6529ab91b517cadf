package game;

import javax.microedition.lcdui.Graphics;

/**
 * update advances one step and returns false once the sprite is finished; draw paints it.
 */
public interface Sprite {
    boolean update();

    void draw(Graphics graphics);
}

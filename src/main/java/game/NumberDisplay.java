package game;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps a running integer total and draws it in white, with the last digit at a fixed point.
 */
public final class NumberDisplay {
    private int posX;
    private int posY;
    private int value;

    public NumberDisplay(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    // Draws the value right-aligned at posX, one digit every 8 pixels.
    public final void draw(Graphics graphics) {
        int remaining = this.value;
        int digit = 0;
        graphics.setColor(255, 255, 255);

        // The do-while always draws at least one digit, so 0 shows as "0". For 345, the 5 is drawn
        // at posX, the 4 at posX-8 and the 3 at posX-16.
        do {
            graphics.drawString(String.valueOf(remaining % 10), this.posX - digit * 8, this.posY, 20);
            remaining /= 10;
            ++digit;
        } while(remaining > 0);

    }

    public final void add(int amount) {
        this.value += amount;
    }

    public final void setValue(int value) {
        this.value = value;
    }
}

package game;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a full-screen loading screen with a bar filled to a percentage from 0 to 100. It also
 * keeps a separate loaded flag, which callers set and read.
 */
public final class ProgressBar {
    private int posX;
    private int width;
    private int height;
    private int progress;
    private boolean loaded;

    public ProgressBar(int posX, int posY, int width, int height) {
        this.posX = posX;
        this.width = width;
        this.height = height;
    }

    public final void setProgress(int progress) {
        // A value outside 0 to 100 is ignored, and the previous progress stays.
        if(progress >= 0 && progress <= 100) {
            this.progress = progress;
        }

    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void markLoaded() {
        this.loaded = true;
    }

    public final void addProgress(int amount) {
        // Negative amounts are ignored and the sum is capped at 100, so addProgress never lowers
        // the bar.
        if(amount < 0) return;
        this.progress += amount;
        if(this.progress > 100) {
            this.progress = 100;
        }

    }

    public final void draw(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.setColor(0, 0, 220);
        graphics.drawString("Loading...", this.posX, 174, 20);
        graphics.drawRect(this.posX, 194, this.width, this.height);
        graphics.setColor(0, 0, 200);
        // The fill covers width minus 2 pixels scaled by the percentage; multiplying before
        // dividing keeps the precision. Width 100 at 50 percent fills 49 pixels.
        graphics.fillRect(this.posX + 1, 195, (this.width - 2) * this.progress / 100, this.height - 1);
    }
}

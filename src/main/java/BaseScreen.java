/*
 * Empty update, render and key hooks; screens override the ones they need.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
   void update() {
   }

   public void render(Graphics graphics) {
   }

   public void onKey(int keyCode) {
   }
}

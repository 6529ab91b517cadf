/*
 * Runs the frame loop on its own thread and sends each frame's key, update and paint to the
 * current BaseScreen. GameMenuScreen sets screen, keyCode, frameDelay and frameCounter directly to
 * switch views. Keys are not queued: keyPressed stores the code and keyReleased clears it, so a
 * held key reaches onKey on every frame.
 */
import com.nokia.mid.ui.FullCanvas;

import game.SoundManager;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   GameMIDlet midlet;
   /**
    * The active view. Each show method on a screen assigns it, and showLogo in the constructor
    * sets it before run can call update on it.
    */
   BaseScreen screen;
   HallPanel hall;
   GameMenuScreen menuView;
   GameScreen game;
   GameClient client;
   SoundManager sounds;
   Thread gameThread;
   Font font = Font.getFont(0, 0, 8);
   /**
    * The key held now, or -1000 once it is released; handleInput reads it on every frame.
    */
   public int keyCode = 0;
   public int frameCounter = 0;
   public int frameDelay;
   private boolean running;

   public GameCanvas(GameMIDlet midlet) {
      this.midlet = midlet;
      this.client = new GameClient();
      this.sounds = new SoundManager();
      this.hall = new HallPanel(this);
      this.menuView = new GameMenuScreen(this);
      this.game = new GameScreen(this);
      this.menuView.showLogo();
      this.gameThread = new Thread(this);
   }

   public final void start() {
      this.running = true;
      // After a pause the thread still runs; a thread that has ended cannot start again.
      if(!this.gameThread.isAlive()) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }
   }

   public final void stop() {
      this.running = false;
   }

   public final void run() {
      long delay = 0L;

      while(this.running) {
         this.tickFrame();
         long frameStart = System.currentTimeMillis();
         this.handleInput(this.keyCode);
         this.updateScreen();
         this.repaint();
         this.serviceRepaints();
         // sleep for the rest of the frame, or briefly if the frame ran long
         if((delay = System.currentTimeMillis() - frameStart) < this.frameDelay) {
            // With frameDelay 100 and 30 ms of work, the thread sleeps 70 ms; with 120 ms of work
            // it sleeps 5.
            delay = this.frameDelay - delay;
         } else {
            delay = 5L;
         }

         try {
            synchronized(this) {
               Thread.sleep(delay);
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   private final void tickFrame() {
      // Counts up to 10000 and then wraps: 9999 becomes 10000, and on the next tick 10000 becomes
      // 0.
      if(this.frameCounter < 10000) {
         ++this.frameCounter;
      } else {
         this.frameCounter = 0;
      }

   }

   final void updateScreen() {
      this.screen.update();
   }

   public final void handleInput(int keyCode) {
      this.screen.onKey(keyCode);
   }

   public final void keyPressed(int keyCode) {
      this.keyCode = keyCode;
   }

   public final void keyReleased(int keyCode) {
      this.keyCode = -1000;
   }

   /**
    * Turns a key code into a MIDP game action. The released marker -1000 passes through unchanged,
    * so it never matches an action.
    */
   public final int mapKey(int keyCode) {
      int action = -1000;
      if(keyCode != -1000) {
         action = this.getGameAction(keyCode);
      }

      return action;
   }

   public final void paint(Graphics graphics) {
      this.screen.render(graphics);
      // Draws the client's timer seconds in red over every screen, top-left at (120, 22).
      graphics.setColor(255, 0, 0);
      graphics.drawString("time=" + GameClient.timer.seconds, 120, 22, 0);
   }

   public final void resetAll() {
      this.menuView.releaseImages();
      this.hall.releaseImages();
   }

   public final void drawClippedImage(Graphics graphics, int x, int y, int frameWidth, Image image, int frame) {
      // Shows one frame of a horizontal strip. With frameWidth 16 and frame 3, the image is drawn
      // 48 pixels to the left, so its columns 48 to 63 fill the clip; the full-screen clip is then
      // restored.
      graphics.setClip(x, y, frameWidth, image.getHeight());
      graphics.drawImage(image, x - frame * frameWidth, y, 20);
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
   }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * startApp can run again after a pause, so engine.start() is called on every entry before the
 * canvas is made current.
 */
public class GameMIDlet extends MIDlet {

    GameCanvas engine;
    Display display = Display.getDisplay(this);

    public GameMIDlet() {
        engine = new GameCanvas(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        engine.start();
        display.setCurrent(engine);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean flag) throws MIDletStateChangeException {
    }

    public final void exitGame() {
        notifyDestroyed();
        engine.stop();
        try {
            engine.protocol.worker.notifyAll();
            engine.resetAll();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
        return;
    }
}

/*
 * Starts and stops the game. The constructor lets an optional application property override
 * GameClient.baseUrl before the canvas is built, and startApp starts that canvas and shows it.
 * exitGame reports destruction, stops the canvas, wakes threads waiting on the client worker, then
 * resets all state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

    GameCanvas engine;
    Display display = Display.getDisplay(this);

    public GameMIDlet() {
        // The game server's address comes from the JAD when it is set there.
        String serverUrl = getAppProperty("Game-Server-URL");
        if (serverUrl != null) {
            GameClient.baseUrl = serverUrl;
        }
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
            // notifyAll is legal only while holding the worker's monitor; outside this block it
            // would throw IllegalMonitorStateException.
            synchronized (engine.client.worker) {
                engine.client.worker.notifyAll();
            }
            engine.resetAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }
}

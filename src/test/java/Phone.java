import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone of one test JVM: MicroEmulator without a screen runs GameMIDlet against the game
 * server stand-in. The canvas thread is stopped after the start, and the tests make its frames
 * one at a time, as GameCanvas.run makes them.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    static GameServer server;
    static GameMIDlet midlet;
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        if (canvas == null) {
            server = GameServer.start(0);
            File jad = File.createTempFile("game", ".jad");
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: GameMIDlet, , GameMIDlet\nMIDlet-Name: GameMIDlet\nMIDlet-Vendor: Game\n"
                    + "MIDlet-Version: 1.0.4\nGame-Server-URL: http://127.0.0.1:" + server.port() + "\n");
            out.close();
            Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.engine;
            canvas.stop();
            canvas.gameThread.join();
        }
        return canvas;
    }

    static void frame() {
        canvas.frameCounter++;
        canvas.handleInput(canvas.keyCode);
        canvas.updateScreen();
        canvas.repaint();
        canvas.serviceRepaints();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** The key is held for one frame. */
    static void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    /** Makes frames, giving the network thread time between them, until the condition holds. */
    static boolean until(Callable<Boolean> condition, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
            frame();
        }
        return condition.call();
    }

    /** A board in the levels' form: a string a row from the top, two characters a cell. */
    static int[][][] board(String... rows) {
        int[][][] grid = new int[12][][];
        for (int row = 0; row < 12; row++) {
            grid[row] = new int[8 - row % 2][];
            for (int col = 0; col < grid[row].length; col++) {
                String cells = row < rows.length ? rows[row] : "";
                grid[row][col] = new int[]{-1, -1};
                for (int i = 0; i < 2 && col * 2 + i < cells.length(); i++) {
                    char c = cells.charAt(col * 2 + i);
                    grid[row][col][i] = c == '.' ? -1 : c - '0';
                }
            }
        }
        return grid;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

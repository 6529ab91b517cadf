import java.util.Vector;

/**
 * Game client controller. Manages the command queue,
 * background thread for network communication, and initialization.
 */
public final class GameClient implements Runnable {

    public static String baseUrl = "http://203.0.113.1";
    public Thread worker;
    private boolean running = true;
    static MessageParser responseHandler;
    static String sessionKey;
    private byte currentCommand = -1;
    private ServerRequest request;
    static ElapsedTimer timer;

    public GameClient() {
        responseHandler = new MessageParser();
        GameState.commandQueue = new Vector();
        request = ServerRequest.getInstance();
        timer = new ElapsedTimer();
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Clears the command queue. Called when a request fails
     * after all retry attempts are exhausted.
     */
    public static final void clearQueue() {
        if (GameState.commandQueue == null) {
            return;
        }
        GameState.commandQueue.removeAllElements();
    }

    /**
     * Enqueue a command for later processing on the background thread.
     * Queue priority rules:
     * - Type 11: replaces the queue head unless the queue is empty or the head is type 16/15, otherwise appended
     * - Type 15/16/12: always replaces entire queue
     * - Other types: appended while the queue holds fewer than 3 entries
     */
    public static final synchronized void enqueueCommand(byte type) {
        if (GameState.commandQueue == null) {
            GameState.commandQueue = new Vector();
        }

        if (type == 11) {
            byte queuedType = -1;

            if (GameState.commandQueue.size() != 0) {
                queuedType = (byte) Integer.parseInt((String) GameState.commandQueue.elementAt(0));
            }

            // Replace the head unless it is a lose (16) or win (15) request
            if (GameState.commandQueue.size() >= 1 && queuedType != 16 && queuedType != 15) {
                GameState.commandQueue.removeElementAt(0);
                GameState.commandQueue.insertElementAt(String.valueOf(11), 0);
            } else {
                GameState.commandQueue.addElement(String.valueOf(type));
            }
        } else if (type == 15 || type == 16 || type == 12) {
            // Flush entire queue
            GameState.commandQueue.removeAllElements();
            GameState.commandQueue.addElement(String.valueOf(type));
        } else if (GameState.commandQueue.size() < 3) {
            GameState.commandQueue.addElement(String.valueOf(type));
        }
    }

    /**
     * Background thread main loop. Dequeues commands from
     * GameState.commandQueue and processes them via ServerRequest.
     * Waits for new commands when the queue is empty.
     */
    public final void run() {
        while (running) {
            while (GameState.commandQueue.size() == 0) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // ignored
                }
            }

            // Taken under enqueueCommand's lock, so a type 11 that replaces the head is not lost.
            synchronized (GameClient.class) {
                currentCommand = (byte) Integer.parseInt((String) GameState.commandQueue.firstElement());
                GameState.commandQueue.removeElementAt(0);
            }
            request.sendRequest(currentCommand);
        }
    }

    /**
     * Left-pads an integer to a given width with zeros.
     */
    static final String padLeft(int value, int width) {
        String result = null;

        for (result = String.valueOf(value); result.length() < width; result = new StringBuffer().append("0").append(result).toString()) {
        }

        return result;
    }
}

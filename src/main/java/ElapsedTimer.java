/**
 * Background thread that counts elapsed seconds while counting is enabled.
 */
public final class ElapsedTimer implements Runnable {

    private boolean counting;
    private boolean alive;
    public int seconds;
    private Thread thread;

    public ElapsedTimer() {
        counting = false;
        alive = true;
        seconds = 0;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Timer loop. Sleeps in 30ms increments when idle,
     * increments second counter at 1-second intervals when active.
     */
    public final void run() {
        while (alive) {
            // Idle sleep
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }

            // Active counting
            while (counting) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                if (counting) {
                    seconds++;
                }
            }
        }
    }

    /**
     * Starts the elapsed time counter.
     */
    public final void startCounting() {
        seconds = 0;
        counting = true;
    }

    /**
     * Stops the elapsed time counter.
     */
    public final void stopCounting() {
        counting = false;
    }
}

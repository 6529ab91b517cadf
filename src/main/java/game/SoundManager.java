package game;

import com.nokia.mid.sound.Sound;

/**
 * Loads fourteen WAV effects and plays them one at a time on a background thread. The static queue
 * methods only store an index in a shared volatile slot. The thread checks that slot every 20 ms
 * and plays the stored sound once no sound is still playing. A queue call made before playback
 * starts replaces the earlier request, so only the latest one is heard. Nothing plays until the
 * constructor has filled the static array and started the thread.
 */
public final class SoundManager implements Runnable {
    /**
     * This field is static, so a new SoundManager replaces the array that the static methods read.
     */
    private static SoundEffect[] sounds;
    /**
     * A value of -1 means nothing is queued. The slot is written by callers of the queue methods
     * and read by the player thread.
     */
    private static volatile int pendingSound = -1;
    /**
     * run checks this after each pass and leaves its loop once it is false.
     */
    private boolean running;

    public final void run() {
        while (true) {
            try {
                // Plays only when every sound has stopped, so effects never overlap. The slot
                // is cleared before play is called, so a sound queued meanwhile waits its turn.
                if (pendingSound >= 0 && allSoundsStopped()) {
                    int sound = pendingSound;
                    pendingSound = -1;
                    sounds[sound].play(1);
                }
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!this.running) break;
        }
    }

    public SoundManager() {
        // The array indices are fixed: the queue methods and allSoundsStopped rely on these 14
        // positions.
        sounds = new SoundEffect[14];
        sounds[0] = new SoundEffect("/wav/go.wav", 8706, 1);
        sounds[1] = new SoundEffect("/wav/clear.wav", 26498, 1);
        sounds[2] = new SoundEffect("/wav/lose.wav", 14146, 1);
        sounds[3] = new SoundEffect("/wav/fall.wav", 8818, 1);
        sounds[4] = new SoundEffect("/wav/hit.wav", 6872, 1);
        sounds[5] = new SoundEffect("/wav/light.wav", 8082, 1);
        sounds[6] = new SoundEffect("/wav/bonus.wav", 11632, 1);
        sounds[7] = new SoundEffect("/wav/ben.wav", 2624, 1);
        sounds[8] = new SoundEffect("/wav/happy.wav", 19394, 1);
        sounds[9] = new SoundEffect("/wav/bounce.wav", 1706, 1);
        sounds[10] = new SoundEffect("/wav/breake.wav", 2026, 1);
        sounds[11] = new SoundEffect("/wav/twoball.wav", 1196, 1);
        sounds[12] = new SoundEffect("/wav/shoot.wav", 1992, 1);
        sounds[13] = new SoundEffect("/wav/menu.wav", 1490, 1);
        running = true;
        new Thread(this).start();
    }

    // True when every sound reports that it has stopped.
    static final boolean allSoundsStopped() {
        boolean allStopped = true;
        int i = 0;

        while (true) {
            if (i >= 14) {
                break;
            } else if (sounds[i].getPlayState() != Sound.SOUND_STOPPED) {
                allStopped = false;
                break;
            } else {
                ++i;
            }
        }

        return allStopped;
    }

    public static final void queueGo() {
        pendingSound = 0;
    }

    public static final void queueClear() {
        pendingSound = 1;
    }

    public static final void queueBounce() {
        pendingSound = 9;
    }

    public static final void queueBreak() {
        pendingSound = 10;
    }

    public static final void queueTwoBall() {
        pendingSound = 11;
    }

    public static final void queueShoot() {
        pendingSound = 12;
    }
}

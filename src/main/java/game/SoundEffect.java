package game;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundEffect {
    /**
     * This is static, so one switch mutes every effect.
     */
    static boolean enabled = true;
    Sound sound;

    /**
     * size is the buffer length and should cover the whole resource.
     */
    public SoundEffect(String path, int size, int unused) {
        InputStream stream = this.getClass().getResourceAsStream(path);
        byte[] data = new byte[size];

        try {
            // A failed read is only logged, and the Sound is still built from the buffer as it
            // stands. A read may return less than asked, so it goes on to the end.
            int read = 0, count;
            while (read < data.length && (count = stream.read(data, read, data.length - read)) > 0) {
                read += count;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sound = new Sound(data, Sound.FORMAT_WAV);
    }

    public final void play(int loops) {
        if (!enabled) return;
        try {
            this.sound.play(loops);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final int getPlayState() {
        return this.sound.getState();
    }
}

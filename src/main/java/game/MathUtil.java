package game;

/**
 * Whole-degree sine and cosine scaled by 2^14 (16384 is 1.0), from a table of the first quadrant.
 */
public final class MathUtil {
    // SINES[d] is sin(d degrees) * 16384, rounded, for d = 0..90.
    private static final int[] SINES = {
            0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563,
            2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334,
            5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943,
            8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311,
            10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365,
            12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044,
            14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296,
            15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083,
            16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382,
            16384};

    /**
     * Any whole number of degrees: it is first brought into 0..359.
     */
    public static final int sin(int degrees) {
        degrees = (degrees % 360 + 360) % 360;
        if (degrees <= 90) {
            return SINES[degrees];
        } else if (degrees <= 180) {
            return SINES[180 - degrees];
        } else if (degrees <= 270) {
            return -SINES[degrees - 180];
        }
        return -SINES[360 - degrees];
    }

    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }
}

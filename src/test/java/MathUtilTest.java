import static org.junit.Assert.assertEquals;

import game.MathUtil;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void tableGivesTheValuesTheGameRestsOn() {
        assertEquals(8192, MathUtil.sin(30));
        assertEquals(0, MathUtil.cos(90));
        assertEquals(16384, MathUtil.sin(90));
        assertEquals(-16384, MathUtil.cos(180));
        assertEquals(MathUtil.sin(40), MathUtil.sin(140));
        assertEquals(-MathUtil.cos(40), MathUtil.cos(140));
        // Row heights of the big and small boards.
        assertEquals(11, 13 * MathUtil.cos(30) >> 14);
        assertEquals(6, 8 * MathUtil.cos(30) >> 14);
        // A shot at 90 degrees goes straight up, 18 pixels a frame.
        assertEquals(0, (8192 + 18 * MathUtil.cos(90)) >> 14);
        assertEquals(18, (8192 + 18 * MathUtil.sin(90)) >> 14);
        assertEquals(5, MathUtil.abs(-5));
        assertEquals(5, MathUtil.abs(5));
    }
}

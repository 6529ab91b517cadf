/*
 * Loads each of 48 levels and checks the board's shape, the colour and item ranges of every cell,
 * that each level holds a ball, and that editing one load leaves the next untouched. Across all
 * levels, every item from 2 to 8 must appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.LevelLoader;

import org.junit.Test;

public class LevelLoaderTest {

    @Test
    public void everyLevelIsAFreshBoardOfTwelveRowsWithEveryItemSomewhere() {
        // Indexed by item number, so entries 0 and 1 stay unused.
        boolean[] items = new boolean[9];
        for (int level = 0; level < 48; level++) {
            int[][][] grid = LevelLoader.load(level);
            assertEquals(12, grid.length);
            int balls = 0;
            for (int row = 0; row < grid.length; row++) {
                assertEquals(row % 2 == 0 ? 8 : 7, grid[row].length);
                for (int col = 0; col < grid[row].length; col++) {
                    int colour = grid[row][col][0], item = grid[row][col][1];
                    assertTrue(colour == -1 || colour >= 1 && colour <= 8);
                    assertTrue(item == -1 || item >= 2 && item <= 8 && colour > 0);
                    if (colour > 0) {
                        balls++;
                    }
                    if (item > 0) {
                        items[item] = true;
                    }
                }
            }
            assertTrue("level " + level, balls > 0);
            int first = grid[0][0][0];
            // A write to the returned board must not reach the next load, so each call builds new
            // arrays.
            grid[0][0][0] = 0;
            assertEquals(first, LevelLoader.load(level)[0][0][0]);
        }
        for (int item = 2; item <= 8; item++) {
            assertTrue("item " + item, items[item]);
        }
    }
}

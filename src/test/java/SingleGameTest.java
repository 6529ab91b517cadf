/*
 * Plays the single game on the shared Phone. Before each test the main menu's first entry is
 * chosen, the screen code goes to 10 and then 11, and the canvas shows the GameScreen. Tests then
 * set the screen's private fields by reflection (board, next colour, item slots, flags), press
 * keys or call private methods, and read the board, score and flags back. Boards come from
 * Phone.board, one string per row from the top with two characters per cell. A landing is awaited
 * by making frames until ballFlying is false.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.LevelLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 to 10: the single game as a user plays it from the main menu. */
public class SingleGameTest {

    /**
     * The canvas's one GameScreen, reused by every test, so a field one test sets carries into the
     * next unless it is reset.
     */
    static GameScreen game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        game = Phone.canvas.game;
    }

    /** From the main menu, the first entry loads level 1. */
    @Before
    public void startSingleGame() throws Exception {
        Phone.canvas.menuView.showMainMenu();
        Phone.press(Phone.FIRE);
        assertEquals(10, GameState.screenCode);
        // Up to 20 frames are allowed for code 10 to give way to the game's code 11.
        assertTrue(Phone.until(() -> GameState.screenCode == 11, 20));
        assertEquals(game, Phone.canvas.screen);
    }

    /**
     * Sets entry 0 of nextColors, the colour that the following FIRE press shoots.
     */
    static void shotColour(int colour) throws Exception {
        ((int[]) Phone.get(game, "nextColors"))[0] = colour;
    }

    static int[][][] grid() throws Exception {
        return (int[][][]) Phone.get(game, "grid");
    }

    static int score() throws Exception {
        // The score sits in the value field of the scoreBoard object, so two reflective reads are
        // needed.
        return (Integer) Phone.get(Phone.get(game, "scoreBoard"), "value");
    }

    static void shootAndLand() throws Exception {
        Phone.press(Phone.FIRE);
        // One FIRE press must launch the ball at once; land then allows up to 40 frames for it to
        // come to rest.
        assertTrue((Boolean) Phone.get(game, "ballFlying"));
        land();
    }

    static void land() throws Exception {
        assertTrue(Phone.until(() -> !(Boolean) Phone.get(game, "ballFlying"), 40));
    }

    @Test
    public void playingLoadsAimsShootsAndClearsAGroup() throws Exception {
        // The menu's first level is LevelLoader's level 0.
        assertTrue(java.util.Arrays.deepEquals(LevelLoader.load(0), grid()));
        Phone.press(Phone.RIGHT);
        assertEquals(86, Phone.get(game, "aimAngle"));
        Phone.press(52);
        // Key code 52 moves the aim from 86 to 90, straight up, before the shot.
        assertEquals(90, Phone.get(game, "aimAngle"));
        // Row 0 holds colour 2 at columns 0 and 7 and colour 1 at columns 3 and 4; a straight shot
        // from below meets the two balls of colour 1.
        Phone.set(game, "grid", Phone.board("2.....1.1.....2."));
        shotColour(1);
        shootAndLand();
        // The shot sticks below the two balls it hit, and the three clear: 3*(3-2)*30.
        assertEquals(-1, grid()[0][3][0]);
        assertEquals(-1, grid()[1][3][0]);
        assertEquals(90, score());
        // A ball of another colour stays.
        assertEquals(2, grid()[0][0][0]);
    }

    @Test
    public void itemsFillTheSlotsAndAreUsedFromTheSelectedOne() throws Exception {
        // Columns 3 and 4 hold balls of colour 1 carrying items 4 and 2; once they clear, item 4
        // is expected in slot 0 and item 2 in slot 1.
        Phone.set(game, "grid", Phone.board("2.....1412....2."));
        shotColour(1);
        shootAndLand();
        byte[] slots = (byte[]) Phone.get(game, "slotItems");
        assertEquals(4, slots[0]);
        assertEquals(2, slots[1]);
        // Key 42 moves the selected slot on by one, and key 51 uses the item in it.
        Phone.press(42);
        assertEquals((byte) 1, Phone.get(game, "selectedSlot"));
        // Item 2 takes the bottom row away.
        Phone.press(51);
        assertEquals(-1, grid()[0][0][0]);
        // A used slot is emptied to -1.
        assertEquals(-1, slots[1]);
        for (int i = 0; i < 7; i++) {
            // Seven more steps from slot 1 wrap round to slot 0, so there are eight slots.
            Phone.press(42);
        }
        assertEquals((byte) 0, Phone.get(game, "selectedSlot"));
        // Item 4 adds a row below the lowest balls.
        Phone.press(51);
        assertTrue(grid()[0][0][0] >= 0);
        assertEquals(-1, slots[0]);
    }

    @Test
    public void pauseResumesOrQuitsToTheMenu() throws Exception {
        // BACK pauses the game; while it is paused, LEFT and RIGHT move the pause menu and leave
        // the aim alone.
        Phone.press(Phone.BACK);
        assertTrue((Boolean) Phone.get(game, "paused"));
        int aim = (Integer) Phone.get(game, "aimAngle");
        Phone.press(Phone.RIGHT);
        assertEquals((byte) 1, Phone.get(game, "menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals((byte) 0, Phone.get(game, "menuIndex"));
        assertEquals(aim, Phone.get(game, "aimAngle"));
        Phone.press(Phone.OK);
        assertFalse((Boolean) Phone.get(game, "paused"));
        Phone.press(Phone.BACK);
        Phone.press(Phone.RIGHT);
        // Entry 1 of the pause menu quits to the main menu, screen 1.
        Phone.press(Phone.OK);
        assertEquals(1, GameState.screenCode);
        // Reset because the shared screen would otherwise carry this menuIndex into the next test.
        Phone.set(game, "menuIndex", (byte) 0);
    }

    @Test
    public void clearedBoardPaysTheBonusAndGoesOnToTheNextLevel() throws Exception {
        // Only the colour 1 balls at columns 3 and 4 of row 0 remain, so clearing them with the
        // shot empties the board.
        Phone.set(game, "grid", Phone.board("......1.1."));
        shotColour(1);
        shootAndLand();
        Phone.frame();
        assertTrue((Boolean) Phone.get(game, "levelClear"));
        // After 100 frames the level has gone from 0 to 1 and the board is LevelLoader's level 1;
        // 30 frames later the shooter is ready again.
        Phone.frames(100);
        assertEquals((byte) 1, Phone.get(game, "level"));
        assertTrue(java.util.Arrays.deepEquals(LevelLoader.load(1), grid()));
        // The bonus lifts the score above the 90 that a three-ball clear pays.
        assertTrue(score() > 90);
        Phone.frames(30);
        assertFalse((Boolean) Phone.get(game, "levelClear"));
        assertTrue((Boolean) Phone.get(game, "canShoot"));
    }

    @Test
    public void boardAtTheBottomEndsTheGame() throws Exception {
        // A ball on the last row, 11, ends the game within three frames and brings back the main
        // menu.
        Phone.set(game, "grid", Phone.board("1.", "", "", "", "", "", "", "", "", "", "", "2."));
        Phone.frames(3);
        assertEquals(1, GameState.screenCode);
    }

    @Test
    public void effectsReachTheSoundDevice() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The sound device reports by printing, so System.out is swapped for a buffer and restored
        // in finally for the tests that follow.
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.press(Phone.FIRE);
            Phone.frame();
            Thread.sleep(200);
            assertTrue(printed.toString(), printed.toString().contains("Sound.play: 1992 bytes, loops 1"));
        } finally {
            System.setOut(out);
        }
    }

    // The rules the jobs rest on.

    @Test
    public void twoOfAColourStayAndKeepTheirColour() throws Exception {
        // Only column 3 holds colour 1, so the shot makes a group of two; that is too few to
        // clear, and it scores nothing.
        Phone.set(game, "grid", Phone.board("2.....1.......2."));
        shotColour(1);
        shootAndLand();
        assertEquals(1, grid()[0][3][0]);
        assertEquals(1, grid()[1][3][0]);
        assertEquals(0, score());
    }

    @Test
    public void floodFillFollowsTheHexNeighbours() throws Exception {
        // Odd row 1, column 1 touches columns 1 and 2 of rows 0 and 2, not column 0.
        Phone.set(game, "grid", Phone.board("1...1.", "..1.", "1...1."));
        Phone.set(game, "comboCount", (byte) 0);
        // Each reached ball is marked by adding 10000 to its colour, so 1 becomes 10001, and is
        // counted in comboCount; (0, 0) and (2, 0) are not reached.
        Phone.call(game, "floodFill", 1, 1, 1);
        assertEquals((byte) 3, Phone.get(game, "comboCount"));
        assertEquals(1, grid()[0][0][0]);
        assertEquals(10001, grid()[2][2][0]);
        // clearMarks takes the 10000 off again.
        Phone.call(game, "clearMarks");
        assertEquals(1, grid()[2][2][0]);
    }

    @Test
    public void ballsCutLooseFallAndScoreWithABonus() throws Exception {
        Phone.set(game, "grid", Phone.board("5.....1.", "5.....2.", "......3.", "......4."));
        // The mark on (0, 3) leaves rows 1 to 3 of column 3 joined to row 0 only through a marked
        // cell, so they go with it; column 0 keeps its link to row 0.
        grid()[0][3][0] += 10000;
        Phone.call(game, "spawnSprites");
        for (int row = 0; row < 4; row++) {
            assertEquals(-1, grid()[row][3][0]);
        }
        assertEquals(5, grid()[0][0][0]);
        assertEquals(5, grid()[1][0][0]);
        // Three dropped: 3*3*40 and the 500 bonus, with its falling sprite.
        assertEquals(860, score());
        boolean bonusSprite = false;
        for (Object sprite : (Object[]) Phone.get(game, "sprites")) {
            // The bonus appears as a game.FallingSprite among the sprites.
            bonusSprite |= sprite instanceof game.FallingSprite;
        }
        assertTrue(bonusSprite);
    }

    @Test
    public void hitBallLandsBesideAboveOrBelowOnTheSideItReached() throws Exception {
        // Cell (2, 3) is at x 42, y 27; within 3 px of its y the ball goes beside it.
        int[][] cases = {{45, 32, 3, 3}, {40, 32, 3, 2}, {40, 27, 2, 2}, {45, 27, 2, 4}, {45, 22, 1, 3}, {40, 22, 1, 2}};
        // Each case is ballX, ballY, and the row and column where a colour 2 ball hitting (2, 3)
        // should land. Row 3 is below, row 2 is beside, row 1 is above, and x below or above 42
        // picks the left or right cell.
        for (int[] hit : cases) {
            Phone.set(game, "grid", Phone.board("", "", "......1."));
            Phone.set(game, "ballX", (byte) hit[0]);
            Phone.set(game, "ballY", hit[1]);
            // Called for the hit at (2, 3) with colour 2; it must report that the ball was placed.
            assertTrue((Boolean) Phone.call(game, "tryPlaceBall", 2, 3, 2));
            // The % 10000 drops any mark the placement left behind.
            assertEquals(2, grid()[hit[2]][hit[3]][0] % 10000);
        }
        // A taken cell is refused, so the next nearest hit is tried.
        Phone.set(game, "grid", Phone.board("", "", "......1.", "......1."));
        Phone.set(game, "ballX", (byte) 45);
        Phone.set(game, "ballY", 32);
        assertFalse((Boolean) Phone.call(game, "tryPlaceBall", 2, 3, 2));
    }

    @Test
    public void aBallLandsBesideBallsAndNotBesideEmptyCells() throws Exception {
        // Rising beside (2, 6) and (2, 7), the ball touches no free cell next to them until it
        // is above (2, 7); the empty row 3 below is no hit on the way.
        Phone.set(game, "grid", Phone.board("", "", "............2.3."));
        // The ball is put in flight by hand, with dx 0, dy 1 and colour 4.
        Phone.set(game, "ballX", (byte) 90);
        Phone.set(game, "ballY", 28);
        Phone.set(game, "ballDx", (byte) 0);
        Phone.set(game, "ballDy", (byte) 1);
        Phone.set(game, "currentColor", 4);
        Phone.set(game, "ballFlying", true);
        land();
        assertEquals(-1, grid()[2][1][0]);
        // The ball comes to rest at (1, 6), above (2, 7).
        assertEquals(4, grid()[1][6][0]);
    }

    @Test
    public void fifthShotDescendsAndTheLowerLimitEndsTheGame() throws Exception {
        // With shotCount at 4, one more shot lowers the board: topLimit becomes 16, maxRow becomes
        // 10, and the count restarts at 0. Colour 3 clears nothing here.
        Phone.set(game, "grid", Phone.board("2.....1.......2."));
        Phone.set(game, "shotCount", (byte) 4);
        shotColour(3);
        shootAndLand();
        assertEquals((byte) 16, Phone.get(game, "topLimit"));
        assertEquals((byte) 10, Phone.get(game, "maxRow"));
        assertEquals((byte) 0, Phone.get(game, "shotCount"));
        // With maxRow at 10, a ball on row 10 now ends the game within three frames.
        grid()[10][0][0] = 2;
        Phone.frames(3);
        assertEquals(1, GameState.screenCode);
    }

    @Test
    public void idleBoardWarnsThenFiresByItself() throws Exception {
        // After 101 idle frames a warning image is set but no ball flies yet; 80 frames later the
        // ball has been fired without any key.
        Phone.frames(101);
        assertFalse((Boolean) Phone.get(game, "ballFlying"));
        assertTrue(((Object[]) Phone.get(game, "warnImages"))[0] != null);
        Phone.frames(80);
        assertTrue((Boolean) Phone.get(game, "ballFlying"));
    }

    @Test
    public void eachItemDoesItsOwnWork() throws Exception {
        // Expected change in the ball count for items 2 to 5, indexed by item: 2 and 3 remove 7
        // and 14 balls, 4 and 5 add 7 and 14. Items 6 to 8 are checked by their flags.
        int[] change = {0, 0, -7, -14, 7, 14};
        for (int item = 2; item <= 8; item++) {
            // Each item starts from a fresh four-row board of colours 1 to 4.
            Phone.set(game, "grid", Phone.board("1.2.3.4.1.2.3.4.", "4.3.2.1.4.3.2.", "1.2.3.4.1.2.3.4.", "4.3.2.1.4.3.2."));
            int before = balls();
            ((byte[]) Phone.get(game, "slotItems"))[7] = (byte) item;
            // Slot 7 is the last of the eight slots.
            Phone.set(game, "selectedSlot", (byte) 7);
            Phone.press(51);
            if (item <= 5) {
                assertEquals("item " + item, before + change[item], balls());
            }
        }
        // 6 locked the aim and 7 froze the previews; 8 ends both.
        assertTrue((Boolean) Phone.get(game, "bonusActive"));
        assertFalse((Boolean) Phone.get(game, "lockOn"));
        assertFalse((Boolean) Phone.get(game, "freezeOn"));
        Phone.set(game, "bonusActive", false);
        ((byte[]) Phone.get(game, "slotItems"))[0] = 6;
        ((byte[]) Phone.get(game, "slotItems"))[1] = 7;
        Phone.set(game, "selectedSlot", (byte) 0);
        // Item 6 is used from slot 0, key 42 moves to slot 1, and item 7 is used there.
        Phone.press(51);
        Phone.press(42);
        Phone.press(51);
        assertTrue((Boolean) Phone.get(game, "freezeOn"));
        int aim = (Integer) Phone.get(game, "aimAngle");
        // With the aim locked, RIGHT leaves aimAngle unchanged.
        Phone.press(Phone.RIGHT);
        assertEquals(aim, Phone.get(game, "aimAngle"));
    }

    @Test
    public void rowItemsTakeEachColumnsOwnLowestBall() throws Exception {
        // Column 0 is empty, column 1 holds one ball, column 2 has a gap above its lowest two.
        Phone.set(game, "grid", Phone.board("..1.2.", "", "....3.", "....4."));
        ((byte[]) Phone.get(game, "slotItems"))[0] = 2;
        Phone.press(51);
        // Only (0, 1) and (3, 2) are removed: each column loses just its own lowest ball.
        assertEquals(-1, grid()[0][1][0]);
        assertEquals(2, grid()[0][2][0]);
        assertEquals(3, grid()[2][2][0]);
        assertEquals(-1, grid()[3][2][0]);
        // Two rows added below a ball on row 10: the one that would fall off the board is left out.
        String[] column = new String[11];
        java.util.Arrays.fill(column, "1.");
        Phone.set(game, "grid", Phone.board(column));
        ((byte[]) Phone.get(game, "slotItems"))[0] = 5;
        Phone.press(51);
        // Rows 0 to 10 hold a ball in column 0, so only one of item 5's two new rows fits, on row
        // 11.
        assertTrue(grid()[11][0][0] >= 0);
    }

    /**
     * Counts every cell whose colour is 0 or more, whatever item it carries.
     */
    static int balls() throws Exception {
        int count = 0;
        for (int[][] row : grid()) {
            for (int[] cell : row) {
                count += cell[0] >= 0 ? 1 : 0;
            }
        }
        return count;
    }
}

/*
 * Drives the menu screens with single frames from Phone. The class setup presses FIRE if the
 * screen code is still 0, then waits for the main menu, code 1. The tests check the ping sent on
 * opening, that the game thread survives a pause and restart, the menu's wrap-around, and
 * scrolling in the help and about screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 4: the logo, the main menu, help and about. */
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        if (GameState.screenCode == 0) {
            Phone.press(Phone.FIRE);
        }
        // Up to 30 frames are made before this fails.
        assertTrue(Phone.until(() -> GameState.screenCode == 1, 30));
    }

    @Test
    public void logoOpensOntoTheMenuAndSendsThePing() throws Exception {
        assertTrue(Phone.until(() -> Phone.server.pings == 1, 300));
        assertEquals(Phone.canvas.menuView, Phone.canvas.screen);
    }

    @Test
    public void startAppAgainAfterAPauseGoesOnRunning() throws Exception {
        // Pausing and then starting again must leave the game thread alive; it is stopped and
        // joined afterwards so the later tests can go on making frames by hand.
        Phone.midlet.startApp();
        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertTrue(Phone.canvas.gameThread.isAlive());
        Phone.canvas.stop();
        Phone.canvas.gameThread.join();
    }

    @Test
    public void menuWrapsAroundItsFiveEntries() throws Exception {
        Phone.canvas.menuView.showMainMenu();
        // From entry 0, UP wraps to the last entry, 4, and DOWN from there wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals((byte) 4, Phone.get(Phone.canvas.menuView, "menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals((byte) 0, Phone.get(Phone.canvas.menuView, "menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals((byte) 1, Phone.get(Phone.canvas.menuView, "menuIndex"));
    }

    @Test
    public void helpScrollsAndReturns() throws Exception {
        textScreen(2, 2);
    }

    @Test
    public void aboutScrollsAndReturns() throws Exception {
        textScreen(3, 3);
    }

    /**
     * entry is how many DOWN presses from entry 0 reach the screen, and code is the screen code it
     * opens with; both are 2 for help and 3 for about.
     */
    private static void textScreen(int entry, int code) throws Exception {
        Phone.canvas.menuView.showMainMenu();
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(code, GameState.screenCode);
        Phone.frame();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses leave scrollY at -8, and three UP presses bring it back to 0 and not
        // above it.
        assertEquals(-8, Phone.canvas.menuView.scrollY);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.canvas.menuView.scrollY);
        Phone.press(Phone.BACK);
        assertEquals(1, GameState.screenCode);
    }
}

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: the menu's last entry ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.canvas.menuView.showMainMenu();
        Phone.press(Phone.UP);
        // The key's own part of the frame: once the MIDlet is gone, nothing paints the canvas.
        Phone.canvas.keyPressed(Phone.FIRE);
        Phone.canvas.handleInput(Phone.canvas.keyCode);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse((Boolean) Phone.get(Phone.canvas, "running"));
        // The network thread is woken and the screens' images are let go.
        assertNull(Phone.get(Phone.canvas.menuView, "mainBg"));
    }
}

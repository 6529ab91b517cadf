/*
 * Stand-in for the phone's own full-screen canvas (com.nokia.mid.ui.FullCanvas), which no package
 * registry serves: a MIDP 2 Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

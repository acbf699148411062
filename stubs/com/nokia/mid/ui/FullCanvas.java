package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
 * whole screen, with the right soft key's code as the host reports it.
 */
public abstract class FullCanvas extends Canvas {

    /** The right soft key; MicroEmulator reports it as -7. */
    public static final int KEY_SOFTKEY2 = -7;

    /**
     * Commands stay allowed here; Nokia's FullCanvas rejects them.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

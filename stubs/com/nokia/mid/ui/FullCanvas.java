/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no package registry serves.
 * A MIDP 2.0 Canvas in full-screen mode: no title or soft-key area, and with no commands added the
 * soft keys reach keyPressed as raw key codes (-6 left, -7 right, -5 select).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: an abstract
 * Canvas that runs full-screen. GameCanvas uses nothing of it beyond its constructor.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this stub does not override it.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

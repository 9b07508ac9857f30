/*
 * MIDlet entry point: startApp shows GameCanvas.instance and starts it, and destroyApp only sets
 * GameCanvas's quit and frameDone flags.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MILEENTRY extends MIDlet {
    static MILEENTRY instance;

    public MILEENTRY() {
        instance = this;
    }

    protected final void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.instance.start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.quit = true;
        GameCanvas.frameDone = true;
    }

    /**
     * Relies on the constructor having stored instance before any call.
     */
    static final void quitApp() {
        instance.notifyDestroyed();
    }
}

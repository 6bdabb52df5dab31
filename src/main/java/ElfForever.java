/*
 * MIDlet entry point: the constructor stores the instance in a static field, and each startApp
 * puts the GameCanvas singleton on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ElfForever extends MIDlet {

    public static ElfForever instance;

    public ElfForever() {
        instance = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

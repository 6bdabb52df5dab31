import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts ElfForever the way the phone does, in MicroEmulator's Headless host, and drives it.
 * The host is wrapped so that the test sees what the game asks of the phone: the addresses it
 * asks to open and each notifyDestroyed; neither is carried out, so the game goes on running.
 */
final class Game {

    static final List<String> platformRequests =
            Collections.synchronizedList(new ArrayList<String>());

    static volatile int destroyRequests;

    static GameCanvas canvas;

    private Game() {
    }

    /** Starts the MIDlet and returns as soon as its canvas exists, during the splash. */
    static GameCanvas launch() {
        // The system class loader option makes ElfForever.instance and GameCanvas.instance here
        // the ones the running MIDlet sets.
        new Thread(() -> Headless.main(
                new String[] {"--usesystemclassloader", "--rms", "memory", "ElfForever"})).start();
        waitFor("the MIDlet to start",
                () -> ElfForever.instance != null && GameCanvas.instance != null);
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The host is wrapped only once the MIDlet exists, so calls made before this reach the
        // real host unrecorded.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                Game.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                        // Returning false tells the MIDlet it need not exit for the request to be
                        // served.
                        return Boolean.FALSE;
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        // Counted rather than forwarded, so the MIDlet keeps running and later
                        // tests reuse the same instance.
                        destroyRequests++;
                        return null;
                    }
                    return method.invoke(host, args);
                }));
        canvas = GameCanvas.instance;
        return canvas;
    }

    /** Starts the MIDlet and waits for the title menu. */
    static GameCanvas start() {
        launch();
        waitFor("the title menu", () -> canvas.state == 0);
        return canvas;
    }

    /** Puts the game back on the title menu, first entry chosen, with no key held. */
    static void toTitle() {
        // Fields are written directly; clearing every held flag keeps a press from one test from
        // acting in the next.
        canvas.state = 0;
        canvas.inMenu = false;
        canvas.menuSelection = 0;
        canvas.upPressed = canvas.downPressed = canvas.leftPressed = canvas.rightPressed = false;
        canvas.firePressed = canvas.softLeftPressed = canvas.softRightPressed = false;
    }

    /** Waits up to ten seconds for the condition, and fails naming what did not happen. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // Polls every 2 ms; a condition that never holds fails after ten seconds instead
                // of hanging.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses a key, as the phone's key codes give it, and waits for the condition. */
    static void press(int keyCode, String what, BooleanSupplier condition) {
        // keyPressed runs on the test thread, not the emulator's event thread.
        canvas.keyPressed(keyCode);
        waitFor(what, condition);
    }

    /** Waits for the game loop to go round a few times. */
    static void ticks(int count) {
        final int end = gameTicks() + count;
        waitFor(count + " ticks", () -> gameTicks() >= end);
    }

    private static int gameTicks() {
        // The two counters are summed, so a wait ends when either of them advances.
        return (Integer) get("animationTick") + (Integer) get("gameTicks");
    }

    static Object get(String name) {
        try {
            // getDeclaredField sees only fields declared in GameCanvas itself, private ones
            // included, not inherited ones.
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args) {
        // The first method with the name is invoked; overloads are not told apart, so the
        // arguments must fit that one.
        for (Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(canvas, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Sprite player() {
        return (Sprite) get("player");
    }

    static TileMap tileMap() {
        return (TileMap) get("tileMap");
    }

    static int[] highScores() {
        return (int[]) get("highScores");
    }

    /** Counts the live sprites of a kind: 1 player, 2 and 3 enemies, 4 to 6 their followers. */
    static int count(int kind) {
        int n = 0;
        Sprite[] sprites = (Sprite[]) get("sprites");
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == kind) {
                n++;
            }
        }
        return n;
    }

    /** The first live sprite of a kind. */
    static Sprite first(int kind) {
        Sprite[] sprites = (Sprite[]) get("sprites");
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].kind == kind) {
                return sprites[i];
            }
        }
        throw new AssertionError("no sprite of kind " + kind);
    }
}
